/*
 * Checks bundle logging and settings, the choice of configuration document, and login against a
 * Monsoon server that Fixture starts. Most tests use Fixture's shared server. One test starts its
 * own server on PORT + 1 so that it begins with no configuration, and stops it in finally. System
 * properties set by a test are cleared in finally so later tests see the defaults. storeUser is
 * also used by DocumentsTest to create users.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrotor.model.LorrotorClientConfiguration;
import com.lorrotor.model.LorrotorConfiguration;
import com.lorrotor.model.User;
import com.lorrotor.model.persistence.Monsoon.StandardDB;
import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.monsoon.ApacheContext;
import com.lorrotor.model.persistence.monsoon.LocalContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.Header;
import org.jcouchdb.db.Response;
import org.junit.Test;

/**
 * The bundle start, the connection with its configuration, and the login, against the stand-in.
 */
public class ConnectionTest {

	@Test
	public void bundleStartReadsThePlacesDatabaseAndThePingTimeout() throws Exception {
		Fixture.host();
		PrintStream out = System.out;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Standard output is redirected so the log line can be captured. It is restored in finally
		// even if log throws.
		System.setOut(new PrintStream(logged, true));
		try {
			Activator.log("logged by the bundle", new Exception());
		} finally {
			System.setOut(out);
		}
		assertTrue(logged.toString().contains("logged by the bundle"));

		Monsoon monsoon = new Monsoon(Fixture.server(), null, new ApacheContext());
		// With no system property set, the place database is named "places".
		assertEquals("places", monsoon.getDatabaseForPlace().getName());
		// The same Monsoon instance reports the new name afterwards, which shows that the property
		// is read on each call rather than once at construction.
		System.setProperty(Activator.LORROTOR_PLACES_DB, "lorrotor");
		System.setProperty(Activator.PING_TIMEOUT, "300");
		// The socket is bound to a free loopback port and never accepts from Java. The OS may
		// still queue the connection (backlog 10), but no reply ever comes, so ping can only end
		// through the 300 ms timeout. The 5000 ms bound checks that the timeout took effect.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			assertEquals("lorrotor", monsoon.getDatabaseForPlace().getName());
			long start = System.currentTimeMillis();
			assertFalse(new Monsoon(URI.create("http://127.0.0.1:" + silent.getLocalPort()), null, new ApacheContext()).ping());
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			System.clearProperty(Activator.LORROTOR_PLACES_DB);
			System.clearProperty(Activator.PING_TIMEOUT);
		}
	}

	@Test
	public void configurationComesFromClientConfigElseLorrotorConfig() throws Exception {
		// Without LOCAL_MONSOON the context is an ApacheContext; setting the property to "true"
		// switches it to a LocalContext.
		assertTrue(Monsoon.getMonsoonContext() instanceof ApacheContext);
		System.setProperty("LOCAL_MONSOON", "true");
		try {
			assertTrue(Monsoon.getMonsoonContext() instanceof LocalContext);
		} finally {
			System.clearProperty("LOCAL_MONSOON");
		}

		// This is a separate server so that its etc database starts with no configuration
		// document.
		int port = Fixture.PORT + 1;
		URI server = Fixture.startServer(port);
		try {
			Monsoon empty = new Monsoon(server, null, new ApacheContext());
			// With no configuration document, ping fails and getConfiguration throws
			// OfflineException.
			assertFalse(empty.ping());
			expectOffline(empty);

			LorrotorConfiguration plain = new LorrotorConfiguration();
			plain.setId("lorrotor.config");
			plain.setHelpTemplateURI(URI.create("http://help.example.org/*id*"));
			// Document writes go through even on the instance whose ping failed.
			empty.createDocument(plain, StandardDB.ETC.getMonsoonDatabase());
			// A fresh Monsoon is used so that the failed ping of the first instance is not reused.
			Monsoon apache = new Monsoon(server, null, new ApacheContext());
			assertTrue(apache.ping());
			assertTrue(apache.getConfiguration() instanceof LorrotorConfiguration);
			assertEquals(URI.create("http://help.example.org/start"), apache.getHelpURI("start"));

			LorrotorClientConfiguration client = new LorrotorClientConfiguration();
			client.setId("client.config");
			client.setMonsoonHost("monsoon.example.org");
			client.setHelpTemplateURI(URI.create("http://*MonsoonHost*/help/*id*"));
			client.setAccountRecoveryConfirmationURI(URI.create("http://*MonsoonHost*/recover/*token*"));
			apache.createDocument(client, StandardDB.ETC.getMonsoonDatabase());
			// Once client.config exists, the LocalContext client reads it. There "*MonsoonHost*"
			// becomes the configured host, "*id*" becomes the help id and "*token*" becomes the
			// token.
			Monsoon local = new Monsoon(server, null, new LocalContext());
			assertTrue(local.getConfiguration() instanceof LorrotorClientConfiguration);
			assertEquals(URI.create("http://monsoon.example.org/help/start"), local.getHelpURI("start"));
			assertEquals(URI.create("http://monsoon.example.org/recover/t0k"), local.getAccountRecoverConfirmationURI("t0k"));

			Fixture.stopServer(port);
			// the last ping is kept for 30 seconds
			assertTrue(local.ping());
			// A new instance has no earlier ping to fall back on, so with the server stopped its
			// getConfiguration throws OfflineException.
			expectOffline(new Monsoon(server, null, new LocalContext()));
		} finally {
			// The server is stopped again in finally for the case where an assertion failed before
			// the first stop. A failing stop script only prints its exception.
			Fixture.stopServer(port);
		}
	}

	private static void expectOffline(Monsoon monsoon) {
		try {
			monsoon.getConfiguration();
			fail();
		} catch (OfflineException expected) {
		}
	}

	/**
	 * Stores the user under "org.couchdb.user:" plus the name, with a fixed salt and the SHA-1 hex
	 * of the password followed by that salt. With no roles given, the user has an empty role list.
	 */
	static User storeUser(Monsoon monsoon, String name, String password, String... roles) throws Exception {
		User user = new User();
		user.setId("org.couchdb.user:" + name);
		user.setSalt("s4lt");
		user.setPasswordSHA(sha1(password + "s4lt"));
		user.setRoles(List.of(roles));
		monsoon.createDocument(user, StandardDB.USERS.getMonsoonDatabase());
		return user;
	}

	private static String sha1(String text) throws Exception {
		// BigInteger drops leading zero digits, so %040x pads the result back to the 40 hex digits
		// of a SHA-1 digest.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
	}

	@Test
	public void loginChecksTheSaltedPasswordAndTheSession() throws Exception {
		Monsoon monsoon = new Monsoon(Fixture.server(), null, new ApacheContext());
		User bob = storeUser(monsoon, "bob@example.org", "right");
		storeUser(monsoon, "root@example.org", "admin", "_admin");

		// A wrong password gives a failed login status with the message "Authentication failed."
		// and leaves the client unauthenticated.
		monsoon.setCredentials(new LorrotorCredentials("bob@example.org", "wrong"));
		assertFalse(monsoon.getLoginStatus().loginSucceeded());
		assertEquals("Authentication failed.", monsoon.getLoginStatus().getMessage());
		assertFalse(monsoon.isAuthenticated());

		monsoon.setCredentials(new LorrotorCredentials("bob@example.org", "right"));
		assertTrue(monsoon.isAuthenticated());
		assertEquals("bob@example.org", monsoon.getUser().getUserId());
		// A user without the "_admin" role is not an admin.
		assertFalse(monsoon.isAdmin());

		// a password changed on the server counts at the next refresh
		User stored = monsoon.findDocument(User.class, bob.getId(), StandardDB.USERS.getMonsoonDatabase()).getResult();
		stored.setPasswordSHA(sha1("changed" + "s4lt"));
		monsoon.updateDocument(stored, StandardDB.USERS.getMonsoonDatabase());
		// After the stored hash changes, refreshUser checks the held credentials again and finds
		// that they no longer match.
		monsoon.refreshUser();
		assertFalse(monsoon.isAuthenticated());

		// a session of another user wins over the credentials
		Response login = monsoon.post("etc/session", "name", "root@example.org", "password", "admin");
		// The regex keeps the part after "AuthSession=" up to the first semicolon:
		// "AuthSession=abc; Path=/" gives "abc". If several Set-Cookie headers exist, the last one
		// wins.
		String cookie = null;
		for (Header header : login.getResponseHeaders()) {
			if (header.getName().equalsIgnoreCase("Set-Cookie")) {
				cookie = header.getValue().replaceAll("^AuthSession=([^;]*).*$", "$1");
			}
		}
		assertNotNull(cookie);
		// The session belongs to the "_admin" user, so the client becomes that user and an admin,
		// even though the credentials name another user.
		monsoon.setSession(cookie);
		assertTrue(monsoon.isAuthenticated());
		assertEquals("root@example.org", monsoon.getUser().getUserId());
		assertTrue(monsoon.isAdmin());
		// An unknown session leaves no authenticated user, even though credentials are still set.
		monsoon.setSession("unknown");
		assertFalse(monsoon.isAuthenticated());
	}
}
