/*
 * Declares operations on one team's database: listing, reading, creating, updating and deleting
 * team profiles, managing reader e-mails, listing admins, and enabling or disabling the team.
 * createDocument, the reader changes and the enable and disable calls return an IStatus rather
 * than throwing, while getProfile throws MonsoonException. TEAM_PROFILES_LIMIT_EXCEEDED is shared
 * message text for the profile limit.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ITeam;
import com.lorrotor.model.ILorrotorProfile;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface IMonsoonTeamDB {

	static final String TEAM_PROFILES_LIMIT_EXCEEDED = "Team profiles limit exceeded.";

	public abstract List<ILorrotorProfile> getTeamProfiles();

	public abstract Collection<String> getReaders();

	public abstract Collection<String> getAdmins();

	public abstract IStatus createDocument(ILorrotorProfile profile);

	public abstract ILorrotorProfile getProfile(String id) throws MonsoonException;

	public abstract IStatus addReader(String email);

	public abstract IStatus removeReader(String email);

	public abstract void deleteProfile(ILorrotorProfile profile);

	public abstract void updateProfile(ILorrotorProfile copy);

	public abstract InputStream readDocument(String documentID, boolean forceCache) throws OfflineException;

	public abstract IStatus disableTeam();

	public abstract IStatus enableTeam(ITeam team);

}
