/*
 * JUnit tests for FastTrack against a server started by shell scripts. The server is seeded with a
 * client config and a place listing seven slices. Each test sets system properties for the pool
 * and server, writes a profile file and an installed instance with its cache, and loads them
 * through loadProfile then loadCache. The tests then check ping, profile and slice change
 * detection, and the command line and environment that startLocalInstance gives the executable.
 * The rules for finding a workspace folder are also checked.
 */
package com.lorrotor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J1: the fast-track start as a launcher calls it, against the Monsoon server stand-in on
 * MONSOON_PORT+3 (default 5988), then the rules it rests on.
 */
public class FastTrackTest {

	/**
	 * MONSOON_PORT defaults to 5985, so the server listens on 5988; run passes this same port to
	 * the scripts.
	 */
	static final int PORT = Integer.parseInt(System.getenv().getOrDefault("MONSOON_PORT", "5985")) + 3;
	static final String SERVER = "http://127.0.0.1:" + PORT;
	/**
	 * Nothing listens on port 1, so a ping to this address never succeeds.
	 */
	static final String DEAD = "http://127.0.0.1:1";
	static final String AREA = "lorrotor.bundle.pool.data.area";
	static final String MONSOON = "LORROTOR_MONSOON_SERVER";
	static final String HOME = System.getProperty("user.home");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Any server left from an earlier run is stopped before starting, and the hook stops it again
	 * when the JVM exits. Place "main" gets stable slices 3.4.1, 3.4.2, 3.4.1.v2, 3.5.0 and 4.0.0
	 * and unstable ones 3.4.3 and 4.1.0, which the strategy cases pick from.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		run("stop.sh");
		assertEquals(0, run("start.sh"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop.sh")));
		put("/etc/client.config", "{}");
		put("/places/place.conf-main", "{\"slices\":[" + slice("3.4.1", "STABLE") + "," + slice("3.4.2", "STABLE") + ","
				+ slice("3.4.3", "UNSTABLE") + "," + slice("3.4.1.v2", "STABLE") + "," + slice("3.5.0", "STABLE") + ","
				+ slice("4.0.0", "STABLE") + "," + slice("4.1.0", "UNSTABLE") + "]}");
	}

	/**
	 * These properties are JVM-wide, so each test resets them; otherwise the next test would see
	 * this test's pool, server and home.
	 */
	@After
	public void clearProperties() {
		System.clearProperty(MONSOON);
		System.clearProperty(AREA);
		System.setProperty("user.home", HOME);
	}

	@Test
	public void localProfileStartsWhenUnchangedAndShowsChanges() throws Exception {
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty(AREA, "@user.home/pool");
		System.setProperty(MONSOON, SERVER + "/");
		File pool = new File(tmp.getRoot(), "pool");
		File ws = tmp.newFolder("ws");
		File file = new File(ws, "ide.lorrotor");
		String text = profile("p1", "SERVICE", false, "My IDE");
		Files.writeString(file.toPath(), text);
		// The cache holds the MD5 of the exact file text and slice 3.4.2, the newest stable
		// SERVICE step above 3.4.1. The test therefore expects neither the profile nor the slice
		// to count as changed.
		File install = instance(pool, "p1", "3.4.2", MD5Util.md5encrypt(text), null);

		FastTrack track = load(file);
		assertTrue(track.ping());
		assertFalse(track.hasProfileChanged());
		assertFalse(track.hasSliceChanged());
		// The launcher passes no arguments, so -data is expected to be the folder that holds the
		// profile file.
		track.startLocalInstance(file.getPath(), "linux", "gtk", "x86_64", new String[0]);

		List<String> args = awaitLines(new File(install, "args"));
		assertEquals(new File(install, "eclipse").getPath(), args.get(0));
		assertValue(args, "-data", ws.getPath());
		assertValue(args, "-install", install.getPath());
		assertValue(args, "-configuration", new File(install, "configuration").getPath());
		// The splash path is the pool's plugins folder plus the cached splashVersion 4.2.0.
		String splash = new File(pool, "plugins/org.eclipse.platform_4.2.0").getPath();
		assertValue(args, "-showsplash", splash);
		assertValue(args, "-showlocation", "My IDE");
		int vmargs = args.indexOf("-vmargs");
		// Program arguments from the launching configuration, here -clean, must come before
		// -vmargs; VM arguments and system properties must come after it.
		assertTrue(args.indexOf("-clean") > 0 && args.indexOf("-clean") < vmargs);
		assertTrue(args.indexOf("-Dosgi.splashPath=file://" + splash) > vmargs);
		assertTrue(args.indexOf("-Dyoxos.profiles=p1") > vmargs);
		assertTrue(args.indexOf("-Dfoo=bar") > vmargs);
		List<String> env = Files.readAllLines(new File(install, "env").toPath());
		// Each line of the launching env text is expected to become a variable of the started
		// process.
		assertTrue(env.toString(), env.contains("LORROTOR_FT=on") && env.contains("HOME=/lorrotor/home"));
		assertFalse(args.toString(), args.stream().anyMatch(arg -> arg.endsWith("=null")));
		assertTrue(env.contains("GDK_NATIVE_WINDOWS=1"));

		// A different name changes the file text and so its MD5, which no longer matches the
		// cached hash.
		Files.writeString(file.toPath(), profile("p1", "SERVICE", false, "My other IDE"));
		assertTrue(load(file).hasProfileChanged());
	}

	@Test
	public void sharedProfilesFromUserdataAndTeamUseTheFilesServer() throws Exception {
		System.setProperty(MONSOON, DEAD);
		assertFalse(new FastTrack().ping());
		File pool = tmp.newFolder("shared");
		System.setProperty(AREA, "@user.dir/" + new File(System.getProperty("user.dir")).toPath().relativize(pool.toPath()));
		String rev = put("/userdata/p2", profile(null, "STICKY", false, "Shared IDE"));
		// This PUT creates the team1 database that the p3 document goes into.
		put("/team1", "");
		put("/team1/p3", profile(null, "STICKY", false, "Team IDE"));
		// p2's cache holds the revision the server gave the document and no content hash, so p2
		// counts as unchanged.
		instance(pool, "p2", "3.4.1", null, rev);
		// p3's cached revision "1-0" is expected to differ from the server's, so p3 counts as
		// changed.
		instance(pool, "p3", "3.4.1", null, "1-0");
		// This shared file names the running server as MONSOON_URI while the property still names
		// port 1, and ping is then expected to succeed.
		File user = shared("{\n\t\"MONSOON_URI\": \"" + SERVER + "\",\n\t\"profileId\": \"p2\"\n}");
		File team = shared("{\"profileId\": \"team1/p3\"}");

		FastTrack track = load(user);
		assertTrue(track.ping());
		assertFalse(track.hasProfileChanged());
		assertFalse(track.hasSliceChanged());
		// A -data given by the launcher is expected to win over any workspace derived from the
		// profile's location.
		track.startLocalInstance(user.getPath(), "linux", "win32", "x86_64", new String[] {"-data", "/ws/given"});
		List<String> args = awaitLines(new File(pool, "instances/p2/args"));
		assertValue(args, "-data", "/ws/given");
		assertValue(args, "-showlocation", "Shared IDE");

		assertTrue(load(team).hasProfileChanged());
	}

	@Test
	public void missingSharedProfileIsNotFoundAndMissingPlaceHasNoSlices() throws Exception {
		System.setProperty(MONSOON, SERVER);
		try {
			// An unknown profileId gets a 404 from the server, which load is expected to raise as
			// FileNotFoundException.
			load(shared("{\"profileId\": \"nobody-there\"}"));
			fail();
		} catch (FileNotFoundException e) {
			// the profile's 404
		}
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty(AREA, "@user.home/nowhere");
		instance(new File(tmp.getRoot(), "nowhere"), "s", "4.0.0", null, null);
		// Place "nowhere" has no document on the server, so with 4.0.0 cached the slice is
		// expected to count as changed.
		assertTrue(load(shared(profile("s", "ALL", false, "S").replace("\"main\"", "\"nowhere\""))).hasSliceChanged());
	}

	@Test
	public void newestSliceFollowsTheUpdateStrategy() throws Exception {
		// Each row gives the strategy, followExperimental, and the cached slice, which must be the
		// newest the strategy allows from base 3.4.1. For example, CRITICAL only reaches 3.4.1.v2,
		// while MAJOR reaches 4.0.0, or unstable 4.1.0 when experimental slices are followed.
		String[][] cases = {{"ALL", "false", "4.0.0"}, {"ALL", "true", "4.1.0"}, {"STICKY", "true", "3.4.1"},
				{"CRITICAL", "false", "3.4.1.v2"}, {"SERVICE", "false", "3.4.2"}, {"SERVICE", "true", "3.4.3"},
				{"MINOR", "false", "3.5.0"}, {"MAJOR", "false", "4.0.0"}, {"MAJOR", "true", "4.1.0"}};
		for (String[] c : cases) {
			assertFalse(c[0] + " " + c[1], strategyTrack(c[0], c[1], c[2], null, "").hasSliceChanged());
		}
		// With 3.4.1 cached, SERVICE has the newer 3.4.2 to offer, so this case counts as changed.
		assertTrue(strategyTrack("SERVICE", "false", "3.4.1", null, "").hasSliceChanged());
	}

	@Test
	public void contentHashWinsOverRevisionAndNoCacheKeyMeansChanged() throws Exception {
		String hash = MD5Util.md5encrypt(profile("s", "ALL", false, "S"));
		// A matching content hash is expected to decide the result even when a revision is cached;
		// with neither key cached, the profile counts as changed.
		assertFalse(strategyTrack("ALL", "false", "4.0.0", hash, "1-0").hasProfileChanged());
		assertTrue(strategyTrack("ALL", "false", "4.0.0", null, null).hasProfileChanged());
	}

	@Test
	public void workspaceIsAFolderWithMetadataOrOnlyDotEntriesButNeverTheDesktop() throws Exception {
		// Folder "a" holds .metadata next to an ordinary file and is still a workspace; the
		// profile file itself need not exist.
		File metadata = tmp.newFolder("a", ".metadata");
		Files.writeString(new File(metadata.getParentFile(), "notes.txt").toPath(), "");
		assertEquals(metadata.getParentFile(), WorkspaceUtil.getPotentialWorkspace(new File(metadata.getParentFile(), "p")));
		// Folder "b" holds only .settings and the profile file, so it counts as a workspace until
		// notes.txt is added.
		File dots = tmp.newFolder("b", ".settings").getParentFile();
		File profile = new File(dots, "p");
		Files.writeString(profile.toPath(), "");
		assertEquals(dots, WorkspaceUtil.getPotentialWorkspace(profile));
		Files.writeString(new File(dots, "notes.txt").toPath(), "");
		assertNull(WorkspaceUtil.getPotentialWorkspace(profile));
		assertNull(WorkspaceUtil.getPotentialWorkspace(new File(tmp.newFolder("Desktop"), "p")));
		assertNull(WorkspaceUtil.getPotentialWorkspace(new File(tmp.getRoot(), "missing/p")));
	}

	/**
	 * Every call rewrites the same profile file and the same "strategies" instance, so all cases
	 * can run one after another in a single test.
	 */
	private FastTrack strategyTrack(String strategy, String experimental, String previousSlice, String hash, String rev)
			throws Exception {
		System.setProperty(MONSOON, SERVER);
		File pool = new File(tmp.getRoot(), "strategies");
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty(AREA, pool.getPath());
		File file = new File(tmp.getRoot(), "s.lorrotor");
		Files.writeString(file.toPath(), profile("s", strategy, Boolean.parseBoolean(experimental), "S"));
		instance(pool, "s", previousSlice, hash, rev);
		return load(file);
	}

	/**
	 * loadProfile runs before loadCache, the order every test here uses before asking about
	 * changes.
	 */
	private static FastTrack load(File profileFile) throws Exception {
		FastTrack track = new FastTrack();
		track.loadProfile(profileFile.getPath());
		track.loadCache();
		return track;
	}

	/** A profile as LocalProfile writes it (with an id), or the document of a shared one. */
	private static String profile(String id, String strategy, boolean experimental, String name) throws Exception {
		LaunchingData launching = new LaunchingData();
		launching.setProgramArgs("-clean");
		launching.setVMArgs("-Dfoo=bar");
		launching.setEnvArgs("LORROTOR_FT=on\nHOME=/lorrotor/home");
		JSONObject doc = new JSONObject().put("sliceID", "3.4.1").put("updateStrategy", strategy).put("placeID", "main")
				.put("name", name).put("followExperimental", experimental).put("components", List.of("org.a", "org.b"))
				.put("configurations", List.of(new JSONObject().put("id", "launching").put("configuration", launching.asString())));
		// With an id, the document is wrapped as {"profile": {..., "_id": id}}, the form of a
		// local profile file; without an id, the bare document is what the server stores.
		return id == null ? doc.toString() : new JSONObject().put("profile", doc.put("_id", id)).toString();
	}

	private File shared(String text) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** The installed instance: a stand-in executable that records its arguments and environment, and its cache. */
	private static File instance(File pool, String id, String previousSlice, String hash, String rev) throws Exception {
		File install = new File(pool, "instances/" + id);
		install.mkdirs();
		File eclipse = new File(install, "eclipse");
		// The script records env first, then writes the arguments to args.tmp and renames that
		// file. awaitLines therefore never reads a half-written args file, and env is complete
		// once args exists.
		Files.writeString(eclipse.toPath(), "#!/bin/sh\nd=\"${0%/*}\"\nenv > \"$d/env\"\n"
				+ "for a in \"$0\" \"$@\"; do printf '%s\\n' \"$a\"; done > \"$d/args.tmp\"\nmv \"$d/args.tmp\" \"$d/args\"\n");
		eclipse.setExecutable(true);
		// The cache always gets previousSlice and splashVersion; content_hash and _rev are set
		// only when given.
		Properties cache = new Properties();
		cache.setProperty("previousSlice", previousSlice);
		cache.setProperty("splashVersion", "4.2.0");
		if (hash != null)
			cache.setProperty("content_hash", hash);
		if (rev != null)
			cache.setProperty("_rev", rev);
		try (OutputStream out = new FileOutputStream(new File(install, "cache.xml"))) {
			cache.storeToXML(out, null);
		}
		return install;
	}

	private static List<String> awaitLines(File file) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 seconds, then reads anyway and fails if the file
		// never appeared.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		return Files.readAllLines(file.toPath());
	}

	private static void assertValue(List<String> args, String key, String value) {
		// A missing key gives index -1, so args.get(0), the executable path, is compared instead
		// and the assertion fails with the key as its message.
		assertEquals(key, value, args.get(args.indexOf(key) + 1));
	}

	private static String slice(String id, String stage) {
		return "{\"id\":\"" + id + "\",\"stage\":\"" + stage + "\",\"place\":\"main\"}";
	}

	/** PUTs a document or database; returns the new revision. */
	private static String put(String path, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SERVER + path))
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		// The server answers 201 for a created document or database. optString gives "" when there
		// is no "rev" in the reply.
		assertEquals(response.body(), 201, response.statusCode());
		return new JSONObject(response.body()).optString("rev");
	}

	private static int run(String script) {
		try {
			// The scripts are in stubs/monsoon-server beside this module, found from Maven's
			// basedir property or else from the working folder.
			File dir = new File(System.getProperty("basedir", "."), "../stubs/monsoon-server");
			ProcessBuilder builder = new ProcessBuilder("bash", new File(dir, script).getPath()).inheritIO();
			builder.environment().put("MONSOON_PORT", String.valueOf(PORT));
			// Returns the script's exit code, or -1 when it could not be run.
			return builder.start().waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
