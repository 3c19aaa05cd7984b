/*
 * Gives the client a single way into a CouchDB-backed document server through jcouchdb. A
 * CachedServer built from the server URI carries all HTTP traffic. Each call wraps a named
 * MonsoonDatabase descriptor in a fresh jcouchdb Database that shares the static svenson writer
 * and parser. The URI constructor fills the StandardDB enum constants with descriptors named by
 * the IMonsoonContext, so methods using StandardDB.X.getMonsoonDatabase() need such an instance to
 * exist first. Login state comes from setCredentials or refreshUser, or from setSession through a
 * proxy user. Most queries run named views from the context and map rows to model objects, while
 * ping caches server reachability for 30 seconds and gates configuration reads and view indexing.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.lib.ParamCheck;
import com.lorrotor.model.IMonsoonCategory;
import com.lorrotor.model.IMonsoonComponent;
import com.lorrotor.model.IMonsoonItem;
import com.lorrotor.model.IMonsoonProvider;
import com.lorrotor.model.ISite;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ISliceReference;
import com.lorrotor.model.ITeam;
import com.lorrotor.model.ILorrotorConfiguration;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.LightweightComponent;
import com.lorrotor.model.MonsoonCategory;
import com.lorrotor.model.MonsoonComponent;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SiteFactory;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.SliceReference;
import com.lorrotor.model.Team;
import com.lorrotor.model.User;
import com.lorrotor.model.LorrotorClientConfiguration;
import com.lorrotor.model.LorrotorConfiguration;
import com.lorrotor.model.LorrotorProfile;
import com.lorrotor.model.internal.DateConverter;
import com.lorrotor.model.internal.PlaceIDConverter;
import com.lorrotor.model.internal.SliceConverter;
import com.lorrotor.model.internal.SliceFragmentConverter;
import com.lorrotor.model.internal.SliceIDConverter;
import com.lorrotor.model.internal.TokenConverter;
import com.lorrotor.model.internal.URIConverter;
import com.lorrotor.model.internal.LorrotorInstallableConverter;
import com.lorrotor.model.internal.LorrotorProfileComponentLocationConverter;
import com.lorrotor.model.internal.LorrotorProfileConfigurationConverter;
import com.lorrotor.model.persistence.exceptions.SerializationException;
import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.internal.proxy.ProxyWorkaround;
import com.lorrotor.model.persistence.monsoon.ApacheContext;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;
import com.lorrotor.model.persistence.monsoon.LocalContext;
import com.lorrotor.model.services.ILoginStatus;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.jcouchdb.db.Database;
import org.jcouchdb.db.DatabaseStatus;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.ReplicationInfo;
import org.jcouchdb.db.Response;
import org.jcouchdb.document.ValueAndDocumentRow;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewAndDocumentsResult;
import org.jcouchdb.document.ViewResult;
import org.jcouchdb.exception.CouchDBException;
import org.jcouchdb.exception.DataAccessException;
import org.svenson.JSON;
import org.svenson.JSONParseException;
import org.svenson.JSONParser;
import org.svenson.converter.DefaultTypeConverterRepository;

/**
 * The central access point to the Lorrotor Monsoon Server, the Lorrotor database infrastructure.
 */
public class Monsoon implements IMonsoon {

	/**
	 * Prefix of user document ids in the USERS database: getUser prepends it, while getAllUserIDs
	 * and getTeams strip it, so "org.couchdb.user:alice" maps to "alice".
	 */
	private static final String ORG_COUCHDB_USER = "org.couchdb.user:";

	/**
	 * Milliseconds for which ping reuses its last answer instead of probing the server again.
	 */
	public static final long PING_CACHE_TIMEOUT = 30000;

	/**
	 * Definition of the used databases
	 */

	public enum StandardDB {
	
		/** Database to store user data in public mode*/
		USERDATA,
		/** Database for storing teams */
		TEAMS,
		LORROTOR_PLACE,
		/** Database for storing Lorrotor Features and Slices */
		PLACES,
		/** Config file */
		ETC,
		DIST,
		/** Database for the statistics */
		STATS,
		/** Database for user authentication */
		USERS,
		/** Help database */
		HELP,
		/** Slice configuration database */
		SLICE_CONFIG, 
		/** Coupon database */
		COUPONS,
		/** Repository cache */
		REPOSITORY_CACHE,
		/** Site digest */
		SITE_DIGEST;
		

		/**
		 * Filled by initDBs. Enum constants are static, so every Monsoon instance shares these
		 * descriptors and the most recently constructed instance decides their server. It stays
		 * null until a Monsoon is built through the URI constructor.
		 */
		MonsoonDatabase db = null;

		public void setMonsoonDatabase(MonsoonDatabase db) {
			this.db = db;
		}
		
		
		public MonsoonDatabase getMonsoonDatabase() {
			return this.db;
		}		
		
	}
	
	
	/**
	 * Only a name plus the server it belongs to; getDatabase turns it into a jcouchdb Database on
	 * each use, and creating a descriptor creates nothing on the server.
	 */
	public static class MonsoonDatabase {

		String dbName;
		private final CachedServer cachedServer;
		
		public MonsoonDatabase(String name, 
				               CachedServer server,  
				               JSON json, 
				               JSONParser jsonParser) { 
			this.dbName = name;
			this.cachedServer = server;
		}
		
		public String getName() {
			return this.dbName;
		}
		
		/**
		 * Builds a server-relative path with both parts appended as given, e.g. name "places", id
		 * "abc", revision "2-x" gives "/places/abc?rev=2-x", and a null revision gives
		 * "/places/abc".
		 */
		public String getDocumentURI(String documentID, String revision) {
			
			if (revision != null) {
			return new StringBuilder("/")
						         .append(getName())
						         .append("/")
						         .append(documentID)
						         .append("?rev=")
						         .append(revision)
						         .toString();
			} else {
				return new StringBuilder("/")
		         .append(getName())
		         .append("/")
		         .append(documentID)
		         .toString();	
			}
		}
		
	}

	/**
	 * Starts anonymous; setCredentials compares against this reference to skip a repeated login
	 * with the same object.
	 */
	private ILorrotorCredentials credentials = LorrotorCredentials.ANONYMOUS;
	/**
	 * Package-visible and left null by the no-argument constructor, so server-backed calls need
	 * the URI constructor.
	 */
	CachedServer server;

	private final IMonsoonContext context;

	/**
	 * Replaced on every login through setCredentials or refreshUser; it is consulted only while
	 * proxyUser is null.
	 */
	private ILoginStatus loginStatus = new LoginStatus("Not logged in");
	private ISearchUtility searchUtility;

	/**
	 * Alternate places databases keyed by name, created on first request by getDatabaseForPlace
	 * and guarded by synchronizing on this map.
	 */
	private Map<String, MonsoonDatabase> extraDBs = new HashMap<String, MonsoonDatabase>();

	/**
	 * With lastPingResult, this forms ping's cache; a value of 0 forces the next ping to probe the
	 * server.
	 */
	private long lastPingTime = 0;
	private boolean lastPingResult = false;

	/**
	 * the canonical location of the monsoon server.
	 */
	private final URI monsoonURI;
	private static final String MONSOON_URI = "LORROTOR_MONSOON_SERVER";
	public final static String PUBLIC_PROFILE_DB = "userdata";
	public static final String NOT_AUTH_MESSAGE = "You are not authorized to access this db.";

	/**
	 * Volatile because the indexing thread clears it in its finally block while indexDB reads it
	 * under the instance lock.
	 */
	private volatile IndexThread indexThread = null;
	private PublicMonsoonTeamDB publicMonsoonTeamDB = null;

	/**
	 * Static and shared by all instances; initJSon replaces both parser and writer on every
	 * construction.
	 */
	private static JSONParser jsonParser;
	private static JSON json;

	/**
	 * Set by setSession when the server session names a user; while non-null it overrides
	 * loginStatus in isAuthenticated and getUser. setCredentials, refreshUser and setSession each
	 * clear it first.
	 */
	private String proxyUser = null;
	
	/**
	 * Presents the shared USERDATA database as a team: profile reads and writes go through the
	 * outer Monsoon with USERDATA, readers and admins are empty lists, and membership or
	 * enable/disable requests return an ERROR status instead of throwing.
	 */
	private class PublicMonsoonTeamDB implements IMonsoonTeamDB {

