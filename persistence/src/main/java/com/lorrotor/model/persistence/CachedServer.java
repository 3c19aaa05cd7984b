/*
 * Implements the jcouchdb Server interface over plain HTTP against one base URI, answering every
 * GET through a CloudCache and sending PUT, POST and DELETE to the server with an HTTP client
 * borrowed from the IMonsoonContext. Public request methods build an Apache HttpClient request
 * from serverURI plus a relative path, pass it to execute, and wrap any IOException with
 * ExceptionWrapper. execute adds the AuthSession cookie, retries once after resetting the shared
 * client on 500, 403, 409, 401 or 302, and copies the body into memory so the connection can be
 * released before the Response is returned. The database helpers (listing, creating, deleting,
 * stats, replication, UUIDs) are built on get, put and post.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.lib.io.IOUtil;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.jcouchdb.db.ReplicationInfo;
import org.jcouchdb.db.Response;
import org.jcouchdb.db.Server;
import org.jcouchdb.exception.CouchDBException;
import org.jcouchdb.util.Assert;
import org.jcouchdb.util.ExceptionWrapper;
import org.svenson.JSON;

/**
 * Basic implementation which supports DELETE, GET, POST and PUT requests.
 * 
 */
public class CachedServer implements Server {

    /**
     * Used both to encode JSON request bodies and as their Content-Encoding header value.
     */
    private static final String CHARSET = "UTF-8";
	/**
	 * Shared per cache folder by CloudCache.getInstance, so servers given the same cacheArea use
	 * one cache; a null cacheArea yields a NoCache instead.
	 */
	private final ICloudCache cloudCache;
	private String serverURI;
	/**
	 * Volatile so isShutdown sees the value written by shutDown on another thread.
	 */
	private volatile boolean shutdown;
	private final IMonsoonContext context;

	public CachedServer(String host, int port, File cacheArea, IMonsoonContext context, boolean noCache) {
		this.context = context;
		if (port == 80) {
			serverURI = "http://" + host;
		} else {
			serverURI = "http://" + host + ":" + port;
		}
		// noCache only takes effect if this call creates the folder's cache instance, since
		// getInstance reuses an existing one per folder.
		cloudCache = CloudCache.getInstance(cacheArea, URI.create(serverURI),
				context, noCache);
	}

	public String getServerURI() {
		return serverURI;
	}

	public long ping(URI uri, String expectedString) {
		return cloudCache.ping(uri, expectedString);
	}

	/**
	 * Takes a full URI string instead of host and port, and always asks for a cache with noCache
	 * false.
	 */
	public CachedServer(String serverURICandidate, File cacheArea, IMonsoonContext context) {
		String serverURI = cleanupURIString(serverURICandidate);
		this.context = context;
		this.serverURI = serverURI;
		cloudCache = CloudCache.getInstance(cacheArea, URI.create(serverURI),
				context);
	}
	
    private String cleanupURIString(String serverURICandidate) {
		String result = serverURICandidate.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}

