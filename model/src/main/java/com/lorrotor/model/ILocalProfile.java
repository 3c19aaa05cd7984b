/*
 * A locally held profile, made of an ILorrotorProfile with a shared flag, a backing file, a team
 * id and a profile id.
 */
package com.lorrotor.model;

import java.io.File;

public interface ILocalProfile {

    public abstract String getTeamID();

    public abstract ILorrotorProfile getLorrotorProfile();

    public abstract void setLorrotorProfile(ILorrotorProfile lorrotorProfile);

    public abstract boolean getShared();

    public abstract void setShared(boolean shared);

    public abstract File getFile();

    public abstract void setFile(File file);

    public abstract String getProfileID();

}
