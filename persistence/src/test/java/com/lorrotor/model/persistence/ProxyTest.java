/*
 * Tests how Monsoon's HTTP client follows the host's proxy service. Before each test, a loopback
 * proxy on a daemon thread forwards GET requests and records each request line. After each test,
 * the proxy data, the non-proxied hosts and the NEVER_USE_PROXY property are reset and the socket
 * is closed. One test checks that a proxy change reroutes later requests, that proxy credentials
 * answer Authenticator, that excluded hosts and schemes bypass the proxy, and that the property
 * turns proxies off. The other checks that one client is handed out until it is released.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.monsoon.ApacheContext;
import com.lorrotor.stubs.host.ProxyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connections through the proxies of the host's proxy service, and the reuse of the HTTP client.
 */
public class ProxyTest {

	/**
	 * Synchronized because the proxy thread adds to it while the test thread reads it.
	 */
	private final List<String> proxied = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket proxy;
	private ProxyService proxyService;

	/**
	 * A forwarding HTTP proxy for GET requests that records each request line.
	 */
	@Before
	public void startProxy() throws Exception {
		proxyService = Fixture.host().getProxyService();
		// Port 0 picks a free port, the backlog is 50, and it listens on the loopback address
		// only.
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Serves one connection at a time. Once the socket is closed, accept throws, the exception
		// is ignored and the loop ends because isClosed is true.
		Thread thread = new Thread(() -> {
			while (!proxy.isClosed()) {
				try (Socket client = proxy.accept()) {
					forward(client);
				} catch (IOException closed) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void forward(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		String[] request = readLine(in).split(" ");
		proxied.add(request[0] + " " + request[1]);
		URI target = URI.create(request[1]);
		StringBuilder head = new StringBuilder(request[0] + " " + target.getRawPath()
				+ (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()) + " HTTP/1.0\r\n");
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (!line.toLowerCase().matches("(proxy-)?connection:.*")) {
				head.append(line).append("\r\n");
			}
		}
		head.append("Connection: close\r\n\r\n");
		try (Socket server = new Socket(target.getHost(), target.getPort())) {
			server.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			server.getInputStream().transferTo(client.getOutputStream());
		}
	}

	/**
	 * Reads bytes up to LF or end of stream, dropping CR. A blank line or end of stream gives "",
	 * which ends the header loop; ISO-8859-1 maps each byte to one char.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	@After
	public void stopProxy() throws Exception {
		// Resets the host's proxy service and the property so the next test starts with no proxy.
		proxyService.setProxyData(new IProxyData[0]);
		proxyService.setNonProxiedHosts(new String[0]);
		System.clearProperty(Activator.NEVER_USE_PROXY);
		proxy.close();
	}

	@Test
	public void requestsGoThroughTheProxyOfTheProxyService() throws Exception {
		URI server = Fixture.server();
		Monsoon monsoon = new Monsoon(server, null, new ApacheContext());
		// Before any proxy data is set, the request goes direct and nothing is recorded.
		monsoon.computeUUID();
		assertTrue(proxied.isEmpty());

		// a change of the proxies resets the client, and the next one goes through the proxy
		ProxyData data = new ProxyData(IProxyData.HTTP_PROXY_TYPE, "127.0.0.1", proxy.getLocalPort(), true, "test");
		data.setUserid("proxy-user");
		data.setPassword("proxy-password");
		proxyService.setProxyData(new IProxyData[] {data});
		// Sends a request every 100 ms, up to 50 times (5 s), until the proxy records one.
		for (int i = 0; i < 50 && proxied.isEmpty(); i++) {
			Thread.sleep(100);
			monsoon.computeUUID();
		}
		// Through a proxy, the request line carries the absolute URI of the server.
		assertEquals("GET " + server + "/etc/uuid", proxied.get(0));

		// the proxy's user and password answer the proxy's challenge
		PasswordAuthentication answer = Authenticator.requestPasswordAuthentication("127.0.0.1", null,
				proxy.getLocalPort(), "http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
		// Port 1 has no proxy data, so the answer there is null.
		assertEquals("proxy-user", answer.getUserName());
		assertEquals("proxy-password", new String(answer.getPassword()));
		assertEquals(null, Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1, "http", "proxy", "basic",
				null, Authenticator.RequestorType.PROXY));

		// the server's host and the hosts of a pattern go without the proxy, as does a scheme it does not serve
		proxyService.setNonProxiedHosts(new String[] {server.getHost(), "*.example.org"});
		// Once the server's host is excluded, a request adds nothing to the list.
		int count = proxied.size();
		assertNotNull(monsoon.computeUUID());
		assertEquals(count, proxied.size());
		HttpClient clients = monsoon.getContext().getHttpClient();
		DefaultHttpClient client = clients.getHttpClient(server, monsoon.getContext());
		// The server's host, a host matching "*.example.org" and an https target all get a route
		// without a proxy host.
		assertNull(client.getRoutePlanner().determineRoute(new HttpHost(server.getHost(), server.getPort()), null, null).getProxyHost());
		assertNull(client.getRoutePlanner().determineRoute(new HttpHost("a.example.org"), null, null).getProxyHost());
		assertNull(client.getRoutePlanner().determineRoute(new HttpHost("other", 443, "https"), null, null).getProxyHost());
		clients.releaseHttpClient(client);

		proxyService.setNonProxiedHosts(new String[0]);
		// The proxy data is still set, but with NEVER_USE_PROXY set and the connections released,
		// the next request goes direct.
		System.setProperty(Activator.NEVER_USE_PROXY, "true");
		monsoon.releaseConnections();
		count = proxied.size();
		monsoon.computeUUID();
		assertEquals(count, proxied.size());
	}

	@Test
	public void theClientIsReusedUntilItIsReleased() throws Exception {
		URI server = Fixture.server();
		Monsoon monsoon = new Monsoon(server, null, new ApacheContext());
		HttpClient clients = monsoon.getContext().getHttpClient();
		DefaultHttpClient first = clients.getHttpClient(server, monsoon.getContext());
		// While held, the same client is returned. Releasing it twice and then calling
		// releaseConnections makes the next call build a new one, and the Monsoon is still not
		// expired.
		assertSame(first, clients.getHttpClient(server, monsoon.getContext()));
		clients.releaseHttpClient(first);
		clients.releaseHttpClient(first);
		monsoon.releaseConnections();
		DefaultHttpClient second = clients.getHttpClient(server, monsoon.getContext());
		assertNotSame(first, second);
		clients.releaseHttpClient(second);
		assertFalse(monsoon.isExpired());
	}
}
