/*
 * Holds the profile fields used to check for changes: place ID, slice ID, update strategy,
 * experimental flag and component IDs. All of them are set once by the constructor and read back
 * through the IInstallChangeCheck getters.
 */
package com.lorrotor.client.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates the profile properties that are relevant to check for changes.
 */
public class InstallChangeCheck implements IInstallChangeCheck{

	private String placeID;
	private String sliceID;
	private String strategy;
	private boolean isExperimental;

	/* the installation independent and version independent artifact ids */
	private String[] components;

	public InstallChangeCheck(final String placeID, final String sliceID, final String strategy, final boolean isExperimental, final String[] components){

		this.placeID = placeID;
		this.sliceID = sliceID;
		this.strategy = strategy;
		this.isExperimental = isExperimental;
		this.components = components;
	}

	@Override
    public String getPlaceID(){
		return placeID;
	}

	@Override
    public String getSliceID(){
		return sliceID;
	}

	@Override
    public String getUpdateStrategy(){
		return strategy;
	}

	@Override
    public boolean isExperimental(){
		return isExperimental;
	}

	@Override
    public Set<String> getComponents(){
		// Builds a new HashSet on each call, so changes to the returned set never reach the stored
		// array, and duplicate IDs in the array collapse to one entry.
		return new HashSet<String>(Arrays.asList(components));
	}
}
