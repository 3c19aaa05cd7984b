/*
 * Implements the cloud cache interface without caching anything: every get goes to the server over
 * HTTP, and the cache queries report nothing cached. get sends the stored AuthSession cookie,
 * buffers the whole body in memory and returns it, or returns null for a missing document. Certain
 * error statuses make it discard the connection, reset the shared HTTP client and try once more,
 * so each call makes at most two requests.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.lib.io.IOUtil;
import com.lorrotor.model.persistence.internal.proxy.ProxyWorkaround;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NoCache implements ICloudCache{

    private IMonsoonContext context;

    private URI monsoonUri;
	
	NoCache(IMonsoonContext context,URI monsoonURI) {
		this.context = context;
		this.monsoonUri = monsoonURI;
	}
	
	public long ping(URI uri, String expectedString) {
		return context.getHttpClient().ping(uri, expectedString);
	}
	
	public InputStream get(URI uri, boolean useCacheWhenOffline) throws IOException {
        ProxyWorkaround.replaceEclipseImplementation();

        InputStream result = null;
        DefaultHttpClient httpClient = null;
        HttpResponse response = null;
        boolean retry = true;
        int retryCount = 0;
        // At most two passes. retryCount rises only when a retry status is seen, and retry is
        // reset to false at the start of each pass, so a normal answer ends the loop after one
        // request.
        while (retry && retryCount < 2) {
            retry = false;
            try {
                httpClient = context.getHttpClient().getHttpClient(monsoonUri, context);
                HttpUriRequest request = new HttpGet(uri.toString());

                try {
                    if (context.getAuthSession() != null) {
                        // there is a cookie, set it on the request
                        String authSession = context.getAuthSession();
                        request.setHeader("Cookie", "AuthSession=" + authSession);
                    }
                    // perform the request
                    response = httpClient.execute(request);
                    // A 500, 403, 409, 401 or 302 consumes the body, releases and resets the HTTP
                    // client, and asks for another pass. A 401 on the second pass throws
                    // MonsoonAuthenticationException; any other of these statuses on the second
                    // pass ends the loop with a null result. Example: 401 then 401 throws, while
                    // 500 then 500 returns null.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY ) {
                        // release connection
                        EntityUtils.consume(response.getEntity());
                        context.getHttpClient().releaseHttpClient(httpClient);
                        context.getHttpClient().resetHTTPClient();
                        // Set to null so the finally block does not release the already released
                        // client a second time.
                        httpClient = null;
                        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                            && retryCount > 0) {
                            throw new MonsoonAuthenticationException();
                        }
                        retry = true;
                        retryCount++;
                    }else if (isUser404(uri,response)) {
                        // a missing user document: reset the client and try again

                        // release connection
                        EntityUtils.consume(response.getEntity());
                        context.getHttpClient().releaseHttpClient(httpClient);
                        context.getHttpClient().resetHTTPClient();
                        httpClient = null;
                        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                           && retryCount > 0) {
                            throw new MonsoonAuthenticationException();
                        }
                        retry = true;
                        retryCount++;
                    }else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        // a missing document gives no content, as in CloudCache
                        EntityUtils.consume(response.getEntity());
                    }else{
                        // return the content
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // Any status not handled above, such as 200 or 400, has its body copied
                        // fully into memory, so the connection can be released in the finally
                        // block before the caller reads the stream.
                        IOUtil.copy(response.getEntity().getContent(), buffer);
                        result = new ByteArrayInputStream(buffer.toByteArray());
                    }
                } catch (IOException e) {
                    // we are offline
                    throw new OfflineException();
                }
            } finally {
                // Runs after every pass, including passes that throw.
                if (httpClient != null)
                    context.getHttpClient().releaseHttpClient(httpClient);
            }
        }
        // Null for a missing document, or when both attempts hit one of the retry statuses.
        return result;
	}

    /**
     * Only a 404 on a URI containing "users" is retried. Any other 404 gives no content.
     */
    private boolean isUser404(URI uri, HttpResponse response) {
        // Matches "users" anywhere in the URI text, not only as a path segment.
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND
                && uri.toString().contains("users")) {
            return true;
        }
        return false;
    }

    /**
     * Nothing is ever stored, so every cache lookup misses: getFromCache returns null and isCached
     * returns false, and cleanUp and dispose have nothing to do.
     */
    public InputStream getFromCache(URI uri) throws IOException {
		return null;
	}
	
	public boolean isCached(URI uri) {
		return false;
	}


	
	public void cleanUp(int ageInDays) {
	}
	
	public void dispose() {
	}
}
