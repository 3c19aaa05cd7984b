/*
 * Keeps a disk cache of HTTP GET bodies keyed by the MD5 hex of the request URI and checked
 * against the server with ETags. Each body is stored as cacheArea/<first three key
 * chars>/<key>.<Base64 ETag>.cache, and the in-memory map from key to ETag is rebuilt from those
 * file names when an instance is created. get sends If-None-Match with the stored ETag; a 304
 * serves the file, a new ETag replaces it, a reply without an ETag is passed through unstored, and
 * a 404 deletes the entry. Instances are kept in a static map per absolute folder, and each
 * getInstance call gives the instance the caller's context.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.lib.io.IOUtil;
import com.lorrotor.model.persistence.internal.proxy.ProxyWorkaround;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CloudCache implements ICloudCache {

	private static final String HTTP_E_TAG = "ETag";
	private static final String HTTP_IF_NONE_MATCH = "If-None-Match";
	private File cacheArea;
	/**
	 * Window used by updateTimestamp before a read touches a file's time.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000; // 24h in ms
	private IMonsoonContext context;
	/**
	 * One instance per absolute folder path; dispose stores null so the next getInstance creates a
	 * fresh instance and rescans the folder.
	 */
	private static Map<String, CloudCache> instances = new HashMap<String, CloudCache>();
	/**
	 * Set only when the instance is created, so later getInstance calls with another URI keep the
	 * first one.
	 */
	private URI monsoonUri;
	private Map<String, String> cache = new HashMap<String, String>();
	/**
	 * When true, get never sends If-None-Match, so the server always returns the full body;
	 * replies with an ETag are still written to disk and served from there.
	 */
	private final boolean noCache;

	public static ICloudCache getInstance(File cacheArea, URI monsoonURI,
			IMonsoonContext context) {

		return getInstance(cacheArea, monsoonURI, context, false);
	}

	public static ICloudCache getInstance(File cacheArea, URI monsoonURI,
			IMonsoonContext context, boolean noCache) {

		if (cacheArea == null) {
			return new NoCache(context, monsoonURI);
		}

		String key = cacheArea.getAbsolutePath();
		CloudCache instance = instances.get(key);
		if (instance == null) {
			instance = new CloudCache(cacheArea, noCache);
			instance.monsoonUri = monsoonURI;
			instances.put(key, instance);
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Scans one level of subfolders and parses each file name: the key is the text before the
	 * first dot and the ETag is decoded from between the first and last dot. Plain files at the
	 * top level are skipped.
	 */
	private CloudCache(File cacheArea, boolean noCache) {
		this.cacheArea = cacheArea;
		this.noCache = noCache;
		File[] listFiles = cacheArea.listFiles();
		if (listFiles == null) {
			return;
		}
		for (File folder : listFiles) {
			if (!folder.isDirectory())
				continue;
			File[] listFolderFiles = folder.listFiles();
			if (listFolderFiles == null) {
				return;
			}
			for (File file : listFolderFiles) {
				String fileName = file.getName();
				this.cache.put(resolveKey(fileName), resolveETag(fileName));
			}
		}
	}

	public long ping(URI uri, String expectedString) {
		return context.getHttpClient().ping(uri, expectedString);
	}

	public InputStream get(URI uri, boolean useCacheWhenOffline)
			throws IOException {

		ProxyWorkaround.replaceEclipseImplementation();

		InputStream result = null;

		String key = toCacheKey(uri);
		String eTag = null;
		if (!noCache) {
			eTag = cache.get(key);
		}
		DefaultHttpClient httpClient = null;
		HttpResponse response = null;
		boolean retry = true;
		int retryCount = 0;
		try {
			// Same two-attempt rule as CachedServer.execute. A 404 on a URI containing "users" is
			// also retried once after a client reset; if it repeats, the loop ends with retry
			// still set, nothing is read and null is returned.
			while (retry && retryCount < 2) {
				retry = false;
				httpClient = context.getHttpClient().getHttpClient(monsoonUri,
						context);
				HttpUriRequest request = new HttpGet(uri.toString());
				if (eTag != null) {
					request.setHeader(HTTP_IF_NONE_MATCH, eTag);
				}
				try {
					if (context.getAuthSession() != null) {
						String authSession = context.getAuthSession();
						request.setHeader("Cookie", "AuthSession=" + authSession);
					}
					response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ||
						response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
						// Aborting before release frees the connection without reading the error
						// body.
						request.abort();
						context.getHttpClient().releaseHttpClient(httpClient);
						httpClient = null;
						context.getHttpClient().resetHTTPClient();
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && retryCount > 0) {
							throw new MonsoonAuthenticationException();
						}
						retry = true;
						retryCount++;
					} else {
						if (isUser404(uri, response)) {
							request.abort();
							context.getHttpClient().releaseHttpClient(httpClient);
							httpClient = null;
							context.getHttpClient().resetHTTPClient();
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && retryCount > 0) {
								throw new MonsoonAuthenticationException();
							}
							retry = true;
							retryCount++;
						}
					}
				} catch (IOException e) {
					// On a network error the stored copy is returned only when the caller allows
					// it and the URI is cached; otherwise the original IOException propagates, and
					// the finally block still releases the client.
					return handleOfflineGet(uri, useCacheWhenOffline, key, e);
				}

				if (!retry) {
					try {
						String newETag = null;
						Header firstHeader = response.getFirstHeader(HTTP_E_TAG);
						if (firstHeader != null) {
							newETag = firstHeader.getValue();
						}
						// 304 means the file named after the ETag already in the map is still
						// current.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
							result = getFromCache(key);
						} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
							if (eTag != null) {
								deleteCachedFile(key, eTag);
							}
							return null;
						} else if (newETag == null) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							IOUtil.copy(response.getEntity().getContent(),buffer);
							result = new ByteArrayInputStream(buffer.toByteArray());
						} else {
							// The old file is removed first because its name contains the old
							// ETag; the new body is then written and reread from disk, so the
							// caller gets a file stream.
							if (eTag != null) {
								deleteCachedFile(key, eTag);
							}
							storeCache(key, newETag, response.getEntity().getContent());
							result = getFromCache(key);
						}
					} finally {
						// Aborting after the body has been handled releases the connection.
						request.abort();
					}
				}
			}
		} finally {
			if (httpClient != null) {
				context.getHttpClient().releaseHttpClient(httpClient);
			}
		}

		return result;
	}
	
    /**
     * Matches "users" anywhere in the URI string, not only as a path segment.
     */
    private boolean isUser404(URI uri, HttpResponse response) {
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND &&  uri.toString().contains("users")) {
			return true;
		}
		return false;
	}

	private InputStream handleOfflineGet(URI uri, boolean useCacheWhenOffline,
			String key, IOException e) throws IOException, RuntimeException {
		if (useCacheWhenOffline && isCached(uri)) {
			return getFromCache(key);
		}
		throw e;
	}


	public boolean isCached(URI uri) {
		if (cache.get(toCacheKey(uri)) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The age is computed in long: 30 days is 2,592,000,000 ms, which exceeds the int range.
	 */
	public void cleanUp(int ageInDays) {
		long now = System.currentTimeMillis();
		long age = ageInDays * 24L * 60 * 60 * 1000;
		// iterate over a copy, deleteCachedFile removes entries from the cache
		Set<String> keys = new HashSet<String>(cache.keySet());
		for (String key : keys) {
			String etag = cache.get(key);
			File file = computeFile(key, etag);
			if (isOld(file, now, age)) {
				deleteCachedFile(key, etag);
			}
		}
	}

	public String resolveKey(String fileName) {
		int index = fileName.indexOf(".");
		return fileName.substring(0, index);
	}

	/**
	 * The URL-safe Base64 written by computeFileName has no dots, so the first and last dots
	 * bracket it; the decoded bytes become a String in the platform charset, matching getBytes in
	 * computeFileName.
	 */
	public String resolveETag(String fileName) {
		int index1 = fileName.indexOf(".");
		int index2 = fileName.lastIndexOf(".");
		String rawETag = fileName.substring(index1 + 1, index2);
		return new String(Base64.decodeBase64(rawETag));
	}

	/**
	 * The map entry is dropped only if the file was deleted, and the subfolder is removed once it
	 * is empty.
	 */
	private void deleteCachedFile(String key, String eTag) {
		File cacheFile = computeFile(key, eTag);
		boolean success = cacheFile.delete();
		if (success) {
			cache.remove(key);
			File folder = cacheFile.getParentFile();
			File[] remaining = folder.listFiles();
			if (remaining != null && remaining.length == 0) {
				folder.delete();
			}
		}
	}

	/**
	 * The first three key characters pick the subfolder: a key starting "9f2" is stored under
	 * cacheArea/9f2.
	 */
	File computeFile(String key, String etag) {
		String filename = computeFileName(key, etag);
		return new File(cacheArea, key.substring(0, 3) + File.separator + filename);
	}

	/**
	 * Unpadded URL-safe Base64 keeps quotes and slashes of an ETag out of the file name and adds
	 * no dots.
	 */
	private String computeFileName(String md5, String eTag) {
		String secureETag = Base64.encodeBase64URLSafeString(eTag.getBytes());
		return md5 + "." + secureETag + ".cache";
	}

	/**
	 * The map is updated only after the copy finishes; the caller's input stream is not closed
	 * here.
	 */
	private void storeCache(String key, String eTag, InputStream in)
			throws IOException {
		File cacheFile = computeFile(key, eTag);
		FileOutputStream out = null;
		try {
			cacheFile.getParentFile().mkdirs();
			out = new FileOutputStream(cacheFile);
			IOUtil.copy(in, out);
			cache.put(key, eTag);
		} finally {
			IOUtil.tryClose(out);
		}
	}

	/**
	 * The caller must close the returned FileInputStream; reading also refreshes the file's time
	 * for cleanUp.
	 */
	private InputStream getFromCache(String key) throws IOException {
		String etag = cache.get(key);
		File cachedFile = computeFile(key, etag);
		updateTimestamp(cachedFile);
		return new FileInputStream(cachedFile);
	}

	/**
	 * Touches the file at most once a day of reads, so recently read files survive cleanUp without
	 * a disk write on every hit.
	 */
	static void updateTimestamp(File cachedFile) {
		long now = System.currentTimeMillis();
		if (isOld(cachedFile, now, ONE_DAY)) {
			cachedFile.setLastModified(now);
		}
	}

	private static boolean isOld(File cachedFile, long now, long maxAge) {
		long age = now - cachedFile.lastModified();
		if (age > maxAge)
			return true;
		else
			return false;
	}

	private String toCacheKey(URI uri) {
		return DigestUtils.md5Hex(uri.toString());
	}

	/**
	 * Storing null rather than removing makes getInstance treat the folder as new on its next
	 * call.
	 */
	public void dispose() {
		instances.put(cacheArea.getAbsolutePath(), null);
	}

	/**
	 * Reads only the disk, never the network; returns null when the URI is not in the map.
	 */
	public InputStream getFromCache(URI uri) throws IOException {
		if (isCached(uri)) {
			String key = toCacheKey(uri);
			return getFromCache(key);
		} else {
			return null;
		}
	}
}