		private final IMonsoon monsoon;

		public PublicMonsoonTeamDB(IMonsoon monsoon) {
			this.monsoon = monsoon;
		}
		
		@Override
		public List<ILorrotorProfile> getTeamProfiles() {
			return monsoon.getOpenProfiles();
		}

		@Override
		public Collection<String> getReaders() {
			return Collections.emptyList();
		}
		
		@Override
		public Collection<String> getAdmins() {
			return Collections.emptyList();
		}

		@Override
		public IStatus createDocument(ILorrotorProfile profile) {
			// Reports OK unconditionally; a failed create surfaces as the DataAccessException that
			// createDocument rethrows.
			monsoon.createDocument(profile, StandardDB.USERDATA.getMonsoonDatabase());
			return Status.OK_STATUS;
		}

		@Override
		public ILorrotorProfile getProfile(String id) throws MonsoonException {
			// A missing profile yields null, while access or parse failures propagate as
			// MonsoonException.
			MonsoonResult<LorrotorProfile> result = monsoon.findDocument(LorrotorProfile.class,
					id, StandardDB.USERDATA.getMonsoonDatabase());
			if (result.found()) 
				return result.getResult();
			return null;
		}

		@Override
		public IStatus addReader(String email) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot add users the public group.");
		}

		@Override
		public IStatus removeReader(String email) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot remove users the public group.");
		}

		@Override
		public void deleteProfile(ILorrotorProfile profile) {
			monsoon.deleteDocument(profile, StandardDB.USERDATA.getMonsoonDatabase());
		}

		@Override
		public void updateProfile(ILorrotorProfile profileDoc) {
			monsoon.updateDocument(profileDoc, StandardDB.USERDATA.getMonsoonDatabase());
		}

		@Override
		public InputStream readDocument(String documentID, boolean forceCache) throws OfflineException {
			return monsoon.readDocument(documentID, StandardDB.USERDATA.getMonsoonDatabase(), forceCache);
		}

		@Override
		public IStatus disableTeam() {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot disable the public group.");
		}

		@Override
		public IStatus enableTeam(ITeam team) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot enable/disable the public group.");
		}
		
			
	}
	
	
	/**
	 * Creates an instance without a server location and without databases.
	 */
	Monsoon() {
		// Sets neither a server nor the StandardDB descriptors, so this instance only supports
		// work that never reaches the server.
		initJSon();
		this.monsoonURI = null;
		this.context = new ApacheContext();
		
		searchUtility = new SearchUtility(this, context, jsonParser);
		publicMonsoonTeamDB = new PublicMonsoonTeamDB(this);

	}
	
	/**
	 * The entry point to access documents on the Lorrotor Monsoon Server.
	 * 
	 * @param monsoonURI
	 * @param cacheArea - the cache directory, may be null.
	 * @param context - a monsoon context defining queries, etc. for the monsoon document database.
	 */
	public Monsoon(URI monsoonURI, File cacheArea, IMonsoonContext context) {
		// Runs before SearchUtility is built because that object receives the static parser this
		// call assigns.
		initJSon();
		this.context = context;
	
		// An absolute URI is required because getServerHost and getServerPort read the host and
		// port from it when credentials are set.
		if (monsoonURI == null || !monsoonURI.isAbsolute()) 
			throw new IllegalArgumentException("Invalid monsoonURI provided: "+monsoonURI);
		
		// A null cache directory is allowed; a non-null one must already exist as a directory.
		if (cacheArea != null && !cacheArea.isDirectory())
			throw new IllegalArgumentException("Invalid cacheArea provided: "+cacheArea);
		
		this.monsoonURI = monsoonURI;
	    this.server = new CachedServer(monsoonURI.toString(), cacheArea, context);
		
		// Must come after server is assigned, since each descriptor captures the server reference
		// at creation.
		initDBs();
		searchUtility = new SearchUtility(this, this.context, jsonParser);
		publicMonsoonTeamDB = new PublicMonsoonTeamDB(this);
	}
	

	/**
	 * When the system property is absent the resulting URI is not absolute, so the public
	 * constructor rejects it.
	 */
	public static URI getMonsoonURIFromSystemProperty() {
		return URI.create(System.getProperty(MONSOON_URI, ""));
	}

	/**
	 * The parser and the writer get the same converter set, so a value written out can be read
	 * back. The interface mappings tell the parser which concrete class to create for an
	 * interface-typed field, e.g. List becomes ArrayList and ILorrotorProfile becomes LorrotorProfile.
	 */
	private static void initJSon() {
			
			DefaultTypeConverterRepository converters = new DefaultTypeConverterRepository();
			converters.addTypeConverter(new SliceIDConverter());
			converters.addTypeConverter(new PlaceIDConverter());
			converters.addTypeConverter(new LorrotorInstallableConverter());
			converters.addTypeConverter(new URIConverter());
			converters.addTypeConverter(new LorrotorProfileConfigurationConverter());
			converters.addTypeConverter(new SliceConverter());
			converters.addTypeConverter(new SliceFragmentConverter());
			converters.addTypeConverter(new DateConverter());
			converters.addTypeConverter(new TokenConverter());
			converters.addTypeConverter(new LorrotorProfileComponentLocationConverter());
		
			json = new JSON();		
			// URIConverter is registered both in the shared repository and directly for URI on the
			// writer and, below, on the parser.
			json.registerTypeConversion(URI.class, new URIConverter());
			json.setTypeConverterRepository(converters);

		
			Map<Class, Class> interfaceMappings = new HashMap<Class, Class>();
			interfaceMappings.put(Collection.class, ArrayList.class);
			interfaceMappings.put(Set.class, HashSet.class);
			interfaceMappings.put(List.class,  ArrayList.class);
			interfaceMappings.put(Map.class,  HashMap.class);
			interfaceMappings.put(ILorrotorProfile.class, LorrotorProfile.class);
		
			jsonParser = new JSONParser();
			jsonParser.setTypeConverterRepository(converters);
	        jsonParser.setInterfaceMappings(interfaceMappings);
	        jsonParser.registerTypeConversion(URI.class, new URIConverter());
	 }
	
	/**
	 * The descriptor uses this instance's server; the database must already exist for later calls
	 * to succeed.
	 */
	public MonsoonDatabase createDatabase(String name) {
		return new MonsoonDatabase(name, server,json,jsonParser);
	}

	private void initDBs() {

		// Each constant takes its name from the context, so LocalContext and ApacheContext can map
		// the same constant to different database names.
		for (StandardDB database : StandardDB.values()) {
			String name = context.getDatabaseName(database);
			database.setMonsoonDatabase(new MonsoonDatabase(name, server, json, jsonParser));
		}
	}
	
	/**
	 * The URI is sent in string form, and the response body is returned as text whatever its
	 * status.
	 */
	public String doPost(URI uri, String body) {
		return server.post(uri.toString(), body).getContentAsString();
	}
	
	
  /**
   * Boolean.parseBoolean makes "true" in any letter case select LocalContext; any other value, or
   * an absent property, selects ApacheContext.
   */
  public static IMonsoonContext getMonsoonContext() { 
	 boolean localCouchDB = Boolean.parseBoolean(System.getProperty("LOCAL_MONSOON", "false"));

	  IMonsoonContext context;
	  
	  if (localCouchDB)
		   context = new LocalContext();
	  else 
		   context =  new ApacheContext();
	
   return context;
  }
  
  public URI getMonsoonURI() {
		return this.monsoonURI;
	}


  /**
   * With a proxy user this sends a request to the server on every call and counts as authenticated
   * only when that user's document is found.
   */
  public boolean isAuthenticated() {
		if (proxyUser != null) {
			if (getUser(proxyUser) != null)
				return true;
			return false;
		}
		return loginStatus.loginSucceeded();
  }

  /**
   * A proxy user's record is fetched from the USERS database on each call instead of being taken
   * from the login status.
   */
  public User getUser() {
	  if (proxyUser != null) {
		  return getUser(proxyUser);
	  }
	  return loginStatus.getUser();
  }
  
  public ILoginStatus getLoginStatus() {
		return loginStatus;
	}
  
  public ISearchUtility getSearchUtility() {
	  return searchUtility;
  }
  
  
  /**
   * Reads only loginStatus, even when a proxy user set by setSession is active.
   */
  public boolean isOpenSourceAccount() {
	  if (loginStatus.getUser().getAccountType() == LorrotorProfile.Type.OPEN)
		  return true;
	  
	  return false;
  }
  
  
  public ILorrotorCredentials getCredentials() {
		return credentials;
  }
	
  public void setCredentials(ILorrotorCredentials creds) {
	
	ParamCheck.isNotNull("LorrotorCredentials", creds);
	
	//Already logged in
	if (credentials == creds)
		return;
	
	// Order matters: the proxy user is dropped and the HTTP auth scope for the server's host and
	// port is set before login, so the login request carries the new credentials.
	proxyUser = null;
	credentials = creds;
	server.setCredentials(new AuthScope(getServerHost(), getServerPort()), createApacheCredentials(creds));

	// The login result replaces loginStatus, and a failed login is recorded there instead of
	// thrown.
	loginStatus = new MonsoonAuthentication(this, creds, StandardDB.USERS.getMonsoonDatabase()).login();
	
  }
  
  
	  /**
	   * Re-applies the current credentials to the server and logs in again.
	   * */
  public void refreshUser() {
		// Unlike setCredentials there is no same-credentials shortcut, so the stored credentials
		// are always reapplied and a new login is performed.
		proxyUser = null;
		server.setCredentials(new AuthScope(getServerHost(), getServerPort()), createApacheCredentials(credentials));
		loginStatus = new MonsoonAuthentication(this, credentials, StandardDB.USERS.getMonsoonDatabase()).login();
  }
  
  
	/**
	 * Takes the first entry of the "uuids" array returned by the context's UUID query; an empty
	 * array throws IndexOutOfBoundsException. The response is destroyed in finally even when
	 * parsing fails.
	 */
	public String computeUUID() {
	    Response response = null;
		try {
	    	response = server.get("/"+context.getUUIDQuery());
	    	Map content = response.getContentAsMap();
	    	List list = (List) content.get("uuids");
	    	return (String) list.get(0);
	    } finally {
	    	if (response != null)
	    		response.destroy();
	    }
	}

  /**
   * A DataAccessException is printed to standard output and then rethrown unchanged.
   */
  public void createDocument(Object doc, MonsoonDatabase database) {
		try{
			getDatabase(database).createDocument(doc);
		}  catch (DataAccessException e) {
			System.out.println(e.getMessage());
			throw e;
		}
  }
  
  /**
   * Each of these write helpers builds a fresh Database for the descriptor and passes through any
   * jcouchdb exception.
   */
  public void createAttachment(String docId, String docRev, String attachmentId, String contentType, byte[] data, MonsoonDatabase database) {
		getDatabase(database).createAttachment(docId, docRev, attachmentId, contentType, data);
  }

  public void updateDocument(Object doc, MonsoonDatabase database) {
		getDatabase(database).updateDocument(doc);
  }

  public void deleteDocument(Object doc, MonsoonDatabase database) {
		getDatabase(database).delete(doc);
  }
  

  //-------------------------------------------------
  // CONFIG
  //-------------------------------------------------
  
