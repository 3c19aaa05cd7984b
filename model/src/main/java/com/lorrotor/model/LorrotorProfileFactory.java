/*
 * Turns plain arguments into a new LorrotorProfile by filling it through its setters and turning
 * each feature name into an installable.
 */
package com.lorrotor.model;

import com.lorrotor.lib.ParamCheck;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Builds a LorrotorProfile after validating its arguments. Invalid input throws before any profile is
 * created.
 */
public class LorrotorProfileFactory {

	public static ILorrotorProfile createProfile(
			String id, String name, String description,
			String folder, SliceID sliceID, PlaceID placeId, String owner, LorrotorProfile.Type type, boolean p2UIEnabled, List<String> features) {

		/*
		 * Pre-conditions
		 */

		checkArg("id", id);
		checkArg("name", name);
		checkArg("folder", folder);
		checkArg("owner", owner);
		// description, placeId and type get no check here and are stored as given. An empty
		// features list yields a profile with no components.
		ParamCheck.isNotNull("components", features);
		ParamCheck.isNotNull("sliceID", sliceID);

		// sliceID is set before any update strategy, so the strategy follows the slice rules in
		// LorrotorProfile.
		ILorrotorProfile profile = new LorrotorProfile(id);
		profile.setName(name);
		profile.setDescription(description);
		profile.setFolder(folder);
		profile.setSliceID(sliceID);
		profile.setPlaceID(placeId);
		profile.setOwner(owner);
		profile.setType(type);
		profile.setP2UIEnabled(p2UIEnabled);
		profile.setComponents(toInstallables(features));
		return profile;
	}

	private static List<ILorrotorInstallable> toInstallables(List<String> features) {

		List<ILorrotorInstallable> installables = new ArrayList<ILorrotorInstallable>();
		for (String feature: features) {
			// Each name becomes an installable with Version.emptyVersion; features [a, b] give two
			// installables in that order.
			installables.add(new LorrotorInstallable(feature, Version.emptyVersion));
		}
		return installables;
	}

	/**
	 * Null throws a NullPointerException carrying only the argument name. A blank value such as
	 * three spaces throws an IllegalArgumentException.
	 */
	private static void checkArg(String name, String argument) {

		if (argument == null)
		{
			throw new NullPointerException(name);
		}
		if (argument.trim().length() == 0)
		{
			throw new IllegalArgumentException("Whitespace string: " + name);
		}
	}
}
