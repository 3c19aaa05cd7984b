/*
 * Tests a Monsoon given a cache folder: each document it reads is kept as one ".cache" file, and
 * that file is served when the server answers 304 or cannot be reached. It also checks that a new
 * CloudCache finds the files again after dispose, and that cleanUp deletes only old ones. The
 * single test runs its steps in order against its own server, which it stops partway through. The
 * TemporaryFolder is the only state shared by Monsoon and CloudCache.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrotor.model.persistence.Monsoon.MonsoonDatabase;
import com.lorrotor.model.persistence.Monsoon.StandardDB;
import com.lorrotor.model.persistence.monsoon.ApacheContext;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents read through the cache: ETag files, 304 answers served from them, the offline
 * fallback and the clean-up.
 */
public class OfflineCacheTest {

	/**
	 * A fresh directory for each test, deleted afterwards; it is the cache area given to both
	 * Monsoon and CloudCache.
	 */
	@Rule
	public TemporaryFolder cacheArea = new TemporaryFolder();

	/**
	 * Reads the whole stream as UTF-8 text and closes it, even when reading throws.
	 */
	private static String read(InputStream stream) throws Exception {
		try (stream) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Walks the cache area recursively and keeps only files whose names end in ".cache"; the test
	 * expects exactly one after reading one document.
	 */
	private List<File> cachedFiles() throws Exception {
		return Files.walk(cacheArea.getRoot().toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".cache"))
				.collect(Collectors.toList());
	}

	@Test
	public void documentsAreCachedByETagAndServedOffline() throws Exception {
		// The server gets a port of its own, Fixture.PORT + 2, and the finally block stops it on
		// every path.
		int port = Fixture.PORT + 2;
		URI server = Fixture.startServer(port);
		try {
			Monsoon monsoon = new Monsoon(server, cacheArea.getRoot(), new ApacheContext());
			MonsoonDatabase etc = StandardDB.ETC.getMonsoonDatabase();
			Map<String, Object> doc = new HashMap<>(Map.of("_id", "cached.doc", "text", "from the server"));
			monsoon.createDocument(doc, etc);

			// The first read goes to the server and must leave exactly one cache file behind.
			assertTrue(read(monsoon.readDocument("cached.doc", etc, false)).contains("from the server"));
			List<File> files = cachedFiles();
			assertEquals(1, files.size());

			// unchanged on the server, it is answered with 304 and read from the file
			Files.writeString(files.get(0).toPath(), "{\"text\":\"from the file\"}");
			// The file is overwritten while the server copy stays the same, so getting "from the
			// file" back proves the answer came from the file; with forceCache true the file is
			// used as well.
			assertTrue(read(monsoon.readDocument("cached.doc", etc, false)).contains("from the file"));
			assertTrue(read(monsoon.readDocument("cached.doc", etc, true)).contains("from the file"));
			// a document the server does not have
			expectOffline(monsoon, "missing.doc", false);

			// With the server gone, a cached id is still read from its file. An id never read
			// fails with a RuntimeException caused by ConnectException, not with OfflineException.
			Fixture.stopServer(port);
			assertTrue(read(monsoon.readDocument("cached.doc", etc, false)).contains("from the file"));
			try {
				monsoon.readDocument("never.read", etc, false);
				fail();
			} catch (RuntimeException networkFailure) {
				assertTrue(networkFailure.getCause() instanceof java.net.ConnectException);
			}

			// a new instance finds the cached files again
			ICloudCache cache = CloudCache.getInstance(cacheArea.getRoot(), server, monsoon.getContext());
			// The cache key is the server URI plus the database path and the id, here server +
			// "/etc/cached.doc".
			cache.dispose();
			cache = CloudCache.getInstance(cacheArea.getRoot(), server, monsoon.getContext());
			URI uri = URI.create(server + "/etc/cached.doc");
			assertTrue(cache.isCached(uri));

			// A file written just now survives cleanUp(1). Once its modification time is set back
			// 3 * 24 * 3600 * 1000 = 259,200,000 ms, cleanUp(1) removes both the entry and the
			// file.
			cache.cleanUp(1);
			assertTrue(cache.isCached(uri));
			files.get(0).setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
			cache.cleanUp(1);
			assertFalse(cache.isCached(uri));
			assertTrue(cachedFiles().isEmpty());
			cache.dispose();

			// without a cache area nothing is kept
			Monsoon uncached = new Monsoon(server, null, new ApacheContext());
			// With a null cache area, even forceCache gives OfflineException for a document read
			// before.
			expectOffline(uncached, "cached.doc", true);
		} finally {
			Fixture.stopServer(port);
		}
	}

	/**
	 * Reads and closes the document. Only OfflineException passes; any other exception propagates
	 * and fails the test.
	 */
	private static void expectOffline(Monsoon monsoon, String id, boolean forceCache) throws Exception {
		try {
			monsoon.readDocument(id, StandardDB.ETC.getMonsoonDatabase(), forceCache).close();
			fail();
		} catch (OfflineException expected) {
		}
	}
}
