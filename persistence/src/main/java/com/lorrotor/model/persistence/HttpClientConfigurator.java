/*
 * Builds Apache HttpClient 4 clients for the Monsoon server, one for pings and one for regular
 * calls. Both get the same transport setup: plain and TLS schemes on ports 80 and 443, HTTP/1.0
 * without Expect-Continue, no automatic redirects, and a thread-safe pooled connection manager.
 * setupProxy then adds a route planner that follows the Eclipse proxy service. The ping client
 * gets a configurable timeout and no retries. The regular client gets 2000 ms timeouts and
 * optional server credentials, and its last step is a login POST, sent after proxy routing and
 * credentials are in place so it takes the same route as later requests.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.internal.proxy.NetAuthenticator;
import com.lorrotor.model.persistence.internal.proxy.ProxyWorkaround;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

public class HttpClientConfigurator {


	/**
	 * Serves as both the connect timeout and the socket read timeout of regular clients, so a call
	 * with no reply data fails after 2000 ms.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 2000;
	/**
	 * Default ping timeout, used when the PING_TIMEOUT bundle property is absent, empty or not an
	 * integer.
	 */
	private static final int PING_TIMEOUT_MS = 10000;
	/**
	 * Pool limits given to ThreadSafeClientConnManager: at most 10 pooled connections per host
	 * route and 25 across all routes.
	 */
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
	private static final int MAX_TOTAL_CONNECTIONS = 25;
	
    /**
     * Builds the client for reachability checks. Unlike constructHttpClient, it registers no
     * server credentials and sends no login POST, and it turns retries off so a single failed
     * attempt is reported at once.
     */
    static DefaultHttpClient constructPingHttpClient () {
    	
    	SchemeRegistry supportedSchemes = new SchemeRegistry();
		
		//could use ALLOW_ALL_HOSTNAME_VERIFIERS / BrowserCompatHostnameVerifier / StrictHostnameVerifier
    	X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		// Register for port 80
    	SocketFactory sf = PlainSocketFactory.getSocketFactory();        
    	supportedSchemes.register(new Scheme("http", sf, 80));

    	// Register for port 443 
    	SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
    	socketFactory.setHostnameVerifier(verifier);
        supportedSchemes.register(new Scheme("https", socketFactory, 443));
    	
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		HttpParams params = new BasicHttpParams();
		// HTTP/1.0 with Expect-Continue off means a request body is sent straight away, without
		// waiting for a 100 Continue reply.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
		HttpProtocolParams.setUseExpectContinue(params, false);

		// Redirects are not followed, so a 3xx response reaches the caller unchanged.
		HttpClientParams.setRedirecting(params, false);
		HttpClientParams.setCookiePolicy(params, "compatibility");
		
		// These raw parameter names are read by the connection manager, so they must be in params
		// before the manager is created a few lines below.
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		params.setParameter("http.conn-manager.max-total", MAX_TOTAL_CONNECTIONS);
		
		ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(params, supportedSchemes);
		DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, params);
		
    	CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
		
    	// Both the connect and the read timeout take the ping timeout, e.g. 10000 ms when no
    	// property is set.
    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), getPingTimeout());
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), getPingTimeout());
		
		
		// Zero retries, and requests already sent are not resent, so a ping always measures
		// exactly one attempt.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		setupProxy (httpClient, credentialsProvider);
    	
	    return httpClient;
	}


	/**
	 * Reads PING_TIMEOUT from the bundle context. Null or empty keeps 10000, "5000" yields 5000,
	 * and text such as "5s" is logged and also falls back to 10000.
	 */
	private static int getPingTimeout() {
		String customPingTimeout = Activator.getDefault().getContext().getProperty(Activator.PING_TIMEOUT);
		int result = PING_TIMEOUT_MS;
		if (customPingTimeout !=null && !customPingTimeout.isEmpty()) {
			try {
				result = Integer.parseInt(customPingTimeout);
			}
			catch (NumberFormatException e) {
				Activator.log("Could not process PingTimeout", e);
			}
		}
		return result;
	}


	/**
	 * Replaces the client's cookie store with a new one that holds only an AuthSession cookie with
	 * the given value, so any cookies stored earlier are dropped.
	 */
	private static void addCookie(DefaultHttpClient httpClient, String authSession) {
		BasicCookieStore basicCookieStore = new BasicCookieStore();
		basicCookieStore.addCookie(new BasicClientCookie("AuthSession", authSession));
		httpClient.setCookieStore(basicCookieStore);
	}
	
	/**
	 * Builds the client for regular server calls. It has the same transport setup as the ping
	 * client, but with 2000 ms timeouts and the default retry handling; it then registers
	 * credentials, installs proxy routing and finally logs in by form POST.
	 */
	static DefaultHttpClient constructHttpClient (AuthScope authScope, Credentials credentials, URI monsoonURI, IMonsoonContext context) {
    	
    	SchemeRegistry supportedSchemes = new SchemeRegistry();
		
		//could use ALLOW_ALL_HOSTNAME_VERIFIERS / BrowserCompatHostnameVerifier / StrictHostnameVerifier
    	X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		// Register for port 80
    	SocketFactory sf = PlainSocketFactory.getSocketFactory();        
    	supportedSchemes.register(new Scheme("http", sf, 80));

    	// Register for port 443 
    	SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
    	socketFactory.setHostnameVerifier(verifier);
        supportedSchemes.register(new Scheme("https", socketFactory, 443));
    	
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpClientParams.setRedirecting(params, false);
		HttpClientParams.setCookiePolicy(params, "compatibility");
		
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		params.setParameter("http.conn-manager.max-total", MAX_TOTAL_CONNECTIONS);
		
		ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(params, supportedSchemes);
		DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, params);
		
    	CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
		
		// Without an authScope the credentials are not registered for the target, yet addCookie
		// below still uses them for the form login.
		if (authScope != null) credentialsProvider.setCredentials(authScope, credentials);
		
    	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);
		
		// Must run before addCookie so the login request already goes through the proxy route.
		// Proxy credentials are added to the same provider that holds the server credentials.
		setupProxy (httpClient, credentialsProvider);
		
		addCookie(httpClient, monsoonURI, context, credentials);
    	
	    return httpClient;
	}


	/**
	 * Installs proxy handling from the Eclipse proxy service, unless NEVER_USE_PROXY is "true" in
	 * any letter case (null or any other text counts as false) or the service has proxies
	 * disabled. The route planner decides the route for each request, while proxy credentials and
	 * the scheme preference are registered once here.
	 */
	private static void setupProxy(DefaultHttpClient httpClient, CredentialsProvider credentialsProvider) {

		String neverUseProxy= Activator.getDefault().getContext().getProperty(Activator.NEVER_USE_PROXY);
		boolean skipProxy= Boolean.parseBoolean(neverUseProxy);
		if (skipProxy) {
			return;
		}
		final IProxyService proxyService = NetAuthenticator.getProxyService();
		if (!proxyService.isProxiesEnabled()) {
			return;
		}
		ProxyWorkaround.replaceEclipseImplementation();
		httpClient.setRoutePlanner(new HttpRoutePlanner() {
			@Override
			public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
				
                // Starts empty, so a target whose URI cannot be parsed gets a direct route instead
                // of failing.
                IProxyData[] proxies = new IProxyData[0];
				try {
					proxies = proxyService.select(new URI(target.toURI()));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				String[] nonProxiedHosts = proxyService.getNonProxiedHosts();
                for (String hostPattern : nonProxiedHosts) {
					// Quotes the host pattern literally and turns each * into a wildcard by
					// closing the quote, inserting .* and reopening it. For example, "*.local"
					// becomes \Q\E.*\Q.local\E, which matches the whole host name "db.local" but
					// not "local".
					if (Pattern.matches(Pattern.quote(hostPattern).replace("*", "\\E.*\\Q"), target.getHostName())) {
						return new HttpRoute(target, null, isSecureConnection(target));
					}
				}
                
				HttpHost   proxy = null;
				
                // Only entries of type HTTP count, and a later match overwrites an earlier one, so
                // the last HTTP proxy returned by select is the one used.
                for (IProxyData proxyData : proxies)  {
					if (proxyData.getType().equals("HTTP")) {
						proxy = new HttpHost(proxyData.getHost(), proxyData.getPort());
					}
				}
                
				// The secure flag follows the target's scheme, so https targets are tunnelled
				// through the proxy while http requests are forwarded plainly.
				return proxy == null ? new HttpRoute(target, null, isSecureConnection(target))
						: new HttpRoute(target, null, proxy, isSecureConnection(target));
			}

			private boolean isSecureConnection(HttpHost target) {
				return "https".equalsIgnoreCase(target.getSchemeName());
			}
		});
		
		// Each proxy that needs authentication gets a scope for its own host and port, so its user
		// ID and password are sent only to that proxy.
		for (final IProxyData each : proxyService.getProxyData()) {
			if (each.isRequiresAuthentication()) {
				credentialsProvider.setCredentials(new AuthScope(each.getHost(),each.getPort()), new UsernamePasswordCredentials(each.getUserId(), each.getPassword())); 
			}
		}
		// When a proxy offers both Basic and Digest authentication, Basic is tried first.
		List<String> authpref = new ArrayList<String>();
		authpref.add("Basic");
		authpref.add("Digest");
		httpClient.getParams().setParameter("http.auth.proxy-scheme-pref", authpref);
	}


	private static void addCookie(DefaultHttpClient client, URI monsoonURI, IMonsoonContext context, Credentials credentials) {
		if (credentials == null) return;
		
		List<NameValuePair> credentialFields = new ArrayList<NameValuePair>();
		credentialFields.add(new BasicNameValuePair("name", credentials.getUserPrincipal().getName()));
		credentialFields.add(new BasicNameValuePair("password", credentials.getPassword()));
		
		try {
			URI uri = new URI(monsoonURI.toString() + "/" + context.getSessionURI());
			HttpPost cookiepost = new HttpPost(uri);
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(credentialFields, "UTF-8");
			cookiepost.setEntity(formEntity);
			HttpResponse response = client.execute(cookiepost);
			HttpEntity entity = response.getEntity();
			// Consuming the body releases the leased connection back to the pool; otherwise it
			// stays checked out.
			entity.consumeContent();
		} catch (IOException caught) {
			Activator.log("Could not authenticate via Cookie", caught);
		} catch (URISyntaxException caught) {
			Activator.log("Could not construct URI from " + monsoonURI + " and " + context.getSessionURI(), caught);
		}
	}
}