/**
 * Fetches the client configuration stored in a known place in the database
 * @return a {@link LorrotorClientConfiguration} instance or null, if this information not available on the lorrotor server. 
 * @throws OfflineException when the monsoon server seems to be unavailable.
 */
 private ILorrotorConfiguration getClientConfiguration() throws OfflineException {
		
	// An unreachable server is reported before any read. A CouchDBException on the document gives
	// null so that getConfiguration falls back, and a parse error gives null only if a second ping
	// still succeeds.
	if (!ping())
			throw new OfflineException();

		final Database db = getDatabase(StandardDB.ETC.getMonsoonDatabase());
		try {
			return db.getDocument(LorrotorClientConfiguration.class,"client.config");
		}  catch (CouchDBException e) {
			return null;
		} catch (JSONParseException e) { 
			if (ping()) {
			  return null;
			} else {
			  throw new OfflineException();
			}
		}
  }
  
/**
 * Fetches the client configuration, falling back to the LorrotorConfiguration stored in a known place in the database
 * @return the configuration found on the lorrotor server. 
 * @throws OfflineException when the monsoon server seems to be unavailable or no configuration could be read.
 */
  public ILorrotorConfiguration getConfiguration() throws OfflineException {

		// client.config is preferred, and lorrotor.config is read only when client.config is missing
		// or unreadable. Every failure surfaces as OfflineException. Parse errors are logged only
		// when the server still answers.
		ILorrotorConfiguration result = getClientConfiguration();
		if (result != null)
			return result;
	
		
		// Usually answered from ping's 30-second cache, because getClientConfiguration has just
		// pinged.
		if (!ping())
			throw new OfflineException();

		final Database db = getDatabase(StandardDB.ETC.getMonsoonDatabase());
		try {
			return db.getDocument(LorrotorConfiguration.class,"lorrotor.config");
		}  catch (CouchDBException e) {
			throw new OfflineException();
		} catch (JSONParseException jsonError) { 
			
			if (ping()) {
				Activator.log(jsonError.getMessage(), jsonError);
				throw new OfflineException();
			} else {
				throw new OfflineException();
			}
			
		}
  }
  


  /**
   * Any runtime failure from the static parser, including one caused by a malformed string, is
   * wrapped in SerializationException.
   */
  public final <T> T deserialize(Class<T> targetType, String json) throws SerializationException {
	  try {
		return jsonParser.parse(targetType, json);
	  } catch (RuntimeException caught) {
		  throw new SerializationException(caught);
	  }
  }

  /**
   * Uses the static writer. Before any Monsoon has been constructed it is null, and the resulting
   * NullPointerException is also wrapped in SerializationException.
   */
  public static String serialize(Object input) throws SerializationException {
	  try {
		return json.dumpObjectFormatted(input);
	  } catch (RuntimeException caught) {
		  throw new SerializationException(caught);
	  }
  }
  
  /**
   * The team database name is the context's team root concatenated with the team id, and a new
   * descriptor is made on each call.
   */
  private Database getTeamDatabase(String team) {

	  return getDatabase(new MonsoonDatabase((context.getTeamRoot()+team), server, json, jsonParser));
}
  
 /**
  * If the teams view fails with DataAccessException, the list holds only what was added before the
  * failure.
  */
 public Collection<ITeam> getAllTeams() {
	 
	 List<ITeam> results = new ArrayList<ITeam>();
	   Database db = getDatabase(StandardDB.TEAMS.getMonsoonDatabase());
		Options options = new Options();

		 try {
			ViewAndDocumentsResult<Object,Team> viewResult = db.query(context.getAllTeams(), Object.class,Team.class, options, jsonParser, null);
			List<ValueAndDocumentRow<Object, Team>> rows = viewResult.getRows();
			for (ValueAndDocumentRow<Object, Team> row : rows) {
			   ITeam document =row.getDocument();
				results.add(document);			
				}
			return results;
		 } catch (DataAccessException e) {
			 // teams database not accessible, return what was collected
		 }
		return results;
 }	
	 
 /**
  * Lists every id in USERS through _all_docs without loading documents, then keeps only the
  * prefixed user ids, stripped of the prefix.
  */
 public Collection<String> getAllUserIDs() {
	 ArrayList<String> result = new ArrayList<String>();

	 MonsoonDatabase userDB = StandardDB.USERS.getMonsoonDatabase();
	 Database db = getDatabase(userDB);
	 Options options = new Options();
	 options.includeDocs(false);
	 
	 ViewResult<Map> queryResult = db.query("_all_docs", Map.class, options, jsonParser, null);
	 List<ValueRow<Map>> rows = queryResult.getRows();
	 
	 for (ValueRow<Map> row : rows) {
		 String id = (String) row.getKey();
		 if (id.startsWith(ORG_COUCHDB_USER)) {
			 result.add(id.replace(ORG_COUCHDB_USER, ""));
		 }
	 }
	 
	 return result;
 }

 
 /**
  * Loads every USERS document as a User and filters by id prefix only after deserialization.
  */
 public Collection<User> getAllUsers() {
	 
	 MonsoonDatabase userDB = StandardDB.USERS.getMonsoonDatabase();
	 Database db = getDatabase(userDB);
	 
	 ArrayList<User> result = new ArrayList<User>();

	   Options options = new Options();
	   options.includeDocs(true);
		ViewAndDocumentsResult<Object,User> queryResult = db.query("_all_docs", Object.class,User.class, options, jsonParser, null);
		List<ValueAndDocumentRow<Object, User>> rows = queryResult.getRows();
		for (ValueAndDocumentRow<Object, User> row : rows) {
			User user = row.getDocument();
			if (user.getId().startsWith(ORG_COUCHDB_USER)) {
				result.add(user);
			}
		}
		return result;
	  
}	 

 
/** 
 * Scans the list of currently available teams for teams that the given user is member of. 
 * @param user the user to search for
 * @return the list of teams for the given user.
 */
 public List<ITeam> getTeams(User user) {
	 List<ITeam> results = new ArrayList<ITeam>();
	 Database db = getDatabase(StandardDB.TEAMS.getMonsoonDatabase());
	 Options options = new Options();
	 
	 options.includeDocs(true);

	 // The team view is keyed by the bare user id, so "org.couchdb.user:alice" is looked up as
	 // "alice".
	 String userID = user.getId().replace(ORG_COUCHDB_USER, "");
	 options.key(userID);
	 
	 try {
		ViewAndDocumentsResult<Object, Team> viewResult = db.query(context.getTeamByUserID(), Object.class, Team.class, options, jsonParser, null);
		List<ValueAndDocumentRow<Object, Team>> rows = viewResult.getRows();

		for (ValueAndDocumentRow<Object, Team> row : rows) {
			ITeam document =row.getDocument();
			results.add(document);			
		}

		return results;
	 } catch (DataAccessException e) {
		 // teams database not accessible, return what was collected
	 }
	return results;
}

