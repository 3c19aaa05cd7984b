/*
 * Declares the client-side contract for a Monsoon account: configuration and help links, profiles,
 * teams, users and places, presence, login state and credentials, JSON handling, raw POSTs,
 * attachments, indexing, team databases and replication. It extends IMonsoonDatabase, so document
 * reads, writes and lookups go through the same object. Some lookups declare OfflineException, and
 * the copy operations between databases declare MonsoonException.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.IMonsoonCategory;
import com.lorrotor.model.IMonsoonComponent;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ISliceReference;
import com.lorrotor.model.ITeam;
import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.User;
import com.lorrotor.model.persistence.exceptions.SerializationException;
import com.lorrotor.model.services.ILoginStatus;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jcouchdb.db.Database;
import org.svenson.JSON;

public interface IMonsoon extends IMonsoonDatabase {

	ILorrotorConfiguration getConfiguration() throws OfflineException;

	URI getMonsoonURI();

	List<ILorrotorProfile> getPublicProfiles(User user);
	List<ILorrotorProfile> getMyPublicProfiles();

	List<ILorrotorProfile> getMyProfiles(ITeam team);

	List<ITeam> getTeams(User user);

	Collection<User> getAllUsers();
	Collection<String> getAllUserIDs();

	List<ILorrotorProfile> getOpenProfiles();

	List<Place> getMyPlaces();


	/**
	 * This method instantly triggers a presence update.
	 */
	void submitPresence(String uniqueId, boolean lorrotorLauncher, String timestamp, boolean startedWithLauncher, boolean loggedIn, String slice, String yimVersion);

	boolean ping();

	boolean isAuthenticated();

	/**
	 * LoginStatus in this package is one implementation: a failed login carries a message, and
	 * calling getUser on it throws IllegalStateException.
	 */
	ILoginStatus getLoginStatus();

	User getUser();
	boolean isAdmin();

	/**
	 * This method sets the credentials for authenticating against Monsoon.
	 */
	void setCredentials(ILorrotorCredentials credentials);

	/**
	 * This method updates the private copy of user.
	 */
	void refreshUser();

	ILorrotorCredentials getCredentials();

	String computeUUID();

	<T> T deserialize(Class<T> type, String json) throws SerializationException;

	String doPost(URI uri, String body);

	Collection<IMonsoonCategory> getSliceCategories(ISlice slice);

	Set<IMonsoonComponent> resolveSliceItems(ISlice slice, Collection<String> candidates);

	/**
	 * Maps a Monsoon.MonsoonDatabase selector to the underlying jcouchdb Database handle.
	 */
	Database getDatabase(Monsoon.MonsoonDatabase database);

	Monsoon.MonsoonDatabase getDatabaseForPlace();

	ISearchUtility getSearchUtility();

	URI getSliceClusterUriTemplate(PlaceID id, SliceID sliceId) throws URISyntaxException;
	
	URI getHelpURI(String topic)  throws OfflineException;

	URI getAccountRecoverConfirmationURI(String token) throws OfflineException;

	byte[] getAttachment(Monsoon.MonsoonDatabase database, String docId, String name);


	Set<ISliceReference> getSliceReferences(ISlice slice);

	User getUser(String name);

	/**
	 * Takes an IIndexLog and returns one, so the caller can follow the run through beginTask,
	 * updateTime and completeTask.
	 */
	IIndexLog indexDB(Monsoon.MonsoonDatabase database, IIndexLog log);

	ITeam getPublicTeam();

	Collection<String> getTeamMembers(String teamID);

	ITeam getTeam(String teamID);

	IMonsoonTeamDB createTeamDB(String teamID, String owner);

	void removeTemDB(String teamID);

	/**
	 * Both copy operations name their source and target databases by string and report failures as
	 * a checked MonsoonException.
	 */
	void pushDocuments(String fromDB, String toDB) throws MonsoonException;

	void replicate(String fromDB, String toDB) throws MonsoonException;

	Collection<Map<String, String>> getFeaturesInLorrotorSlice(SliceID sid);


	boolean checkRepositoryErrorState(String docID, String fingerprint);

	boolean checkRepositoryCacheFingerprint(String docID, String fingerprint);

	void releaseConnections();

	boolean isExpired();

	Collection<ITeam> getAllTeams();

	User lookupUser(String hashedID);

	JSON getJSONWriter();
}
