package com.lorrotor.model;

import java.io.File;

import org.svenson.JSONProperty;

/**
 * Lorrotor profiles are stored in JSON, but we need to serialize our additional data (whether they are shared or not) as
 * well. Therefore, we use this class to model a local representation of a LorrotorProfile.
 */

public class LocalProfile implements ILocalProfile {

    /**
     * A team of this value counts as no team, so the shared id gets no team prefix.
     */
    public final static Object PUBLIC_PROFILE_DB = "userdata";

    private boolean shared = false;

    // if the profile is shared, we just have a reference, otherwise
    // the data
    private ILorrotorProfile lorrotorProfile = null;

    private File file;

    private String sharedProfileId;

    private String teamID = null;

    /**
     * Needed by svenson
     */
    public LocalProfile() {
    }

    public LocalProfile(ILorrotorProfile profile) {
        this.lorrotorProfile = profile;
    }

    /**
     * This method returns the lorrotor profile data IF the profile is local. It's essential for Svenson to be able to
     * write LocalProfiles back to Json. If the profile is a shared profile, then it returns null.
     * 
     * @return A ILorrotorProfile if the profile is _local_, else null
     */

    @JSONProperty(value = "profile", ignoreIfNull = true)
    public ILorrotorProfile getLorrotorProfileForInternalJson() {
        // Shared profiles write only "profileId"; returning null makes svenson omit "profile".
        if (getShared()) {
            return null;
        }
        return this.lorrotorProfile;
    }

    /**
     * Returns the profile Id if the profile is shared, else NULL.
     */
    @JSONProperty(value = "profileId", ignoreIfNull = true)
    public String getSharedIdForInternalJson() {
        // Gives "team/profile" when a team applies, e.g. team "t1" and id "p7" give "t1/p7". A
        // profile must be set whenever shared.
        if (getShared()) {
            String teamID = getSharedTeamIdForInternalJson();
            if (teamID != null) {
                return teamID + "/" + getLorrotorProfile().getId();
            }
            return getLorrotorProfile().getId();
        }
        return null;
    }

    /**
     * Returns the team id of the shared profile.
     */
    @JSONProperty(ignore = true)
    public String getSharedTeamIdForInternalJson() {
        // Null for local profiles, for a missing or empty team, and for the public profile
        // database.
        if (!getShared() || lorrotorProfile == null || lorrotorProfile.getTeam() == null || lorrotorProfile.getTeam().isEmpty()) {
            return null;
        }
        if (lorrotorProfile.getTeam().equals(PUBLIC_PROFILE_DB)) {
            return null;
        }
        return getLorrotorProfile().getTeam();
    }

    @JSONProperty(ignore = true)
    @Override
    public ILorrotorProfile getLorrotorProfile() {
        return lorrotorProfile;
    }

    @JSONProperty(ignore = true)
    @Override
    public boolean getShared() {
        return shared;
    }

    @JSONProperty(ignore = true)
    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void setFile(File profileFile) {
        file = profileFile;
    }

    @Override
    public void setShared(boolean isShared) {
        shared = isShared;
    }

    @Override
    public void setLorrotorProfile(ILorrotorProfile profile) {
        // A null profile is ignored, so the current one cannot be cleared this way.
        if (profile != null) {
            lorrotorProfile = profile;
        }
    }

    /**
     * This method is used by Svenson to initialize a LorrotorProfile.
     * 
     * @param profile A ILorrotorProfile instance that represents the lorrotor profile.
     */
    public void setLorrotorProfileForInternalJson(ILorrotorProfile profile) {
        setLorrotorProfile(profile);
    }

    /**
     * Just here for Svenson, if the svenson library finds a "profileId" instead of the "profile" tag during reading, it
     * calls this method.
     */
    public void setSharedIdForInternalJson(String value) {
        // its either PROFILE_ID or TEAM_ID/PROFILE_ID
        if (value.contains("/") && !value.startsWith("/")) {
            // For example, "t1/p7" sets team "t1" and id "p7". Parts after the second are dropped,
            // and a leading "/" takes the whole value as the id.
            String[] parts = value.split("/");
            teamID = parts[0];
            sharedProfileId = parts[1];
        }
        else {
            sharedProfileId = value;
        }
        setShared(true);
        // Keeps any profile already set; otherwise builds one from the parsed id and team.
        if (lorrotorProfile == null) {
            LorrotorProfile p = new LorrotorProfile(sharedProfileId);
            if (teamID != null) {
                p.setTeam(teamID);
            }
            lorrotorProfile = p;
        }
    }

    @JSONProperty(ignore = true)
    public String getSharedIdForInternalMonsoon() {
        return sharedProfileId;
    }

    /**
     * Returns the team id of the shared profile.
     */
    @JSONProperty(ignore = true)
    public String getSharedTeamIdForInternalMonsoon() {
        return this.teamID;
    }

    /**
     * Returns the team id of the (lorrotor) profile
     */
    @JSONProperty(ignore = true)
    @Override
    public String getTeamID() {
        // Derived from the profile's team, not from the teamID field parsed from "profileId".
        return getSharedTeamIdForInternalJson();
    }

    @JSONProperty(ignore = true)
    @Override
    public String getProfileID() {
        // Prefers the profile's own id and falls back to the id parsed from "profileId".
        if (lorrotorProfile != null) {
            return lorrotorProfile.getId();
        }
        else {
            return getSharedIdForInternalMonsoon();
        }
    }

}
