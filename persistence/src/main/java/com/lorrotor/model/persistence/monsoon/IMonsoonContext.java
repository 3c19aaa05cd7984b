package com.lorrotor.model.persistence.monsoon;

import com.lorrotor.model.persistence.HttpClient;
import com.lorrotor.model.persistence.Monsoon;

/**
 * Supplies the relative paths, database names, session and HTTP client for one server layout.
 * ApacheContext and LocalContext return different paths for the same request, so every path should
 * come from the context rather than being hard-coded. Both implementations throw
 * IllegalArgumentException from getDatabaseName for an unmapped value or null. Both return null
 * from getAuthSession until setAuthSession has been called.
 */
public interface IMonsoonContext {

	/**
	 * @return the view that can return a list of new UUIDs
	 */
	public abstract String getUUIDQuery();

	/**
	 * @return the view for getting the profiles by owner
	 */
	public abstract String getProfilesByOwnerQuery();

	/**
	 * @return the view for getting the repository cache fingerprints
	 */
	public abstract String getRepositoryCacheFingerprint();

	/**
	 * @return the view for getting the open profiles
	 */
	public abstract String getOpenProfilesQuery();

	/**
	 * @return the view for getting the category list
	 */
	public abstract String getCategoryList();

	/**
	 * @return the view for resolving the fullfeatures
	 */
	public abstract String getResolveFeaturesQuery();

	/**
	 * @return the view for getting the slice cluster
	 */
	public abstract String getSliceClusterQuery();

	/**
	 * @return the view to get the places by owner
	 */
	public abstract String getPlacesByOwnerQuery();

	/**
	 * @return the view for resolving a featureName
	 */
	public abstract String getFeatureSingleWordQuery();

	/**
	 * @return the view for resolving version of a distribution
	 */
	public abstract String getFeatureVersionQuery();

	/**
	 * @return the DB name from a MonsoonDB enum name
	 */
	public abstract String getDatabaseName(Monsoon.StandardDB database);

	/**
	 * @return the URI for getting the userID from the session
	 */
	public abstract String getSessionURI();

	/**
	 * @return the view to get the profiles by team
	 */
	public abstract String getProfilesByTeamQuery();

	/**
	 * @return the view to get teams by team ID
	 */
	public abstract String getTeamByTeamID();

	/**
	 * @return the view to get teams by user ID
	 */
	public abstract String getTeamByUserID();

	/**
	 * @return the view to get team objects
	 */
	public abstract String getAllTeams();

	/**
	 * @return the servlets address responsible for adding a user to a team on
	 *         the server side
	 */
	public abstract String getAddUserToTeamServlet();

	/**
	 * Sets the session of the client
	 * 
	 * @param session
	 *            session uri
	 */
	public abstract void setAuthSession(final String session);

	/**
	 * @return the previously set session
	 */
	public abstract String getAuthSession();

	/**
	 * @return the path to the root of team stuff
	 */
	public abstract String getTeamRoot();

	/**
	 * @return the view to all the features in slice
	 */
	public abstract String getFeaturesInLorrotorSliceQuery();

	/**
	 * @return the view that holds the information about the error state
	 */
	public abstract String getRepositoryErrorState();

	/**
	 * @return The actual HTTP client class
	 */
	public abstract HttpClient getHttpClient();

	/**
	 * @return the view for getting the userId relying on an userByHash map
	 */
	public abstract String getUserByHashView();

}
