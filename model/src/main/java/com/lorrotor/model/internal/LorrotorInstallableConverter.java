/*
 * Converts, for svenson, between a JSON array of component strings and a list of
 * LorrotorInstallables, in list order.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.ILorrotorInstallable;
import com.lorrotor.model.LorrotorInstallable;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;
import org.svenson.converter.TypeConverter;

/**
 * A profile's components as an array of strings: the id, followed by "/" and the version when the
 * version is not empty.
 */
public class LorrotorInstallableConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<ILorrotorInstallable> result = new ArrayList<ILorrotorInstallable>();
		for (Object each : (List<?>) in) {
			String text = (String) each;
			// Splits at the first slash: "org.a" gives emptyVersion, and "org.a/1.2" gives version
			// 1.2.0. Version text that OSGi cannot parse throws IllegalArgumentException.
			int slash = text.indexOf('/');
			if (slash < 0) {
				result.add(new LorrotorInstallable(text, Version.emptyVersion));
			} else {
				result.add(new LorrotorInstallable(text.substring(0, slash), Version.parseVersion(text.substring(slash + 1))));
			}
		}
		return result;
	}

	public Object toJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (Object each : (List<?>) in) {
			ILorrotorInstallable installable = (ILorrotorInstallable) each;
			Version version = installable.getVersion();
			// Null and empty versions both write the bare id. So "org.a" reads back unchanged,
			// while "org.a/1.2" is written back as "org.a/1.2.0".
			if (version == null || Version.emptyVersion.equals(version)) {
				result.add(installable.getId());
			} else {
				result.add(installable.getId() + "/" + version);
			}
		}
		return result;
	}
}