	/**
     * Handles the execution of a request.
     * 
     * @param request
     *            Request to execute
     * @return Response for the request
     * @throws ClientProtocolException
     * @throws IOException
     */
    private final Response execute(
    		HttpRequestBase request,
    		boolean useCacheWhenOffline)
            throws ClientProtocolException, IOException {
		// For GETs this header is never sent, because CloudCache.get builds its own request and
		// adds the same cookie itself.
		if (context.getAuthSession()!=null) {
			String authSession = context.getAuthSession();
			request.setHeader("Cookie", "AuthSession=" + authSession);
		}
		// GETs never reach the HTTP client here; a null stream from the cache (a server 404)
		// becomes an empty 404 Response, and no GET Response carries server headers.
		if (request instanceof HttpGet) {
			InputStream stream = cloudCache.get(request.getURI(),useCacheWhenOffline);
			if (stream != null) {
				return new Response(HttpStatus.SC_OK,stream,new Header[0]);
			} else {
				return new Response(HttpStatus.SC_NOT_FOUND,new ByteArrayInputStream(new byte[0]),new Header[0]);
			}
		}
		Response response = null;
		HttpResponse res = null;
		try {
			boolean retry = true;
		    int retryCount = 0;
			DefaultHttpClient httpClient = null;
			try {
				// At most two attempts: a failing status on the first resets the client and loops;
				// on the second a 401 throws MonsoonAuthenticationException, while any other
				// failing status ends the loop with retryCount 2 and that response is returned.
				while (retry && retryCount < 2) {
					retry = false;
					httpClient = context.getHttpClient().getHttpClient(
							URI.create(serverURI), context);
					res = httpClient.execute(request,
							new BasicHttpContext());
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR ||
						res.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ||
						res.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT ||
						res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ||
						res.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
						System.out.println("Post request failed: "
								+ res.getStatusLine().getStatusCode()
								+ ". Retry attempt: " + retryCount);
						System.out.println("Reseting Http Client: "
								+ context.getHttpClient().toString());
						// Releasing here and nulling httpClient keeps the finally block from
						// releasing the same client a second time.
						context.getHttpClient().releaseHttpClient(httpClient);
						context.getHttpClient().resetHTTPClient();
						httpClient = null;
						if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && retryCount > 0) {
							throw new MonsoonAuthenticationException();
						}
						retry = true;
						retryCount++;
					}
				}
				// Copying the body into memory lets the finally blocks release the client and
				// consume the entity while the returned Response stays readable.
				final ByteArrayInputStream result = bufferContent(res);
				response = new Response(res.getStatusLine().getStatusCode(), result,
						res.getAllHeaders());

			} finally {
				if (httpClient != null) {
					context.getHttpClient().releaseHttpClient(httpClient);
				}
			}
		} finally {
			// Consuming the entity frees the connection for reuse; an error here is ignored
			// because the body is already buffered.
			if (res != null && res.getEntity() != null) {
				try {
					EntityUtils.consume(res.getEntity());
				} catch (IOException e) {
					
				}
			}
		}
		return response;
	}

	/**
	 * Reads the whole entity into memory, so memory use grows with response size.
	 */
	private ByteArrayInputStream bufferContent(HttpResponse res) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		IOUtil.copy(res.getEntity().getContent(), buffer);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	/**
	 * Retries up to ten times, on IOException only; failing statuses come back as a Response after
	 * execute's own single retry. The same HttpPut is sent each time, and the last exception is
	 * wrapped after the tenth failure.
	 */
	private Response executePut(HttpPut put) {
		int i = 0; IOException e = null;
		while (i < 10) {
			try {
				return execute(put,false);
			} catch (IOException x) {
				e = x;
				x.printStackTrace();
				i++;
			}
		}
		throw ExceptionWrapper.wrap(e);
	}

	/**
	 * Any non-OK status throws; the Response is destroyed on both paths.
	 */
	public List<String> listDatabases() {
		Response resp = null;
		try {
			resp = get("/_all_dbs");
			if (!resp.isOk())
				throw new CouchDBException("Error listing databases: " + resp);
			return (List<String>) resp.getContentAsList();
		} finally {
			if (resp != null)
				resp.destroy();
		}
	}

	/**
	 * Returns true on success and false on 412 (CouchDB's reply for an existing database) or 500;
	 * any other status throws with the response body.
	 */
	public boolean createDatabase(String name) {
		Response resp = null;
		try {
			resp = put("/" + name + "/");
			if (resp.isOk())	// database created
				return true;
			if (resp.getCode() == HttpStatus.SC_PRECONDITION_FAILED || resp.getCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR)
				return false;
			throw new CouchDBException("Error creating database: "
					+ resp.getContentAsString());
		} finally {
			if (resp != null)
				resp.destroy();
		}
	}

	public void deleteDatabase(String name) {
		Response resp = null;
		try {
			resp = delete("/" + name + "/");
			if (!resp.isOk())
				throw new CouchDBException("Cannot delete database " + name
						+ ": " + resp.getContentAsString());
		} finally {
			if (resp != null)
				resp.destroy();
		}
	}

	/**
	 * The one-argument form lets the cache serve the stored copy when the server cannot be
	 * reached.
	 */
	public Response get(String uri) {
		return get(uri, true);
	}

	/**
	 * uri is appended directly, so it must start with "/". An IOException, such as being offline
	 * with no cached copy, aborts the request and is rethrown wrapped.
	 */
	public Response get(String uri, boolean useCacheWhenOffline) {
		HttpGet get = new HttpGet(serverURI + uri);
		try {
			return execute(get,useCacheWhenOffline);
		} catch (IOException e) {
			get.abort();
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	/**
	 * Reads only the local cache, never the network; a missing entry gives an empty 404 Response.
	 */
	public Response getFromCache(String uri) {
		HttpGet get = new HttpGet(serverURI + uri);
		try {
			InputStream stream = cloudCache.getFromCache(get.getURI());
			if (stream != null) {
				return new Response(HttpStatus.SC_OK,stream,new Header[0]);
			} else {
				return new Response(HttpStatus.SC_NOT_FOUND,new ByteArrayInputStream(new byte[0]),new Header[0]);
			}
		} catch (IOException e) {
			get.abort();
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * The cast selects the String overload, so the PUT is sent without a body.
	 */
	public Response put(String uri) {
		return put(uri, (String)null);
	}
	
	/**
	 * A null body sends no entity; otherwise the body goes out as UTF-8 JSON.
	 */
	public Response put(String uri, String body) {
		HttpPut put = new HttpPut(serverURI + uri);
		if (body != null) {
			StringEntity reqEntity;
			try {
				reqEntity = new StringEntity(body,CHARSET);
				reqEntity.setContentType("application/json");
				reqEntity.setContentEncoding(CHARSET);
				put.setEntity(reqEntity);
			} catch (UnsupportedEncodingException e) {
				throw ExceptionWrapper.wrap(e);
			}
		}
		return executePut(put);
	}

	/**
	 * The caller's content type is set on the entity; a null body sends none.
	 */
	public Response put(String uri, byte[] body, String contentType) {
		HttpPut put = new HttpPut(serverURI + uri);
		if (body != null) {
			ByteArrayEntity reqEntity= new ByteArrayEntity(body);
			reqEntity.setContentType(contentType);
			put.setEntity(reqEntity);
		}
		return executePut(put);
	}

	public Response put(String uri, InputStream inputStream, String contentType, long length)	throws CouchDBException {
		Assert.notNull(inputStream, "inputStream can't be null");
		HttpPut put = new HttpPut(serverURI + uri);
		InputStreamEntity entity = new InputStreamEntity(inputStream,length);
		entity.setContentType(contentType);
		try {
			// Buffered, so that a retry of executePut sends the whole body again.
			put.setEntity(new BufferedHttpEntity(entity));
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
		return executePut(put);
	}

	/**
	 * An absolute URI is used unchanged, while a relative or unparsable one is prefixed:
	 * "/_replicate" becomes serverURI + "/_replicate". Unlike PUT, an IOException is not retried
	 * here.
	 */
	public Response post(String uri, String body) {
		URI formatedURI = null;
		String absoluteURI = null;
		try {
			formatedURI = new URI(uri);
			if (formatedURI.getScheme() != null) {
				// It is absolute URI
				absoluteURI = formatedURI.toString();
			} else {
				// It is relative URI
				absoluteURI = serverURI + uri;
			}
		} catch (URISyntaxException e) {
			// NOT Valid URI
			absoluteURI = serverURI + uri;
		}
		
		HttpPost post = new HttpPost(absoluteURI);
		try {
			StringEntity reqEntity = new StringEntity(body,CHARSET);
			reqEntity.setContentType("application/json");
			reqEntity.setContentEncoding(CHARSET);
			post.setEntity(reqEntity);
			return execute(post,false);
		} catch (IOException e) {
			post.abort();
			throw ExceptionWrapper.wrap(e);
		}
	}

	public Response delete(String uri) {
		HttpDelete delete = new HttpDelete(serverURI + uri);
		try {
			return execute(delete,false);
		} catch (IOException e) {
			delete.abort();
			throw ExceptionWrapper.wrap(e);
		}
	}

	public void setCredentials(AuthScope authScope, Credentials credentials) {
		context.getHttpClient().setCredentials(authScope, credentials);
	}

	/**
	 * Resetting affects the context's shared HTTP client, so other users of that context get a
	 * fresh client as well.
	 */
	public void shutDown() {
		context.getHttpClient().resetHTTPClient();
		
		shutdown = true;
	}
	
	public boolean isShutdown() {
		return shutdown;
	}

	/**
	 * filter is appended as is, so it must start with "/": "/couchdb/request_time" yields
	 * "/_stats/couchdb/request_time".
	 */
	public Map<String, Map<String, Object>> getStats(String filter) {
		String uri = "/_stats";
		if (filter != null) {
			uri += filter;
		}
		Response resp = get(uri);
		return resp.getContentAsMap();
	}

	/**
	 * "continuous" is only added when true, so an absent key gives a one-shot replication.
	 */
	public ReplicationInfo replicate(String source, String target,
			boolean continuous) {
		Response response = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("source", source);
			map.put("target", target);
			if (continuous)
				map.put("continuous", true);
			response = post("/_replicate", JSON.defaultJSON().forValue(map));
			return response.getContentAsBean(ReplicationInfo.class);
		} finally {
			if (response != null)
				response.destroy();
		}
	}

	/**
	 * Returns the "uuids" array of the server's reply, cast to a list of strings.
	 */
	public List<String> getUUIDs(int count) {
		Response response = null;
		try {
			response = get("/_uuids?count=" + count);
			Map content = response.getContentAsMap();
			return (List<String>) content.get("uuids");
		} finally {
			if (response != null)
				response.destroy();
		}
	}
}
