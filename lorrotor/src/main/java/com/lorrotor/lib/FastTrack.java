/*
 * Decides whether an installed profile must be refreshed, and starts it. loadProfile reads a
 * profile JSON file, which either holds the profile inline under "profile" or names one under
 * "profileId" to fetch from the server in the LORROTOR_MONSOON_SERVER property, and records slice,
 * strategy, place, revision, content hash and launcher settings. loadCache then reads the cached
 * slice, hash and revision from cache.xml; it needs profileID, so it must follow loadProfile.
 * hasProfileChanged and hasSliceChanged compare the two sets of fields, and startLocalInstance
 * passes them on to LaunchExecutor.
 */
package com.lorrotor.lib;

import com.lorrotor.client.common.util.InstallChangeCheck;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Version;

public class FastTrack {

	private static final String ENCODING = "UTF-8";
	/**
	 * Size of each chunk readInput reads from a response; it bounds one read, not the total
	 * length.
	 */
	private static final int BUFFER = 2048; 

	/**
	 * Replaced in loadProfile by a "launcherName" configuration entry when the profile has one.
	 */
	private static final String DEFAULT_LAUNCHER_NAME = "eclipse";

	// Path variables - Begin
	private static final String USER_HOME = "@user.home";
	private static final String USER_DIR = "@user.dir";

	/**
	 * System properties whose values replace the USER_HOME and USER_DIR prefixes in substitute.
	 */
	private static final String PROP_USER_HOME = "user.home";
	private static final String PROP_USER_DIR = "user.dir";
	// Path variables - End

	private String baseSlice;
	/**
	 * Read from cache.xml as previousSlice; hasSliceChanged reports a change while this is null.
	 */
	private String cachedSlice;
	private String splashVersion;
	private String strategy;
	private String profileID;
	private String placeID;
	private String profileName;
	private String launcherName;

	/**
	 * The cached hash comes from cache.xml and the current one is computed from the profile text;
	 * hasProfileChanged compares them.
	 */
	private String cachedInstallHash;
	private String currentInstallHash;
	private String cachedRevision;
	private String currentRevision;

	/**
	 * Set by loadCache to dataArea + "/instances/" + profileID, and left null when the data-area
	 * property is unset.
	 */
	private String installLocation;
	private String dataArea;
	private String launchingConfig;

	private boolean isExperimental;

	/**
	 * Each flag is set only when cache.xml holds a non-empty value for its key, and never cleared;
	 * the content hash takes precedence in hasProfileChanged.
	 */
	private boolean useRevisionCacheStrategy = false;
	private boolean useContentHashStrategy = false;

