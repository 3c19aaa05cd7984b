/*
 * Hands out a shared, reference-counted Apache DefaultHttpClient that is rebuilt after about nine
 * and a half minutes, when credentials are set but no AuthSession cookie is present, when
 * credentials change, or when the static ProxyWatcher signals a change. Callers pair getHttpClient
 * with releaseHttpClient; a reset only marks the current client disposed, and its connections shut
 * down once its count reaches zero. ping works apart from this, using a throwaway client to time
 * one GET request.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;
import com.lorrotor.model.persistence.proxy.ProxyWatcher;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClient {

	/**
	 * Per-client bookkeeping: count is the number of callers holding the client, and disposed
	 * means it has been replaced and should close once count is at most zero.
	 */
	class HttpClientInfo {
		public int count = 0;
		public boolean disposed = false;
		public void incrementCount() {
			count++;
		}
		public void decrementCount() {
			count--;
		}
	}

	/**
	 * One watcher shared by all instances, created lazily under the class lock; if creation fails
	 * it stays null and proxy registration is skipped.
	 */
	private static ProxyWatcher proxyWatcher = null;
	private DefaultHttpClient httpClient;
	private long constructionTime = 0;
	private long creationTime = System.currentTimeMillis();
	private AuthScope authScope;
	private Credentials credentials;

	/**
	 * Tracks every client still open, including replaced ones that are still in use, until dispose
	 * removes it.
	 */
	private HashMap<DefaultHttpClient, HttpClientInfo> registeredClients =
		new HashMap<DefaultHttpClient, HttpClientInfo>();
	
	/**
	 * Registered with the proxy watcher so a proxy change resets the current client.
	 */
	Runnable resetRunnable = new Runnable() {
		public void run() {
			resetHTTPClient();
		}
	};
	
	public HttpClient() {
		synchronized (HttpClient.class) {
			if (proxyWatcher == null) {
				try {
					proxyWatcher = new ProxyWatcher();
				} catch(RuntimeException caught) {
					Activator.log("Could not initialize proxy watcher", caught);
				}
			}
		}		
	}

	private void addProxyWatcher(Runnable runnable) {
		if (proxyWatcher != null) {
			proxyWatcher.addNotifiable(runnable);
		}
	}
	
	private void removeProxyWatcher(Runnable runnable) {
		if (proxyWatcher != null) {
			proxyWatcher.removeNotifiable(runnable);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (credentials == null) {
			builder.append("HttpClient for a context ");
			builder.append("with no credentials.");
		} else {
			builder.append("HttpClient for: ");
			builder.append(credentials.getUserPrincipal().getName());
		}
		return builder.toString();
	}
	
	/**
	 * Returns the round-trip time in milliseconds, or -1 when the request fails, the status is not
	 * 200, or the body does not contain expected.
	 */
	public long ping(URI uri, String expected) {
		long result = -1;
		long start = System.currentTimeMillis();
		
		DefaultHttpClient pingHttpClient = HttpClientConfigurator.constructPingHttpClient();
		
		try {
			HttpGet get = new HttpGet(uri);
			get.addHeader("Cache-Control", "no-cache");
			HttpResponse response = null;
			try {
				response = pingHttpClient.execute(get);
			} catch (ClientProtocolException cpe) {
				// silent
			} catch (IOException ioe) {
				// silent
			}
			
			long end = System.currentTimeMillis();
			
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						String line = EntityUtils.toString(response.getEntity());
						if (line != null) {
							line = stripWhitespace(line);
							expected = stripWhitespace(expected);
							// Whitespace is removed from both sides first, so a body of "{ \"ok\":
							// true }" matches an expected value of "{\"ok\":true}".
							if (line.contains(expected)) {
								// success
								result = end - start;
							}							
						}
					} catch (ParseException e) {
						// Silent
					} catch (IOException e) {
						// Silent
					}
				}
			}
		} finally {					
			// The ping client is used once, so its connections close and its manager shuts down
			// even when the request throws.
			pingHttpClient.getConnectionManager().closeExpiredConnections();
			pingHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.NANOSECONDS);
			pingHttpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * Expects a client returned by getHttpClient that is still registered; it closes only if a
	 * reset already marked it disposed and this was its last holder.
	 */
	public synchronized void releaseHttpClient(DefaultHttpClient client) {
		decrementCount(client);
		if (readyToDispose(client)) {
			dispose(client);
			if (httpClient == client) {
				httpClient = null;
			}
		}
	}
	
	public synchronized DefaultHttpClient getHttpClient(final URI monsoonURI, final IMonsoonContext context) {
		// The client is rebuilt when none exists, when it was built 570000 ms or more ago, or when
		// credentials are set but the AuthSession cookie is missing.
		if ((httpClient == null) || (constructionTime <= (System.currentTimeMillis() - aBitLessThanTenMinutes())) ||
			(missingRequiredCookies(httpClient, credentials))) {
			resetHTTPClient();
			// update the state
			constructionTime = System.currentTimeMillis();
			// construct client
			httpClient = HttpClientConfigurator.constructHttpClient(authScope, credentials, monsoonURI, context);			
			// A new client starts at count 0; the increment below makes it 1 for this caller.
			registeredClients.put(httpClient, new HttpClientInfo());
			addProxyWatcher(resetRunnable);
		}
		incrementCount(httpClient);
		return httpClient;
	}

	private void decrementCount(DefaultHttpClient client) {
		registeredClients.get(client).decrementCount();		
	}

	private void incrementCount(DefaultHttpClient httpClient) {
		registeredClients.get(httpClient).incrementCount();		
	}

	/**
	 * A client still held elsewhere stays open and registered until its last releaseHttpClient
	 * call disposes it.
	 */
	public synchronized void resetHTTPClient() {
		if (httpClient != null) {
			markDisposed(httpClient);
			if (readyToDispose(httpClient)) {
				dispose(httpClient);
			}
		}
		httpClient = null;
	}
	
	/**
	 * Shuts the connection manager down, drops the proxy notification and forgets the client, so
	 * it must not be counted again afterward.
	 */
	private void dispose(DefaultHttpClient client) {
		client.getConnectionManager().closeExpiredConnections();
		client.getConnectionManager().closeIdleConnections(0, TimeUnit.NANOSECONDS);
		client.getConnectionManager().shutdown();
		// clean-up
		removeProxyWatcher(resetRunnable);
		registeredClients.remove(client);
	}

	private boolean readyToDispose(DefaultHttpClient client) {
		HttpClientInfo clientInfo = registeredClients.get(client);
		if ((clientInfo.count <= 0) && (clientInfo.disposed)) {
			return true;
		} else {
			return false;
		}
	}

	private void markDisposed(DefaultHttpClient client) {
		registeredClients.get(client).disposed = true;		
	}
	
	/**
	 * Only applies with credentials: a client with credentials counts as authenticated only while
	 * its cookie store holds a cookie named AuthSession.
	 */
	private boolean missingRequiredCookies(DefaultHttpClient httpClient,
			Credentials credentials) {
		if (credentials == null) {
			// no authentications means no missing cookies
			return false;
		}
		if (httpClient == null) {
			return false;
		}
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals("AuthSession")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Resetting here makes the next getHttpClient build a client with the new scope and
	 * credentials.
	 */
	void setCredentials(AuthScope authScope, Credentials credentials) {
		this.authScope = authScope;
		this.credentials = credentials;
		resetHTTPClient();
	}

	/**
	 * 600000 ms minus 30000 ms, which is 570000 ms.
	 */
	private static long aBitLessThanTenMinutes() {
		long tenMinutes = 10 * 60 * 1000;
		long aBitLessThan = (30 * 1000);
		return (tenMinutes - aBitLessThan);
	}

	private static String stripWhitespace(final String str) {
        if (str == null) return null;
        final StringBuilder buffer = new StringBuilder(str.length());
        final int len = str.length();
        for (int i = 0; i < len; i++) {
        	char ch = str.charAt(i);
            if (!Character.isWhitespace(ch)) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
	}

	/**
	 * Marks the current client disposed when this object is collected, so it closes once no holder
	 * remains.
	 */
	@Override
	protected void finalize() throws Throwable {
		resetHTTPClient();
	}

	/**
	 * Expired only when both the creation time and the last client construction are 570000 ms or
	 * older; constructionTime stays 0 until the first getHttpClient, so an unused instance expires
	 * 570000 ms after creation.
	 */
	public boolean isExpired() {
		long tenMinutesAgo = System.currentTimeMillis() - aBitLessThanTenMinutes();
		if ((creationTime <= tenMinutesAgo) &&
				(constructionTime <= tenMinutesAgo)) {
				return true;
			} else {
				return false;
			}
	}
	
}
