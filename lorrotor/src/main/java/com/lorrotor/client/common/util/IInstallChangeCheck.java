package com.lorrotor.client.common.util;

import java.util.Set;

public interface IInstallChangeCheck {

    /**
     * The place that contains the profile.
     * 
     * @return the place id of this profile.
     */
    public String getPlaceID();

    /**
     * The slice that this profile is based on.
     * 
     * @return the slice id of this profile.
     */
    public String getSliceID();

    /**
     * The update strategy of this profile. 
     * 
     * @return the string representation of the update strategy.
     */
    public String getUpdateStrategy();

    /**
     * Returns true iff this profile follows experimental slices.
     * 
     * @return <code>true</code> iff this profile follows experimental slices.
     */
    public boolean isExperimental();

    /**
     * Returns the artifacts defined as part of the provisioning profile;
     * 
     * @return the artifacts defined as part of the provisioning profile.
     */
    public Set<String> getComponents();
}
