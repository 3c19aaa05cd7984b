/*
 * Implements IMonsoonContext with paths in the "_design/<group>/_view/<name>" layout and the
 * underscore-prefixed endpoints "_uuids" and "_session". The view names match ApacheContext one
 * for one; only the path shape differs. For example, "view/team/allTeams" there corresponds to
 * "_design/team/_view/allTeams" here. Each instance creates its own HttpClient and keeps a session
 * string that callers set and read back.
 */
package com.lorrotor.model.persistence.monsoon;

import com.lorrotor.model.persistence.HttpClient;
import com.lorrotor.model.persistence.Monsoon;

import java.util.HashMap;
import java.util.Map;

public class LocalContext implements IMonsoonContext {

	/**
	 * Stays null until setAuthSession is called.
	 */
	private String session;
	/**
	 * The field is package-visible, so other classes in this package can read or replace it
	 * directly, besides going through getHttpClient.
	 */
	HttpClient httpClient = null;

	public LocalContext() {
		httpClient = new HttpClient();
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getUUIDQuery() {
		return "_uuids";
	}

	public void setAuthSession(final String session) {
		this.session = session;
	}

	public String getAuthSession() {
		return this.session;
	}

	public String getProfilesByOwnerQuery() {
		return "_design/profiles/_view/by_owner";
	}

	public String getOpenProfilesQuery() {
		return "_design/profiles/_view/open";
	}

	public String getCategoryList() {
		return "_design/launcher/_view/categorylist";
	}

	public String getResolveFeaturesQuery() {
		return "_design/launcher/_view/fullfeatures";
	}

	public String getSliceClusterQuery() {
		return "_design/launcher/_view/slice.uri";
	}

	public String getPlacesByOwnerQuery() {
		return "_design/launcher/_view/places.by.owner";
	}

	public String getFeatureSingleWordQuery() {
		return "_design/query/_view/searchword";
	}

	public String getAllTeams() {
		return "_design/team/_view/allTeams";
	}

	public String getTeamByTeamID() {
		return "_design/team/_view/team.by.teamid";
	}

	public String getTeamByUserID() {
		return "_design/team/_view/team.by.userid";
	}

	public String getAddUserToTeamServlet() {
		// The servlet path and the search path below are the same strings ApacheContext returns.
		return "services/addUserToTeam";
	}

	public String getFeatureVersionQuery() {
		return "search";
	}

	public String getDatabaseName(final Monsoon.StandardDB database) {
		// The map is rebuilt on every call. For example, USERS yields "_users" here but "users" in
		// ApacheContext.
		final Map<Monsoon.StandardDB, String> names = new HashMap<Monsoon.StandardDB, String>();
		names.put(Monsoon.StandardDB.DIST, "dist");
		names.put(Monsoon.StandardDB.ETC, "etc");
		names.put(Monsoon.StandardDB.PLACES, "places");
		names.put(Monsoon.StandardDB.STATS, "stats");
		names.put(Monsoon.StandardDB.USERDATA, "userdata");
		// USERS and LORROTOR_PLACE are the only database names that differ from ApacheContext.
		names.put(Monsoon.StandardDB.USERS, "_users");
		names.put(Monsoon.StandardDB.LORROTOR_PLACE, "lorrotor3");
		names.put(Monsoon.StandardDB.SLICE_CONFIG, "sliceconfig");
		names.put(Monsoon.StandardDB.HELP, "help");
		names.put(Monsoon.StandardDB.COUPONS, "coupons");
		names.put(Monsoon.StandardDB.TEAMS, "teams");
		names.put(Monsoon.StandardDB.REPOSITORY_CACHE, "repository_cache");
		names.put(Monsoon.StandardDB.SITE_DIGEST, "site_digest");
		// Both an unmapped constant and a null argument throw IllegalArgumentException, because no
		// null key is ever put into the map.
		if (!names.containsKey(database))
			throw new IllegalArgumentException("Database not known: " + database);
		return names.get(database);
	}

	public String getSessionURI() {
		return "_session";
	}

	public String getProfilesByTeamQuery() {
		return "_design/profiles/_view/all";
	}

	public String getTeamRoot() {
		// The empty root means team paths get no prefix here, unlike "team/" in ApacheContext.
		return "";
	}

	public String getFeaturesInLorrotorSliceQuery() {
		return "_design/serverside/_view/slicedocs";
	}

	public String getRepositoryCacheFingerprint() {
		return "_design/cache/_view/fingerprints";
	}

	public String getRepositoryErrorState() {
		return "_design/cache/_view/errorstate";
	}

	public String getUserByHashView() {
		return "_design/views/_view/userByHash";
	}

}
