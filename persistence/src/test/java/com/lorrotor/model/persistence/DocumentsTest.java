/*
 * Exercises Monsoon's calls for users, documents, attachments, replication, presence, indexing and
 * the repository cache against Fixture's shared server. All tests write to the same server, so
 * each one uses document ids or database names of its own. One test instead runs CachedServer
 * against a local HttpServer that fails its first request, to check how a stream upload is
 * retried. Only the document test passes a cache folder; the others build their Monsoon with a
 * null one.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrotor.model.Token;
import com.lorrotor.model.User;
import com.lorrotor.model.persistence.Monsoon.MonsoonDatabase;
import com.lorrotor.model.persistence.Monsoon.StandardDB;
import com.lorrotor.model.persistence.monsoon.ApacheContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.jcouchdb.document.BaseDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Users, documents, replication, presence, indexing and the repository cache state, on the server.
 */
public class DocumentsTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder cacheArea = new TemporaryFolder();

	private static Monsoon monsoon() throws Exception {
		return new Monsoon(Fixture.server(), null, new ApacheContext());
	}

	@Test
	public void usersAreFoundByNameAndByResetToken() throws Exception {
		Monsoon monsoon = monsoon();
		User jane = ConnectionTest.storeUser(monsoon, "jane@example.org", "pw");
		// The user is read again from the server, so the document that is updated next is the
		// stored one.
		jane = monsoon.getUser("jane@example.org");
		jane.setPasswordResetToken(new Token("reset-jane", new Date()));
		monsoon.updateDocument(jane, StandardDB.USERS.getMonsoonDatabase());

		assertTrue(monsoon.getAllUserIDs().contains("jane@example.org"));
		// User ids come back without the "org.couchdb.user:" prefix, and design documents are left
		// out of the list.
		assertFalse(monsoon.getAllUserIDs().stream().anyMatch(id -> id.startsWith("_design")));
		assertTrue(monsoon.getAllUsers().stream().anyMatch(user -> user.getUserId().equals("jane@example.org")));
		assertEquals("s4lt", monsoon.getUser("jane@example.org").getSalt());
		// getUser returns null for a name with no stored user, and lookupUser returns null for an
		// unknown reset token.
		assertNull(monsoon.getUser("nobody@example.org"));
		assertEquals("jane@example.org", monsoon.lookupUser("reset-jane").getUserId());
		assertNull(monsoon.lookupUser("unknown-token"));
	}

	@Test
	public void documentsAreCreatedUpdatedReadAndDeleted() throws Exception {
		Monsoon monsoon = new Monsoon(Fixture.server(), cacheArea.getRoot(), new ApacheContext());
		MonsoonDatabase dist = StandardDB.DIST.getMonsoonDatabase();
		BaseDocument doc = new BaseDocument();
		doc.setId("doc-1");
		doc.setProperty("state", "created");
		monsoon.createDocument(doc, dist);
		doc.setProperty("state", "updated");
		// The same object is updated right after creation, which only works because createDocument
		// leaves the new revision on it; that revision is also what createAttachment uses below.
		monsoon.updateDocument(doc, dist);
		assertEquals("updated", monsoon.findDocument(BaseDocument.class, "doc-1", dist).getResult().getProperty("state"));
		// Both readDocument modes return a stream of the document's JSON.
		assertTrue(new String(monsoon.readDocument("doc-1", dist, false).readAllBytes()).contains("updated"));
		assertTrue(new String(monsoon.readDocument("doc-1", dist, true).readAllBytes()).contains("updated"));

		monsoon.createAttachment("doc-1", doc.getRevision(), "notes.txt", "text/plain", "some notes".getBytes(), dist);
		assertArrayEquals("some notes".getBytes(), monsoon.getAttachment(dist, "doc-1", "notes.txt"));

		// The document is read again, so the delete carries the revision the attachment produced.
		BaseDocument current = monsoon.findDocument(BaseDocument.class, "doc-1", dist).getResult();
		monsoon.deleteDocument(current, dist);
		assertFalse(monsoon.findDocument(BaseDocument.class, "doc-1", dist).found());

		String uuid = monsoon.computeUUID();
		// Each call to computeUUID gives a new value.
		assertFalse(uuid.equals(monsoon.computeUUID()));
		// doPost takes an absolute URI and returns the raw response body. post takes a path
		// relative to the server plus name/value pairs, and returns a Response.
		assertTrue(monsoon.doPost(URI.create(Fixture.server() + "/dist"), "{\"_id\":\"posted\"}").contains("\"ok\":true"));
		assertTrue(monsoon.findDocument(Map.class, "posted", dist).found());
		assertTrue(monsoon.post("dist", "_id", "posted-pairs", "kind", "pairs").isOk());
		assertEquals("pairs", monsoon.findDocument(Map.class, "posted-pairs", dist).getResult().get("kind"));
	}

	@Test
	public void aStreamUploadIsSentWholeWhenItIsRetried() throws Exception {
		Fixture.host();
		List<String> bodies = new ArrayList<>();
		// The server binds a free loopback port, records every request body, and answers 500 to
		// the first request and 201 to each later one.
		HttpServer failingOnce = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failingOnce.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(bodies.size() == 1 ? 500 : 201, -1);
			exchange.close();
		});
		failingOnce.start();
		try {
			CachedServer server = new CachedServer("http://127.0.0.1:" + failingOnce.getAddress().getPort(), null, new ApacheContext());
			byte[] notes = "some notes".getBytes("UTF-8");
			assertEquals(201, server.put("/dist/doc-1/notes.txt?rev=1-a", new ByteArrayInputStream(notes), "text/plain", notes.length).getCode());
			// Both bodies are complete: the retry sends the whole stream again, not the remainder
			// left after the first attempt.
			assertEquals(List.of("some notes", "some notes"), bodies);
		} finally {
			failingOnce.stop(0);
		}
	}

	@Test
	public void pushedDocumentsWinTheirConflicts() throws Exception {
		Monsoon monsoon = monsoon();
		// Both databases hold a "shared" document with different contents, so replicating leaves
		// that document in conflict.
		monsoon.createTeamDB("push-source", "jane@example.org");
		monsoon.createTeamDB("push-target", "jane@example.org");
		MonsoonDatabase source = monsoon.createDatabase("push-source");
		MonsoonDatabase target = monsoon.createDatabase("push-target");
		monsoon.createDocument(new HashMap<>(Map.of("_id", "shared", "side", "source")), source);
		monsoon.createDocument(new HashMap<>(Map.of("_id", "shared", "side", "target")), target);
		monsoon.createDocument(new HashMap<>(Map.of("_id", "only-source")), source);

		// Plain replication copies the document that exists only in the source.
		monsoon.replicate("push-source", "push-target");
		assertTrue(monsoon.findDocument(Map.class, "only-source", target).found());

		// pushDocuments makes the source's version of the conflicting document the one the target
		// returns.
		monsoon.pushDocuments("push-source", "push-target");
		Map<?, ?> shared = monsoon.findDocument(Map.class, "shared", target).getResult();
		assertEquals("source", shared.get("side"));
	}

	@Test
	public void pushToAMissingDatabaseIsAMonsoonException() throws Exception {
		Monsoon monsoon = monsoon();
		monsoon.createTeamDB("push-alone", "jane@example.org");
		try {
			monsoon.pushDocuments("push-alone", "push-missing");
			fail();
		} catch (MonsoonException expected) {
			// The message names the database that could not be reached, in the form "Cannot
			// accessDB: " plus its name.
			assertEquals("Cannot accessDB: push-missing", expected.getMessage());
		}
	}

	@Test
	public void presenceIsStoredInStats() throws Exception {
		Monsoon monsoon = monsoon();
		// The boolean flags are stored as the strings "true" and "false"; the call's version
		// argument is stored under "slice".
		monsoon.submitPresence("machine-7", true, "2011-03-01T10:15:30Z", false, true, "2.0.0", "1.1");
		// STATS is shared with other runs, so the document is picked out by its machine name.
		Map<?, ?> stored = monsoon.getAllDocs(StandardDB.STATS.getMonsoonDatabase(), Map.class).stream()
				.filter(doc -> "machine-7".equals(doc.get("machine"))).findFirst().get();
		assertEquals("true", stored.get("launcher"));
		assertEquals("false", stored.get("startedWithLauncher"));
		assertEquals("2.0.0", stored.get("slice"));
	}

	@Test
	public void indexingRunsOneAtATime() throws Exception {
		Monsoon monsoon = monsoon();
		CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous log hand the status back to the test thread.
		IStatus[] status = new IStatus[1];
		IIndexLog log = new IIndexLog() {
			public void beginTask() {
			}

			public void updateTime(long ageMS) {
			}

			public void completeTask(IStatus indexStatus) {
				status[0] = indexStatus;
				done.countDown();
			}
		};
		assertSame(log, monsoon.indexDB(monsoon.getDatabaseForPlace(), log));
		// While the first indexing run is still going, a second call starts no new run and returns
		// the running log, even though the second call passed null.
		assertSame(log, monsoon.indexDB(monsoon.getDatabaseForPlace(), null));
		// Waits up to 20 seconds for completeTask to report the status.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(status[0].isOK());
	}

	@Test
	public void repositoryCacheStateMatchesTheFingerprint() throws Exception {
		Monsoon monsoon = monsoon();
		MonsoonDatabase cache = StandardDB.REPOSITORY_CACHE.getMonsoonDatabase();
		monsoon.createDocument(new HashMap<>(Map.of("_id", "http://repo/a", "fingerprint", "f1", "error", true)), cache);
		monsoon.createDocument(new HashMap<>(Map.of("_id", "http://repo/b", "fingerprint", "f2")), cache);

		// The error state is true only when the fingerprint matches and the entry carries the
		// error flag; an entry without the flag gives false.
		assertTrue(monsoon.checkRepositoryErrorState("http://repo/a", "f1"));
		assertFalse(monsoon.checkRepositoryErrorState("http://repo/a", "f0"));
		assertFalse(monsoon.checkRepositoryErrorState("http://repo/b", "f2"));

		// A null fingerprint passes whenever the entry exists, and fails when there is no entry
		// for that URL.
		assertTrue(monsoon.checkRepositoryCacheFingerprint("http://repo/b", "f2"));
		assertFalse(monsoon.checkRepositoryCacheFingerprint("http://repo/b", "f1"));
		assertTrue(monsoon.checkRepositoryCacheFingerprint("http://repo/b", null));
		assertFalse(monsoon.checkRepositoryCacheFingerprint("http://repo/c", null));
	}
}
