/*
 * Implements IMonsoonContext with server-relative paths of the form "view/<group>/<name>", plus
 * "etc/" endpoints for UUIDs and the session. It also maps StandardDB constants to database names.
 * Each instance owns its own HttpClient, created in the constructor, and a session string that
 * callers store and read back. LocalContext supplies the same operations with a different path
 * layout.
 */
package com.lorrotor.model.persistence.monsoon;

import com.lorrotor.model.persistence.HttpClient;
import com.lorrotor.model.persistence.Monsoon;

import java.util.HashMap;
import java.util.Map;

public class ApacheContext implements IMonsoonContext {

	HttpClient httpClient = null;

	public ApacheContext() {
		httpClient = new HttpClient();
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * getTeamRoot returns this value, whereas LocalContext returns an empty string.
	 */
	private static final String TEAM_ROOT = "team/";

	/**
	 * Stays null until setAuthSession is called, and nothing here validates the value.
	 */
	private String session;

	public void setAuthSession(final String session) {
		this.session = session;
	}

	public String getAuthSession() {
		return this.session;
	}

	/**
	 * LocalContext uses "_uuids" for the same lookup.
	 */
	public String getUUIDQuery() {
		return "etc/uuid";
	}

	public String getProfilesByOwnerQuery() {
		return "view/profiles/by_owner";
	}

	public String getOpenProfilesQuery() {
		return "view/profiles/open";
	}

	public String getFeaturesInLorrotorSliceQuery() {
		return "view/serverside/slicedocs";
	}

	public String getCategoryList() {
		return "view/launcher/categorylist";
	}

	public String getResolveFeaturesQuery() {
		return "view/launcher/fullfeatures";
	}

	public String getSliceClusterQuery() {
		return "view/launcher/slice.uri";
	}

	public String getPlacesByOwnerQuery() {
		return "view/launcher/places.by.owner";
	}

	public String getFeatureSingleWordQuery() {
		return "view/query/searchword";
	}

	public String getFeatureVersionQuery() {
		// "search" is the same in both contexts.
		return "search";
	}

	public String getTeamByTeamID() {
		return "view/team/team.by.teamid";
	}

	public String getTeamByUserID() {
		return "view/team/team.by.userid";
	}

	public String getAllTeams() {
		return "view/team/allTeams";
	}

	public String getAddUserToTeamServlet() {
		// This servlet path is identical to the one LocalContext returns.
		return "services/addUserToTeam";
	}

	public String getDatabaseName(final Monsoon.StandardDB database) {
		// The map is rebuilt on every call. For example, TEAMS resolves to "teams". Any StandardDB
		// constant without an entry here throws, so a new constant needs an entry in both this
		// method and LocalContext.
		final Map<Monsoon.StandardDB, String> names = new HashMap<Monsoon.StandardDB, String>();
		names.put(Monsoon.StandardDB.DIST, "dist");
		names.put(Monsoon.StandardDB.ETC, "etc");
		names.put(Monsoon.StandardDB.PLACES, "places");
		names.put(Monsoon.StandardDB.STATS, "stats");
		names.put(Monsoon.StandardDB.USERDATA, "userdata");
		// This name and the LORROTOR_PLACE name differ from LocalContext, which uses "_users" and
		// "lorrotor3".
		names.put(Monsoon.StandardDB.USERS, "users");
		names.put(Monsoon.StandardDB.LORROTOR_PLACE, "lorrotor");
		names.put(Monsoon.StandardDB.SLICE_CONFIG, "sliceconfig");
		names.put(Monsoon.StandardDB.HELP, "help");
		names.put(Monsoon.StandardDB.COUPONS, "coupons");
		names.put(Monsoon.StandardDB.TEAMS, "teams");
		names.put(Monsoon.StandardDB.REPOSITORY_CACHE, "repository_cache");
		names.put(Monsoon.StandardDB.SITE_DIGEST, "site_digest");
		// A null argument also throws, because no null key is ever put into the map.
		if (!names.containsKey(database))
			throw new IllegalArgumentException("Database not known: " + database);
		return names.get(database);
	}

	public String getSessionURI() {
		// LocalContext uses "_session" for this lookup.
		return "etc/session";
	}

	public String getProfilesByTeamQuery() {
		return "view/profiles/all";
	}

	public String getTeamRoot() {
		return TEAM_ROOT;
	}

	public String getRepositoryCacheFingerprint() {
		return "view/cache/fingerprints";
	}

	public String getRepositoryErrorState() {
		return "view/cache/errorstate";
	}

	public String getUserByHashView() {
		return "view/views/userByHash";
	}

}