	/**
	 * Pings the passed URL.
	 * 
	 * @param serverUri
	 *            the URL to connect to.
	 * 
	 * @return 1 if the server answered with a response code below 210,
	 *         otherwise -1.
	 */
	private static int ping( final String serverUri ) {
		// Every failure, whether a malformed URL, a non-HTTP scheme or an I/O error, becomes -1
		// rather than an exception.
		try {
			URL location = new URL(serverUri);

			URLConnection connection = location.openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				return -1; // can't perform any further operations
			}
			// No read timeout is set here, so only connecting is bounded by the 800 milliseconds.
			connection.setConnectTimeout( 800 );
			int code = ((HttpURLConnection) connection).getResponseCode();

			// Any code below 210 counts as reachable: 204 gives 1, 404 gives -1.
			if (code >= 210) {
				return -1;
			} else {
				return 1;
			}
		} catch (MalformedURLException e) {
			return -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Returns the string buffer representation of the response.
	 * 
	 * @param urlString
	 *            the url to perform a get request on.
	 * @return the raw string content or <code>null</code> if the response
	 *            couldn't be retrieved.
	 */
	private static String readDocument( final String urlString ) {
		// Stays null for a non-HTTP URL, a response code of 210 or more, or any exception;
		// exceptions are printed, not rethrown.
		String result = null;

		URL location;
		try {
			location = new URL(urlString);
			URLConnection connection = location.openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				return result; // can't perform any further operations
			}

			HttpURLConnection urlConnection = (HttpURLConnection) connection;
			int code = urlConnection.getResponseCode();
			if (code < 210) {

				InputStream stream = urlConnection.getInputStream();
				try {
					result = readInput(stream);
				} finally {
					stream.close();
					location = null;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			location = null;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Parses the passed java.lang.String as a JSONObject
	 * 
	 * @param contentBuffer
	 *            the string buffer to parse
	 * @return the JSON Object
	 */
	private static JSONObject parseDocument(final String contentBuffer) {

		JSONObject result = null;

		try {
			// A null buffer, as from a failed readDocument, gives null without parsing; invalid
			// JSON gives null too.
			if (contentBuffer != null)
				result = new JSONObject(contentBuffer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the remote document identified by the url.
	 * 
	 * @param urlString
	 *            the url string.
	 * @return the JSON Object
	 */
	private static JSONObject getDocument(final String urlString) {

		// A failure in either the fetch or the parse yields null.
		return parseDocument(readDocument(urlString));
	}

	/**
	 * Scans the raw text line by line, takes what follows the first colon, drops one trailing
	 * comma and strips surrounding double quotes. For the line "MONSOON_URI": "a:b", the comma
	 * goes, the text after the key's colon trims to "a:b", and a:b is returned. Returns null when
	 * no such line has a quoted value.
	 */
	private String lookupMonsoonURI(final String profileBuffer) {

		StringReader reader = null;

		try {

			reader = new StringReader(profileBuffer);

			BufferedReader bufferedReader = new BufferedReader(reader);

			String line = bufferedReader.readLine().trim();

			do {
				if (line.contains("MONSOON_URI")) {

					int colon = line.indexOf(':');

					// The comma must go first, or the closing-quote test below would fail.
					if (line.endsWith(",")) {
						line = line.substring(0, line.length() - 1);
					}

					String uriValue = line.substring(colon + 1, line.length()).trim();
					// An unquoted value is skipped and scanning moves on to the next line.
					if (uriValue.startsWith("\"") && uriValue.endsWith("\"")) {
						return uriValue.substring(1, uriValue.length() - 1);
					}
				}
				line = bufferedReader.readLine();
			} while (line != null);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return null;
	}

	/**
	 * The whole file is read into one buffer; the same text is parsed as JSON and also scanned by
	 * lookupMonsoonURI.
	 */
	@SuppressWarnings( {"nls"})
	public void loadProfile(final String profileFilePath) throws Exception {

		File file = new File(profileFilePath);

		byte[] buffer = new byte[(int) file.length()];
		FileInputStream stream = new FileInputStream(file);
		try {

			stream.read(buffer);
		} finally {
			stream.close();
		}

		/* the profile json representation of the file. */
		JSONObject doc = new JSONObject(new String(buffer));
		String monsoonURI = this.lookupMonsoonURI(new String(buffer));

		if (monsoonURI != null) {
			// Set before the "profileId" branch below, which builds its fetch URL from this
			// property.
			System.setProperty("LORROTOR_MONSOON_SERVER", monsoonURI);
		}

		String contentBuffer = null;
		// In the inline case the content hash covers the whole file text, not only the "profile"
		// object.
		if (doc.has("profile")) {
			doc = doc.getJSONObject("profile");
			profileID = doc.optString("_id");
			contentBuffer = new String(buffer);

		} else if (doc.has("profileId")) {

			// team or user profile
			profileID = doc.optString("profileId");

			String team = "";
			// "t1/p7" gives team t1 and profile p7, fetched from <server>/t1/p7; a plain "p7" is
			// fetched from <server>/userdata/p7. Parts after a second slash are dropped.
			if (profileID.contains("/")) {
				String[] split = profileID.split("/");
				team = split[0];
				profileID = split[1]; // now only containing the profile id 
			}

			// With the server property unset the URL is relative, such as "/userdata/p7", which
			// new URL rejects, so readDocument returns null and FileNotFoundException follows.
			String profileUrl = null;
			if (team.isEmpty()) {
				/* userdata */
				profileUrl = cleanupURIString(System.getProperty("LORROTOR_MONSOON_SERVER", "") ) + "/userdata/" + profileID; //$NON-NLS-1$
			} else {
				profileUrl = cleanupURIString(System.getProperty("LORROTOR_MONSOON_SERVER", "") ) + "/" + team + "/" + profileID; //$NON-NLS-1$			           
			}

			contentBuffer = readDocument(profileUrl);
			doc = parseDocument(contentBuffer);
		}

		// doc is null only after a failed fetch or parse; a file with neither key goes on with its
		// top-level object and a null contentBuffer.
		if (doc == null) {

			throw new FileNotFoundException();

		} else {

			// optString gives "" and optBoolean gives false for missing keys, so these fields are
			// never null after this point.
			baseSlice = doc.optString("sliceID");
			strategy = doc.optString("updateStrategy");
			placeID = doc.optString("placeID");
			profileName = doc.optString("name");
			isExperimental = doc.optBoolean("followExperimental");
			currentRevision = doc.optString("_rev");

			JSONArray components = doc.optJSONArray("components", new JSONArray());
			String[] compList = new String[components.length()];
			for (int i = 0; i < components.length(); i++) {
				compList[i] = components.getString(i);
			}

			@SuppressWarnings("unused")
			InstallChangeCheck installCheck = new InstallChangeCheck(placeID, baseSlice, strategy, isExperimental, compList);

			// Computed over the raw text by MD5Util.md5encrypt; it is compared with content_hash
			// from cache.xml.
			currentInstallHash = computeHash(contentBuffer);

			// Reset before the loop so values from an earlier call are not kept; if a
			// configuration id repeats, the last entry wins.
			launcherName = DEFAULT_LAUNCHER_NAME;
			launchingConfig = null;

			JSONArray configurations = doc.optJSONArray("configurations", new JSONArray());
			for (int i = 0; i < configurations.length(); i++) {

				JSONObject configuration = configurations.getJSONObject(i);
				// An entry without "id" throws JSONException and aborts loadProfile.
				String configId = configuration.getString("id");

				if ("launching".equals(configId)) {

					launchingConfig = configuration.getString("configuration");

				} else if ("launcherName".equals(configId)) {

					launcherName = configuration.getString("configuration");
				}
			}
		}
	}

	/**
	 * If the data-area property is unset, nothing is loaded and the cache fields keep their
	 * earlier values.
	 */
	@SuppressWarnings("nls")
	public void loadCache() throws Exception {

		// Resolves the @user.home or @user.dir prefix and makes the path absolute.
		dataArea = substitute(System.getProperty("lorrotor.bundle.pool.data.area"));

		if (dataArea != null) {

			installLocation = dataArea + "/instances/" + profileID;
			// The canonical check keeps the install location inside <dataArea>/instances: a
			// profile ID such as "../x" resolves outside and throws, and so does an empty ID,
			// which resolves to the instances folder itself.
			if (!isInside(new File(dataArea, "instances"), new File(installLocation))) {
				throw new FileNotFoundException(installLocation);
			}
			String cacheLocation = installLocation + "/cache.xml";
			Properties props = new Properties();

			// A missing cache.xml throws FileNotFoundException out of loadCache.
			FileInputStream stream = new FileInputStream(cacheLocation);		
			try {
				props.loadFromXML(stream);
			} finally {
				stream.close();
				stream = null;
			}

			cachedSlice = props.getProperty("previousSlice");
			splashVersion = props.getProperty("splashVersion");

			if (props.containsKey("content_hash") && !props.getProperty("content_hash").isEmpty()) {
				useContentHashStrategy = true;
				cachedInstallHash = (String) props.get("content_hash");
			}

			if (props.containsKey("_rev") && !props.getProperty("_rev").isEmpty()) {
				useRevisionCacheStrategy = true;
				cachedRevision = props.getProperty("_rev");
			}
		}
	}

	/**
	 * dataArea must first be set by loadCache, because new File(null) throws NullPointerException.
	 */
	public void startLocalInstance(final String profileLocation, final String os, final String ws, final String arch, final String[] args) throws Exception {

		File file = new File(profileLocation);

		File workspaceToOpen = WorkspaceUtil.getPotentialWorkspace(file);

		LaunchExecutor.doLaunch(new File(dataArea), launcherName, launchingConfig, workspaceToOpen, installLocation, profileLocation, profileName, file, profileID, os, ws, arch, splashVersion, args);
	}

	/**
	 * With neither a content hash nor a revision in cache.xml, the profile is always reported as
	 * changed.
	 */
	public boolean hasProfileChanged() {

		if (useContentHashStrategy) {
			return !cachedInstallHash.equals(currentInstallHash);

		} else if (useRevisionCacheStrategy) {

			return !cachedRevision.equals(currentRevision);
		}

		return true;
	}

	public boolean hasSliceChanged() {

		// Fetches the slice list on each call. A change is reported when no slice is cached, when
		// no slice fits the strategy (as with an unknown strategy or an unreachable server), or
		// when the IDs differ.
		Collection<Slice> availableSlices = getAvailableSlices();
		Slice latestSlice = getSlice(availableSlices, baseSlice, strategy, isExperimental);

		return cachedSlice == null || latestSlice == null || !cachedSlice.equals(latestSlice.getID());
	}

	@SuppressWarnings("nls")
	private String cleanupURIString(String serverURICandidate) {

		// Removes one trailing slash so that appending "/..." gives no double slash: "srv/ "
		// becomes "srv", and "srv//" becomes "srv/".
		String result = serverURICandidate.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	private String computeHash(String contentBuffer) throws NoSuchAlgorithmException {

		return MD5Util.md5encrypt(contentBuffer);
	}

	@SuppressWarnings("nls")
	private Collection<Slice> getAvailableSlices() {

		Collection<Slice> result = new ArrayList<Slice>();

		// The place's slice list is read from <server>/places/place.conf-<placeID>.
		String monsoon = cleanupURIString(System.getProperty("LORROTOR_MONSOON_SERVER", "") ) + "/places/place.conf-" + placeID;

		JSONObject document = getDocument(monsoon);
		if (document == null)
			return result;
		try {
			// A document without a "slices" array prints the error and yields an empty list.
			JSONArray jsonArray = document.getJSONArray("slices");
			for (int i = 0; i < jsonArray.length(); i++) {

				// Each entry is parsed in its own try, so one bad entry does not discard the
				// others.
				try {
					JSONObject slice = jsonArray.getJSONObject(i);

					String id = slice.getString("id");
					String stage = slice.getString("stage");

					if (id != null && stage != null) {
						result.add(new Slice(id, stage));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get the "latest" slice from a list of available ones.
	 * 
	 * @param availableSlices
	 *            slices to choose the latest from
	 * @param followExperimental
	 *            true if latest should include experimental slices, false if it
	 *            should choose only from stable slices.
	 * @return latest release that meets these criteria. If no stable release
	 *         exists, the most recent slice is returned. Returns
	 *         <code> null</code> if no slices are available.
	 */
	private Slice getLatestSlice(Collection<Slice> availableSlices, boolean followExperimental) {
		if (availableSlices.isEmpty()) 
			return null;
		// Sorts a copy, so the caller's collection keeps its order; the order is ascending by OSGi
		// version.
		ArrayList<Slice> sorted = new ArrayList<Slice>(availableSlices);
		Collections.sort(sorted);
		int last = sorted.size() - 1;
		// Walks down from the highest version. With 1.0.0 STABLE and 1.1.0 BETA, this returns
		// 1.0.0 when experimental slices are not followed and 1.1.0 when they are.
		for (int i = last; i >= 0; i--) {
			if (followExperimental || "STABLE".equals(sorted.get(i).getStage())) //$NON-NLS-1$
				return sorted.get(i);
		}
		// Reached only when no slice is STABLE; the highest version is returned then.
		return sorted.get(last);
	}	

	private Slice getSlice(Collection<Slice> availableSlices, String baseSlice, String strategy, boolean followExperimental) {

		Slice result = null;

		// ALL and MAJOR pick the latest of all slices, STICKY the exact base ID, CRITICAL the same
		// major.minor.micro, SERVICE the same major.minor and MINOR the same major; any other
		// strategy gives null. With base 2.3.1 under SERVICE and slices 2.3.0, 2.3.4 and 2.4.0,
		// the result is 2.3.4.
		if ("ALL".equals(strategy)) {
			result = getLatestSlice(availableSlices,followExperimental);
		} else if ("STICKY".equals(strategy)) {
			result = this.getStickySlice(availableSlices, baseSlice);
		} else if ("CRITICAL".equals(strategy)) {

			// new Version throws IllegalArgumentException if baseSlice is not a valid OSGi
			// version.
			Version version = new Version(baseSlice);

			Collection<Slice> matchingSlices = this.getSlicesMatching(availableSlices, version.getMajor(), version.getMinor(), version.getMicro());
			result = getLatestSlice(matchingSlices, followExperimental);	
		} else if ("SERVICE".equals(strategy)) {

			Version version = new Version(baseSlice);

			Collection<Slice> matchingSlices = this.getSlicesMatching(availableSlices, version.getMajor(), version.getMinor(), -1);
			result = getLatestSlice(matchingSlices, followExperimental);
		} else if ("MINOR".equals(strategy)) {

			Version version = new Version(baseSlice);

			Collection<Slice> matchingSlices = this.getSlicesMatching(availableSlices, version.getMajor(), -1, -1);
			result = getLatestSlice(matchingSlices, followExperimental);
		} else if ("MAJOR".equals(strategy)) {

			Collection<Slice> matchingSlices = this.getSlicesMatching(availableSlices, -1, -1, -1);
			result = getLatestSlice(matchingSlices, followExperimental);
		}

		return result;
	}

	private Collection<Slice> getSlicesMatching(Collection<Slice> slices, int major, int minor, int micro) {

		Collection<Slice> result = new ArrayList<Slice>();
		for (Slice slice : slices) {

			Version version = new Version(slice.getID());
			// -1 acts as a wildcard; OSGi version parts are never negative, so it cannot match a
			// real part.
			if ((version.getMicro() == micro || micro == -1) && (version.getMinor() == minor || minor == -1) && (version.getMajor() == major || major == -1)) {
				result.add(slice);
			}
		}

		return result;
	}

	private Slice getStickySlice(Collection<Slice> slices, String baseSlice) {

		for (Slice slice : slices) {
			// Plain string equality, so "1.0" does not match "1.0.0".
			if (baseSlice.equals(slice.getID())) {
				return slice;
			}
		}
		return null;
	}

	private String substituteVar( final String locationPath, final String varName, final String varProperty) {
		// "@user.home/x" with user.home set to "/h" becomes "/h/x"; an unset property leaves "/x".
		String result = System.getProperty(varProperty, "");
		result += locationPath.substring(varName.length());
		return result;
	}

	private String substitute(final String strVal) {
		String result = null;

		// Null in gives null out, and loadCache then skips loading.
		if (strVal != null) {
			if (strVal.startsWith(USER_HOME)) {
				String res = substituteVar(strVal, USER_HOME, PROP_USER_HOME);
				result = new File(res).getAbsolutePath();
			} else if (strVal.startsWith(USER_DIR)) {
				String res = substituteVar(strVal, USER_DIR, PROP_USER_DIR);
				result = new File(res).getAbsolutePath();
			} else {
				result = new File(strVal).getAbsolutePath();
			}
		}

		return result;
	}

	/**
	 * Ordered by OSGi version, not by text, so 1.10.0 sorts after 1.9.0; every ID must parse as a
	 * version, and compareTo with anything that is not a Slice throws ClassCastException.
	 */
	private static final class Slice implements Comparable {

		private final String id;
		private final String stage;

		Slice(String id, String stage) {

			this.id = id;
			this.stage = stage;
		}

		public int compareTo(Object o) {

			Slice other = (Slice) o;

			Version myVersion = new Version(this.id);
			Version otherVersion = new Version(other.getID());
			return myVersion.compareTo(otherVersion);
		}

		public String getID() {
			return id;
		}

		public String getStage() {
			return stage;
		}

		public String toString() {
			return String.format("Slice[%s,%s]", this.id, this.stage);
		}
	}

	/**
	 * Tries client.config first and lorrotor.config second; either one answering below 210 counts
	 * as reachable.
	 */
	public boolean ping() {

		String monsoon = cleanupURIString(System.getProperty("LORROTOR_MONSOON_SERVER", "") ) + "/etc/client.config";

		// The static ping returns only 1 or -1, so a result of zero or more means success.
		if (ping(monsoon) >= 0) {
			return true;
		} else {
			monsoon = cleanupURIString(System.getProperty("LORROTOR_MONSOON_SERVER", "") ) + "/etc/lorrotor.config";
			if (ping(monsoon) >= 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	///// //////////////////////////////////////////////
	///// utility //////////////////////////////////////
	///// //////////////////////////////////////////////

	private static String readInput( InputStream is) throws IOException, UnsupportedEncodingException {
		// The bytes are decoded once at the end, so that no character is split between two reads.
		ByteArrayOutputStream total = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER];
		int numRead = 0;

		try {
			while ((numRead = is.read(buffer)) != -1) {

				total.write(buffer, 0, numRead);
			}
		} finally {

			// Runs even when a read fails, so the stream is always closed here.
			tryClose(is);
			is = null;
		}

		// Decoded as UTF-8 once, after all bytes are collected.
		return total.toString(ENCODING);
	}

	private static boolean isInside( File base, File child ) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		// Adding the separator keeps "/data/instances2" from counting as inside "/data/instances",
		// and makes a folder never count as inside itself.
		return childPath.startsWith(basePath + File.separator);
	}

	public static void tryClose( Closeable toClose ) {
		// A null argument is ignored, and a failing close is printed rather than thrown.
		if (toClose == null) {
			return;
		}
		try {
			toClose.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