/** 
 * Scans the user database for the entry with the given TOKEN identifier.
 * @param hashedID a hashed User ID 
 * @return the {@link User} entry with the given hashedID or null, if no entry is found.
 */
public User lookupUser(final String hashedID) {
	Database db = getDatabase(StandardDB.USERS.getMonsoonDatabase());
	Options options = new Options();

	options.key(hashedID);
	options.includeDocs(true);

	ViewAndDocumentsResult<Object, User> viewResult = db.query(context.getUserByHashView(), Object.class, User.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, User>> rows = viewResult.getRows();
	// Returns the first matching row's document, or falls through to null when the view has no row
	// for the hash.
	for (ValueAndDocumentRow<Object, User> row : rows) {
	
		return row.getDocument();
	}
	return null;
	
}

/**
 * Both a missing document and an access error give null; only the error is logged.
 */
public User getUser(String userID) {

	try {
		MonsoonResult<User> document = findDocument(User.class, ORG_COUCHDB_USER+userID, StandardDB.USERS.getMonsoonDatabase());
		if (!document.found())
			return null;
										
		return document.getResult();
	} catch (MonsoonException caught) {
		Activator.log(caught.getMessage(), caught);
		return null;
	}						
}
	
/**
 * Reads the "OPEN" document from TEAMS. If it is absent or unreadable, an unsaved in-memory Team
 * is built whose teamID equals PUBLIC_PROFILE_DB, so getMyProfiles and getTeamDB route it to the
 * public database.
 */
public ITeam getPublicTeam() {
	
	List<ITeam> results = new ArrayList<ITeam>();
	
	try {
		MonsoonResult<Team> document = findDocument(Team.class, "OPEN",StandardDB.TEAMS.getMonsoonDatabase());
		if (document.found()) {
			results.add(document.getResult());
		}
		
	} catch (MonsoonException caught) {
		Activator.log(caught.getMessage(), caught);
	}	
	
	if (!results.isEmpty())
			return results.get(0);
	
	Team publicTeam = new Team();
	publicTeam.setTeamID("userdata");
	publicTeam.setId("OPEN");
	publicTeam.setName("Public");

	return publicTeam;
}

public List<ILorrotorProfile> getMyProfiles(ITeam team) {
	
	// The public team short-circuits to the USERDATA lookup; any other team is queried in its own
	// team database.
	if (team.getTeamID().equals(PUBLIC_PROFILE_DB)) 
		return getMyPublicProfiles();

	List<ILorrotorProfile> result = new ArrayList<ILorrotorProfile>();
	Database db = getTeamDatabase(team.getTeamID());
	Options options = new Options();

	options.includeDocs(true);
	// Keyed by the credentials' user name, so a proxy user from setSession is not used here.
	options.key(getCredentials().getUserName());
	
	ViewAndDocumentsResult<Object, LorrotorProfile> viewResult = db.query(context.getProfilesByOwnerQuery(), Object.class, LorrotorProfile.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, LorrotorProfile>> rows = viewResult.getRows();
	for (ValueAndDocumentRow<Object, LorrotorProfile> row : rows) {

		result.add(row.getDocument());
	}
	return result;
}

/**
 * The first row counts only if its key equals docID, its stored fingerprint equals the argument,
 * and it has an "error" entry; that entry's Boolean is returned. For example, a row
 * {fingerprint:"a", error:true} checked with "b" is skipped, giving false.
 */
public boolean checkRepositoryErrorState(String docID, String fingerprint) {
	Database db = getDatabase(StandardDB.REPOSITORY_CACHE.getMonsoonDatabase());
	Options options = new Options();
	options.includeDocs(false);
	options.key(docID);
	
	ViewResult<Map> viewResult = db.query(context.getRepositoryErrorState(), Map.class, options, jsonParser, null);
	List<ValueRow<Map>> rows = viewResult.getRows();

	for (ValueRow<Map> row : rows) {

		if (row.getKey().equals(docID) == false) continue;
		
		if (row.getValue().get("fingerprint").equals(fingerprint) == false) continue;
				
		if (row.getValue().containsKey("error") == false) continue;
		
		
		return (Boolean) row.getValue().get("error");
		
	}	
	
	return false;
}


/**
 * True as soon as a row for docID carries the given fingerprint. A null fingerprint skips the
 * comparison, so any cached row for docID gives true.
 */
public boolean checkRepositoryCacheFingerprint(String docID, String fingerprint) {
	Database db = getDatabase(StandardDB.REPOSITORY_CACHE.getMonsoonDatabase());
	Options options = new Options();
	options.includeDocs(false);
	options.key(docID);

	ViewResult<String> viewResult = db.query(context.getRepositoryCacheFingerprint(), String.class, options, jsonParser, null);
	List<ValueRow<String>> rows = viewResult.getRows();

	for (ValueRow<String> row : rows) {

		if (row.getKey().equals(docID) == false) continue;
		
		if (row.getValue().equals(fingerprint) == false && fingerprint != null) continue;
				
		return true;
		
	}	
	
	return false;
}






/**
 * Keyed by the given user's getUserId, while getMyPublicProfiles uses the credentials' user name.
 */
public List<ILorrotorProfile> getPublicProfiles(User user) {
	List<ILorrotorProfile> result = new ArrayList<ILorrotorProfile>();
	
	Database db = getDatabase(StandardDB.USERDATA.getMonsoonDatabase());
	Options options = new Options();

	options.includeDocs(true);
	options.key(user.getUserId());
	
	ViewAndDocumentsResult<Object, LorrotorProfile> viewResult = db.query(context.getProfilesByOwnerQuery(), Object.class, LorrotorProfile.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, LorrotorProfile>> rows = viewResult.getRows();
	for (ValueAndDocumentRow<Object, LorrotorProfile> row : rows) {

		result.add(row.getDocument());
	}
	return result;

}

// retrieve the personal profiles of the logged in user.
public List<ILorrotorProfile> getMyPublicProfiles() {

	List<ILorrotorProfile> result = new ArrayList<ILorrotorProfile>();
	
	Database db = getDatabase(StandardDB.USERDATA.getMonsoonDatabase());
	Options options = new Options();

	options.includeDocs(true);
	options.key(getCredentials().getUserName());
	
	ViewAndDocumentsResult<Object, LorrotorProfile> viewResult = db.query(context.getProfilesByOwnerQuery(), Object.class, LorrotorProfile.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, LorrotorProfile>> rows = viewResult.getRows();
	for (ValueAndDocumentRow<Object, LorrotorProfile> row : rows) {

		result.add(row.getDocument());
	}
	
	return result;
}

/**
 * Each row's value is a place id that PlaceIO reads in full. Offline places are skipped silently,
 * and other IO failures are logged and skipped, so the list can be shorter than the view.
 */
public List<Place> getMyPlaces() {

	List<Place> result = new ArrayList<Place>();
	
	Database db = getDatabase(getDatabaseForPlace());
	Options options = new Options();

	options.includeDocs(true);
	options.key(getCredentials().getUserName());
	
	ViewAndDocumentsResult<Object, Place> viewResult = db.query(context.getPlacesByOwnerQuery(), Object.class, Place.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, Place>> rows = viewResult.getRows();

	for (ValueAndDocumentRow<Object, Place> row : rows) {
		
		String placeId = (String) row.getValue();
		
		try {
			Place place = PlaceIO.getDefault().read(new PlaceID(placeId), this,new NullProgressMonitor());
			result.add(place);
		} catch (OfflineException e) {
			// place skipped
		} catch (IOException caught) {
			Activator.log(caught.getMessage(), caught);
		}
	}
	
	return result;  
}



public List<ILorrotorProfile> getOpenProfiles() {

	List<ILorrotorProfile> result = new ArrayList<ILorrotorProfile>();
	
	Database db = getDatabase(StandardDB.USERDATA.getMonsoonDatabase());
	Options options = new Options();

	options.includeDocs(true);
	
	// No key is set, so every row of the open-profiles view is returned.
	ViewAndDocumentsResult<Object, LorrotorProfile> viewResult = db.query(context.getOpenProfilesQuery(), Object.class, LorrotorProfile.class, options, jsonParser, null);
	List<ValueAndDocumentRow<Object, LorrotorProfile>> rows = viewResult.getRows();
	for (ValueAndDocumentRow<Object, LorrotorProfile> valueRow : rows) {

		result.add(valueRow.getDocument());
	}
	return result;
}

public  <D> MonsoonResult<D> findDocument(Class<D> cls, String docId, MonsoonDatabase database) throws MonsoonException {
	
	Database db = getDatabase(database);
	return findDocument(cls, docId, db);
}

/**
 * Uses the Database's own configured parser. Parse errors and server errors both become
 * MonsoonException with different messages, and the empty result created first is replaced on
 * success.
 */
protected <D> MonsoonResult<D> findDocument(Class<D> cls, String docId, Database db) throws MonsoonException {
	MonsoonResult<D> result = new MonsoonResult<D>();
		try {
			result = new MonsoonResult<D>(db.findDocument(cls, docId, db.getJsonConfig().getJsonParser()));
			return result;
		} catch (JSONParseException exc) {
			throw new MonsoonException("Cound not access document on Lorrotor Monsoon Server "+exc.getMessage(),exc);
		} catch (CouchDBException exc) {
			throw new MonsoonException("Cound not access Lorrotor Monsoon Server "+exc.getMessage(),exc);
		}
}

  /**
   * Every call stores a new STATS document whose values are all strings, with booleans written as
   * "true" or "false". A CouchDBException is swallowed so statistics never interrupt the caller.
   */
  public void submitPresence(String uniqueId, boolean lorrotorLauncher, String timestamp, boolean startedWithLauncher,
 boolean loggedIn, String slice, String yimVersion) {
	  
	 Database db = getDatabase(StandardDB.STATS.getMonsoonDatabase());
	 Map<String, String> doc = new HashMap<String, String>();
	 
	 doc.put("machine", uniqueId);
	 doc.put("launcher", String.valueOf(lorrotorLauncher));
	 doc.put("timestamp", timestamp);
	 doc.put("startedWithLauncher", ""+startedWithLauncher);
	 doc.put("looggedIn", ""+loggedIn);
	 doc.put("slice", slice);
	 doc.put("yimVersion", yimVersion);
	
	 
	try {
		db.createDocument(doc);
	} catch (CouchDBException e) {
		// presence submission failures are ignored
	}
 }
	

/**
 * Synchronized so concurrent callers share one probe and read consistent cache fields. For
 * example, a success at t=0 is reused at t=20000 without a request, and at t=31000 the server is
 * probed again.
 */
public synchronized boolean ping() {

	try {	
	long currentTime = System.currentTimeMillis();
	if (currentTime - lastPingTime > PING_CACHE_TIMEOUT) {


		// client.config is probed first and lorrotor.config only when that fails, the same preference
		// getConfiguration uses. A negative time means the probe failed. Each probe names the
		// document path together with the start of that document's JSON.
		long pingTime = server.ping(URIUtil.append(monsoonURI, "/etc/client.config"), "{\"_id\":\"client.config\"");
		if (pingTime >= 0) {
			lastPingResult = true;
		} else { 
			pingTime = server.ping(URIUtil.append(monsoonURI, "/etc/lorrotor.config"), "{\"_id\":\"lorrotor.config\"");
			if (pingTime >= 0) 
				lastPingResult = true;
			else 
				lastPingResult = false;
		}
		// The timestamp is taken after the probe, so a slow probe does not shorten the caching
		// window.
		lastPingTime = System.currentTimeMillis();
	} 
	}
	catch (CouchDBException e) {
		// A thrown CouchDBException resets the time to 0 so the next call probes again, whereas a
		// failed probe returning a negative time stays cached for the full window.
		lastPingResult = false;
		lastPingTime = 0;
	}

	return lastPingResult;
}
  
  
  /**
   * The path carries no revision. With forceCache the CachedServer's cache answers, otherwise the
   * network does. A null or non-OK response becomes OfflineException, and the caller owns the
   * returned stream.
   */
  public InputStream readDocument(String documentID, MonsoonDatabase database, boolean forceCache) throws OfflineException {

	  String uri = database.getDocumentURI(documentID,null);
	  Response response = null;
	  
	  if (forceCache) {
          response = server.getFromCache(uri);
	  } else {
		  response = server.get(uri);
	  }
	  
	  if (response == null || !response.isOk())
		  	throw new OfflineException();
	
	  return response.getInputStream();
  }

  
 /**
  * For each referenced slice, the category view is queried over a key range fixed to that place
  * and slice. Each resulting row holds a category name and a child count, and categories with the
  * same name are merged across references.
  */
 public Collection<IMonsoonCategory> getSliceCategories(ISlice slice) {
		IMonsoonProvider provider = getMonsoonProvider();
		
		Database db = getDatabase(getDatabaseForPlace());

		Map<String, IMonsoonCategory> categoryMap = new HashMap<String, IMonsoonCategory>();
		Set<ISliceReference> referencedSlices = slice.getReferences();

		for (ISliceReference ref : referencedSlices) {
			
			Options options = new Options();
			// Grouping at level 3 collapses the four-part view keys to place, slice and category,
			// and the row value is their reduced count.
			options.groupLevel(3);
			options.startKey(new String[] {ref.getPlaceID().getID(), ref.getSliceID().getID(), "", ""});
			options.endKey(new String[] {ref.getPlaceID().getID(), ref.getSliceID().getID(), "ZZZZ", "ZZZZ"});
			
			ViewResult<String> viewResult = db.query(context.getCategoryList(), String.class, options, jsonParser, null);
			List<ValueRow<String>> rows = viewResult.getRows();
			
			for (ValueRow<String> row : rows) {
				
				List<String> keys = (List<String>)row.getKey();
				String placeValue = keys.get(0);
				String sliceValue = keys.get(1);
				String category = keys.get(2);
				// The count arrives as a string and is parsed here; a non-numeric value throws
				// NumberFormatException.
				long numChildren = Long.valueOf(row.getValue());
				IMonsoonCategory monsoonCategory = new MonsoonCategory(category, category,
				new PlaceID(placeValue), new SliceID(sliceValue), provider);
				monsoonCategory.setNumChildren(numChildren);
				
				// For example, if references A and B both yield "Tools", A's category stays in the
				// map and B's is appended to A's merged list, so one entry per name is returned.
				if (categoryMap.containsKey(category)) {
					categoryMap.get(category).getMergedCategories().add(monsoonCategory);
				} else {
					categoryMap.put(category, monsoonCategory);
				}
			}

		}
		return categoryMap.values();
	}
 
public byte[] getAttachment(MonsoonDatabase database, String documentID, String attachmentID) {
	      return getDatabase(database).getAttachment(documentID, attachmentID);
}

/**
 * A new provider is made on each call, and every getChildren call builds a fresh
 * ComponentCategorizer over the current places database.
 */
private IMonsoonProvider getMonsoonProvider() {
    return new IMonsoonProvider() {

  	public Set<IMonsoonItem> getChildren(IMonsoonCategory category) {
		ComponentCategorizer categorizer = new ComponentCategorizer(getDatabase(getDatabaseForPlace()),context, jsonParser);
		return categorizer.getCategorySubItems(category);
	}
  };
		
}
	
	
  /**
   * A missing "popularity" gives 0; a present value must be a Long or the cast throws
   * ClassCastException.
   */
  static long extractPopularity(Map<String, Object> values) {
		long popularity = 0;
		Object popularityObj = values.get("popularity");
		if (popularityObj != null) {
			popularity = (Long) popularityObj;
		}
		return popularity;
}
  
  /**
   * A reference to the current slice is kept as is. Any other reference is resolved by reading its
   * place and fetching the slice with the CRITICAL strategy. If a place cannot be read, the set
   * built so far is returned and the remaining references are dropped.
   */
  public Set<ISliceReference> getSliceReferences(ISlice currentSlice) {
		Set<ISliceReference> result = new HashSet<ISliceReference>();
		
		Set<ISliceReference> referencedSlices = currentSlice.getReferences();
		for (ISliceReference ref : referencedSlices) {
			
			ISliceReference transformedRef = ref;
			
			// Resolution is needed when either the slice id or the place id differs from the
			// current slice.
			if (!ref.getSliceID().equals(currentSlice.getSliceID()) || !ref.getPlaceID().equals(currentSlice.getPlaceId())) {

				Place place;
				try {
					place = PlaceIO.getDefault().read(ref.getPlaceID(), this,new NullProgressMonitor());
				} catch (OfflineException e) {
					return result;
				} catch (IOException e) {
					return result;
				}
				ISlice slice = place.getSlice(ref.getSliceID(),LorrotorProfile.UpdateStrategy.CRITICAL,false);
				transformedRef =new SliceReference(place.getPlaceID(), slice.getSliceID());		
			}
			
			result.add(transformedRef);
		}
		return result;
	}
  
  

  
  /**
   * Sends HEAD requests to the view URL under the places database until one is read without error.
   * It pings every second, attempts a request at most once per minute, and reports elapsed time to
   * the log between attempts.
   */
  private IStatus indexView(MonsoonDatabase db, String view, long startTime, IIndexLog indexLog) {
		String uri = this.monsoonURI.toString();
		String placesDB = getDatabaseForPlace().getName();
		String placesLocation = uri+"/"+placesDB+"/";
		URL url;
		InputStream stream = null;
		try {

			url = new URL(placesLocation+view);
			HttpURLConnection connection = null;
			long lastTry = 0;
			
			// The loop ends only through a return: success, a failed ping, a connect failure or
			// another IO error while opening the connection.
			while (true) {
			
				if (!ping()) {
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not connect to CouchDB Server");
				}
				
				// lastTry starts at 0, so the first pass requests at once; later passes wait 60
				// seconds between requests while still pinging each second.
				if (System.currentTimeMillis()-lastTry > 60000) {
					lastTry = System.currentTimeMillis();
					
				try {
					connection = (HttpURLConnection) url.openConnection();
					// A connection slower than 1 second, or a read slower than 500 ms, raises
					// IOException, and a read failure leads to another attempt after the minute
					// elapses.
					connection.setConnectTimeout(1000);
					connection.setReadTimeout(500);
					connection.setRequestMethod("HEAD");
					connection.setRequestProperty("Connection", "keep-alive");
					connection.connect();
	
					
				} catch (ConnectException e) {
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not connect to CouchDB Server");
				} catch (IOException e1) {
					e1.printStackTrace();
					return new Status(IStatus.ERROR,
							Activator.PLUGIN_ID, e1.getMessage(), e1);
				}
	
				try {
					connection.getResponseCode();
					stream = connection.getInputStream();
					int r = stream.read();
					while (r >= 0) {
						r = stream.read();
						
					}
					return Status.OK_STATUS;
				} catch (IOException e) {
					// drain the error stream so the view keeps being built
					try {
						InputStream errorStream = connection.getErrorStream();
						if (errorStream != null) {
							for (int read = errorStream.read(); read >= 0; read = errorStream.read()) {
							}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					connection.disconnect();
				}
				}
				
				// Reached only after a failed read or while waiting for the next attempt; it
				// reports milliseconds since indexing began.
				indexLog.updateTime(System.currentTimeMillis() - startTime);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					e1.getMessage(), e1);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				}catch (IOException e) { }
			}
		}
	}
  
	/**
	 * Only one indexing run exists at a time, so a second caller receives the running thread's log
	 * instead of its own. Five views from a LocalContext are built in a fixed order, stopping at
	 * the first non-OK status, and indexThread is cleared in finally even when a view throws.
	 */
	public synchronized IIndexLog indexDB(MonsoonDatabase db, IIndexLog log) {
		if (indexThread != null) {
			return indexThread.getIndexLog();
		}
		final IIndexLog indexLog = log;
		Runnable runnable = new Runnable() {
			public void run() {
				long startTime = System.currentTimeMillis();
				try {
					indexLog.beginTask();
					LocalContext context = new LocalContext();
					IStatus status = indexView(db, context.getFeatureSingleWordQuery(), startTime, indexLog);
					if (!status.isOK()) {
						indexLog.completeTask(status);
						return;
					}
					status = indexView(db, context.getPlacesByOwnerQuery(), startTime, indexLog);
					if (!status.isOK()) {
						indexLog.completeTask(status);
						return;
					}
					status = indexView(db, context.getSliceClusterQuery(), startTime, indexLog);
					if (!status.isOK()) {
						indexLog.completeTask(status);
						return;
					}			
					status = indexView(db, context.getResolveFeaturesQuery(), startTime, indexLog);
					if (!status.isOK()) {
						indexLog.completeTask(status);
						return;
					}
					status = indexView(db, context.getCategoryList(), startTime, indexLog);
					if (!status.isOK()) {
						indexLog.completeTask(status);
						return;
					}
					indexLog.completeTask(Status.OK_STATUS);
				} finally {
					indexThread = null;
				}
			}
		};
		indexThread = new IndexThread(runnable, indexLog);
		indexThread.start();
		return indexLog;
	}
	
	/**
	 * Returns one component per candidate id. Server results favour the current slice over
	 * referenced ones, fragment results override both, and any candidate still unresolved gets a
	 * LightweightComponent placeholder. An empty candidate collection returns an empty set without
	 * querying.
	 */
	public Set<IMonsoonComponent> resolveSliceItems(ISlice currentSlice,
			Collection<String> candidates) {
		
		if (candidates.isEmpty())
			return new HashSet<IMonsoonComponent>();
		
		Set<IMonsoonComponent> result = new HashSet<IMonsoonComponent>();

		Database db =getDatabase(getDatabaseForPlace());
		
		// Every reference is crossed with every candidate, so 2 references and 3 candidates post 6
		// keys in the request body.
		List<String> keyValues = new ArrayList<String>();
		Set<ISliceReference> referencedSlices = getSliceReferences(currentSlice);
		for (ISliceReference ref : referencedSlices) {
			for (String id : candidates) {
				keyValues.add(buildKey(ref.getPlaceID(), ref.getSliceID(), id));
			}
		}
	
		 Map<String, Object> keysMap = new HashMap<String, Object>();
		 keysMap.put("keys", keyValues);

		ViewResult<Map> viewResult = db.query(context.getResolveFeaturesQuery(),Map.class, null, jsonParser,keysMap);
		
		List<ValueRow<Map>> rows = viewResult.getRows();
		for (ValueRow<Map> row : rows) { 
			 Map<String, Object> data = row.getValue();
			 String key = row.getKey().toString();
			 
			 String id = (String) data.get("id");
			 String name = (String) data.get("name");
			 PlaceID place = new PlaceID((String) data.get("place"));
			 SliceID slice = new SliceID((String) data.get("slice"));
			 long popularity = extractPopularity(data);
			 org.osgi.framework.Version version = org.osgi.framework.Version.parseVersion((String) data.get("version"));
			 Collection<Map<String, String>> references = (Collection<Map<String, String>>) data.get("references");
			 Collection<ISite> sites = getSites(references);
			 MonsoonComponent sliceComponent = new MonsoonComponent(id, version,name, place,slice, popularity, sites);
			 // A duplicate replaces the earlier entry only when its row key belongs to the current
			 // slice. For example, the key "p1:s1,c" with current slice p1/s1 wins, and other
			 // duplicates keep the first entry seen.
			 if (result.contains(sliceComponent)) {
				 if (key.equals(currentSlice.getPlaceId().getID()+":"+currentSlice.getSliceID().getID()+","+sliceComponent.getId())) {
					 result.remove(sliceComponent);	 
					 result.add(sliceComponent);
				 }
			 } else {
				 result.add(sliceComponent);
			 }
		}
		
		
		
		// Results resolved for the fragment override everything found so far, using the same
		// remove-then-add. The fragment's placeholders are left out; the loop below adds those still
		// missing.
		if (currentSlice.getSliceFramgent() != null) {
			// Recursive, so a fragment that has its own fragment is resolved the same way before
			// the results are merged here.
			Set<IMonsoonComponent> resolvedItems = resolveSliceItems(currentSlice.getSliceFramgent(), candidates);
			for (IMonsoonComponent item : resolvedItems) {
				if (item instanceof LightweightComponent) {
					continue;
				}
				if (result.contains(item)) {
					result.remove(item);
					result.add(item);
				} else {
					result.add(item);
				}
			}
		}
		
		// A linear scan by id over the result; its cost grows with the number of candidates times
		// the result size.
		for (String candidate : candidates) {
			boolean candidatePresent = false;
			for (IMonsoonComponent component : result) {
				if(component.getId().equals(candidate)) {
					candidatePresent = true;
					break;
				}
			}
			
			if (!candidatePresent) {
				LightweightComponent lightweightComponent = new LightweightComponent(candidate);
				result.add(lightweightComponent);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Null or empty references give an empty list; otherwise each map becomes a site through
	 * SiteFactory, in order.
	 */
	static Collection<ISite> getSites(Collection<Map<String, String>> references) {
		Collection<ISite> result = new ArrayList<ISite>();
		if (references != null && references.size() > 0) {
			for (Map<String, String> map : references) {
				ISite site = SiteFactory.createSite(map);
				result.add(site);
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Produces "placeID:sliceID,id", the form posted to the resolve view and compared against row
	 * keys in resolveSliceItems.
	 */
	private String buildKey(PlaceID placeID, SliceID sliceId, String id) {
		return placeID.getID()+":"+sliceId.getID()+","+id;
	}
	
	private String getServerHost() {
		return getMonsoonURI().getHost();
	}

	/**
	 * A URI without an explicit port gives 80 whatever its scheme.
	 */
	private int getServerPort() {
		int port = getMonsoonURI().getPort();
		if (port == -1)
			port = 80;
		return port;
	}

	private UsernamePasswordCredentials createApacheCredentials(ILorrotorCredentials creds) {
		return new UsernamePasswordCredentials(creds.getUserName(), creds.getPassword());
	}

	/**
	 * ProxyWorkaround runs before every Database is built. Each call returns a new Database bound
	 * to this server and to the shared static writer and parser.
	 */
	public Database getDatabase(MonsoonDatabase database) {
		ProxyWorkaround.replaceEclipseImplementation();
		Database db = new Database(server, database.getName());
		db.setJsonGenerator(json);
		db.setJsonParser(jsonParser);
		return db;		
	}
	


	/* uses the configured alternate database name for places,
	 * if there is one, instead of the standard places database.
	 */
	public MonsoonDatabase getDatabaseForPlace() {
		// An alternate places database name from the Activator overrides PLACES. A null or empty
		// name selects the standard descriptor, and otherwise one descriptor per name is created
		// once and reused.
		String placesDB = Activator.getDefault().getPlacesDB();
		if (placesDB == null || placesDB.length()==0)
			return StandardDB.PLACES.getMonsoonDatabase();
		
		synchronized (extraDBs) {
			if (!extraDBs.containsKey(placesDB)) {
				extraDBs.put(placesDB, new MonsoonDatabase(placesDB, server, json, jsonParser));
			}
			return extraDBs.get(placesDB);
		}
	}
	
	public Collection<Map<String, String>> getFeaturesInLorrotorSlice(SliceID slice) {
		// A HashSet, so rows with equal maps collapse into one entry.
		Collection<Map<String, String>> result = new HashSet<Map<String, String>>();
		Options options = new Options();
		
		options.key(slice.getID());
		ViewResult<Map> resultset = getDatabase(getDatabaseForPlace()).query(context.getFeaturesInLorrotorSliceQuery(), Map.class, options, jsonParser, null);

		for (ValueRow<Map> each : resultset.getRows()) {
			Map<String, String> row = each.getValue();
			result.add(row);
		}
		return result;
	}
	
	/**
	 * Returns the first row's value as a URI. With no row it throws IllegalArgumentException, and
	 * placeId is used only in that message.
	 */
	public URI getSliceClusterUriTemplate(PlaceID placeId, SliceID slice) throws URISyntaxException {
		Options options = new Options();
		options.key(slice.getID());
		ViewResult<String> resultset = getDatabase(getDatabaseForPlace()).query(context.getSliceClusterQuery(), String.class, options, jsonParser, null);
		for (ValueRow<String> each : resultset.getRows()) {
			String uri = each.getValue();
			return new URI(uri);
		}
		
		throw new IllegalArgumentException("Slice not available: '"+slice+"' in place '"+placeId.getID());
	}
	

	public URI getHelpURI(String id) throws OfflineException {
		URI template = getConfiguration().getHelpTemplateURI();
		return URI.create(template.toString().replace("*id*", id));
	}	
	
	
/**
 * Same substitution for the "*token*" placeholder; OfflineException comes from getConfiguration.
 */
public URI getAccountRecoverConfirmationURI(String token) throws OfflineException {
		URI template = getConfiguration().getAccountRecoveryConfirmationURI();
		  return URI.create(template.toString().replace("*token*", token));
	}
	
/**
 * A null id or "userdata" gives the shared public team database; any other id gets a new
 * MonsoonTeamDB on each call.
 */
public  IMonsoonTeamDB getTeamDB(String teamID) {
	
		if (teamID == null || teamID.equals(PUBLIC_PROFILE_DB)) {
			//This is the default DB
			return publicMonsoonTeamDB ;
		} else {
			Database db = getTeamDatabase(teamID);
			return  new MonsoonTeamDB(this, db, teamID);
		}
	}

	public IMonsoonContext getContext() {
		return context;
	}

protected JSONParser getJSONParser() {
	return jsonParser;
}

public JSON getJSONWriter() {
	return json;
}

public ITeam getTeam(String teamID) {
	 Database db = getDatabase(StandardDB.TEAMS.getMonsoonDatabase());
	 Options options = new Options();
	 options.includeDocs(true);
	 options.key(teamID);
	 // Row values are deserialized as Team, and the first row's value is returned.
	 ViewResult<? extends ITeam> queryResult = db.query(context.getTeamByTeamID(), Team.class, options, jsonParser, null);
	 if (queryResult.getRows().isEmpty() == false) 
		 return queryResult.getRows().iterator().next().getValue();
 
	 return null;
	
}


/**
 * Asks the session endpoint and returns true only if userCtx.roles contains "_admin"; a non-OK
 * response or any missing entry gives false.
 */
public boolean isAdmin() {
	Response response =  server.get("/"+context.getSessionURI());
	if (response.isOk()) {
		Map<String, Object> responseContent = response.getContentAsMap();
		if (responseContent != null && responseContent.containsKey("userCtx")) {
			Map<String, Object> userCtx = (Map<String, Object>) responseContent.get("userCtx");
			if (userCtx != null && userCtx.containsKey("roles")) {
				Collection<String> roles = (Collection<String>) userCtx.get("roles");
				if (roles != null) {
					for (String role : roles) {
						if (role.equals("_admin")) {
							return true;
						}
					}
				}
			}
		}
	}
	return false;
}

/**
 * The session is stored in the context first so the following request carries it. A non-empty
 * session user name then becomes proxyUser, and otherwise lookups fall back to loginStatus.
 */
public void setSession(String session) {
	proxyUser = null;
	context.setAuthSession(session);
	Response response =  server.get("/"+context.getSessionURI());
	if (response.isOk()) {
		Map<String, Object> responseContent = response.getContentAsMap();
		if (responseContent != null && responseContent.containsKey("userCtx")) {
			Map<String, Object> userCtx = (Map<String, Object>) responseContent.get("userCtx");
			if (userCtx != null && userCtx.containsKey("name")) {
				String name = (String) userCtx.get("name");
				if (name != null && name.length() > 0) {
					proxyUser = name;
				}
			}
		}
	}

}


/**
 * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
 * last key, and a repeated key keeps its later value. The map is written with svenson's default
 * JSON, not the configured writer.
 */
public Response post(String uri, String... arguments) {

	HashMap<String,String> map = new HashMap<String,String>();
	for (int i = 0; i < arguments.length; i+=2) {
		String key = arguments[i];
		String value = arguments[i+1];
		map.put(key,value);
	}
	
	return server.post(getMonsoonURI() + "/" + uri, JSON.defaultJSON().forValue(map));
}
/**
 * An unknown team id makes getTeam return null, so this call then throws NullPointerException.
 */
public Collection<String> getTeamMembers(String teamID) {

	ITeam team = getTeam(teamID);
    return team.getMembers();

}

/**
 * The server database is named exactly teamID. If the server reports it was not created, the
 * result is null.
 */
public IMonsoonTeamDB createTeamDB(String teamID, String owner) {

		boolean created = server.createDatabase(teamID);
		if (created) {
			return getTeamDB(teamID);
		} 
		return null;
	}

/**
 * Deletes the server database named exactly teamID.
 */
public void removeTemDB(String teamID) {
	    server.deleteDatabase(teamID);
}	

/**
 * Order matters: the target's update sequence and the source's current revisions are captured
 * before replication. Afterwards only changes since that sequence are checked for conflicts, and
 * the source's revision of each conflicted document is kept while the rest are deleted.
 */
public void pushDocuments(String source, String target) throws MonsoonException {
    
	Database sourceDB = getDatabase(new MonsoonDatabase(source, server, json, jsonParser));
	Database targetDB = getDatabase(new MonsoonDatabase(target, server, json, jsonParser));
	
	assertDBExists(sourceDB, source);
	assertDBExists(targetDB, target);
	
	int lastSequence = getLastChangeSequence(targetDB);
	Map<String, String> revisionMap = getRevisionMap(sourceDB); 

	replicate(source, target);

	Map<String, List<String>> conflicts = getConflicts(targetDB, lastSequence);
	
	deleteConflicts(targetDB, revisionMap, conflicts);
	

}

private void assertDBExists(Database sourceDB, String dbName) throws MonsoonException {
	
	DatabaseStatus status;
	try {
		status = sourceDB.getStatus();
	} catch (DataAccessException e) {
		throw new MonsoonException("Cannot accessDB: "+dbName, e);
	}
	// A status carrying an "error" property is treated as an inaccessible database even though the
	// request itself succeeded.
	if (status.getProperty("error") != null)
		throw new MonsoonException("Cannot accessDB: "+dbName);
	
}

/**
 * Acts only on ids that exist in the source and whose conflict list holds the source revision. For
 * example, conflicts [2-a, 2-b] plus current 2-c, with source revision 2-b, deletes 2-a and 2-c.
 */
private void deleteConflicts(Database targetDB, Map<String, String> revisionMap,
		Map<String, List<String>> conflicts) {
	
	for	(Map.Entry<String, List<String>> item : conflicts.entrySet()) {
		
		String  id = item.getKey();
		List<String> revisionList = item.getValue();
		
		if (revisionMap.containsKey(id)) {
			String correctRevision = revisionMap.get(id);
			
			if (revisionList.contains(correctRevision)) {
				revisionList.remove(correctRevision);
			    deleteRevisions (targetDB, id, revisionList);
			}
		}
	}

}

private void deleteRevisions (Database targetDB, String id, List<String> revisionList) {

	for (String revision : revisionList) {
		targetDB.delete(id, revision);
	}
	
}

/**
 * Reads _changes since the given sequence with documents and their conflicts. For each document
 * that has _conflicts, its current _rev is appended to the parsed list, so every competing
 * revision is listed together.
 */
private Map<String,List<String>> getConflicts(Database db, int since) {

	Map<String, List<String>> results = new HashMap<String, List<String>>();
	Options options = new Options();
	
	options.includeDocs(true);
	options.put("conflicts", true);
	options.put("since",since);
	
	ViewResult<Map> queryResult = db.query("_changes", Map.class, options, jsonParser, null);
	List<Map> rows = (List<Map>) queryResult.getProperty("results");
	for (Map row : rows) {
		Map doc = (Map) row.get("doc");
		if (doc.containsKey("_conflicts")) {
			List<String> conflicts = (List<String>) doc.get("_conflicts");
			conflicts.add((String) doc.get("_rev"));
			results.put((String) doc.get("_id"), conflicts );
		}
	}

	return results;
}

public Collection<String> getAllDocIDs(MonsoonDatabase database) {
	
		Database db = getDatabase(database);
		ArrayList<String> result = new ArrayList<String>();
	
		Options options = new Options();
	 
	
		// No include-docs option is set, so only row ids are collected.
		ViewResult<Object> queryResult = db.query("_all_docs", Object.class, options, jsonParser, null);
		List<ValueRow<Object>> rows = queryResult.getRows();
	 
		for (ValueRow<Object> row : rows) { result.add(row.getId());}	 
		return result;
	}


public <T> Collection<T> getAllDocs(MonsoonDatabase database, Class<T> valueClass) {
	
	Database db = getDatabase(database);
	ArrayList<T> result = new ArrayList<T>();

	Options options = new Options();
   options.includeDocs(true);
	// Every document in the database is deserialized into valueClass, so documents of another
	// shape must still parse as that class.
	ViewAndDocumentsResult<Object, T> queryResult = db.query("_all_docs", Object.class, valueClass, options, jsonParser, null);
	List<ValueAndDocumentRow<Object,T>> rows = queryResult.getRows();
	for (ValueAndDocumentRow<Object,T> row : rows)  result.add(row.getDocument());
	return result;
  
}	 

/**
 * Each _all_docs row value holds a "rev" entry, giving a map from document id to current revision.
 */
private	Map<String,String> getRevisionMap(Database db) {

	Map<String, String> results = new HashMap<String, String>();

	ViewResult<Map> queryResult = db.query("_all_docs", Map.class, new Options(), jsonParser, null);
	List<ValueRow<Map>> rows = queryResult.getRows();
	for (ValueRow<Map> row : rows) {
	    results.put(row.getId(), (String) row.getValue().get("rev"));
	}
	
	return results;
	
}

private int getLastChangeSequence(Database db) {

	return db.getStatus().getUpdateSequence();
	
}

/**
 * The false argument requests a one-shot replication. A non-OK result is printed and then thrown
 * as MonsoonException.
 */
public void replicate(String src, String target) throws MonsoonException {

		 ReplicationInfo replicate = server.replicate(src, target, false);
		 if (!replicate.isOk()) {
			 System.out.println(replicate);
			 throw new MonsoonException("Replication failed: "+replicate);
		 }
	}

/**
 * Static, but reads the USERDATA descriptor that only the URI constructor sets.
 */
public static boolean isPublicTeamDB(String teamID) {
	return teamID.equals(StandardDB.USERDATA.getMonsoonDatabase().getName());
}

/**
 * Delegates to the context's HTTP client; isExpired below reads the same client.
 */
public void releaseConnections() {
	context.getHttpClient().resetHTTPClient();
}

public boolean isExpired() {
	return context.getHttpClient().isExpired();
}

}
