package com.lorrotor.model.persistence;

import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.stubs.host.EclipseHost;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;

/**
 * The host's part and the Monsoon server stand-in for the tests: one host per test run, and the
 * shared stand-in server on MONSOON_PORT (default 5985), started once and stopped at exit.
 */
final class Fixture {

	static final int PORT = Integer.parseInt(System.getenv().getOrDefault("MONSOON_PORT", "5985"));

	private static EclipseHost host;
	private static URI server;

	static synchronized EclipseHost host() throws Exception {
		if (host == null) {
			host = new EclipseHost(Map.of());
			host.start(new Activator());
		}
		return host;
	}

	/**
	 * The shared server, which all tests write to: they use ids of their own.
	 */
	static synchronized URI server() throws Exception {
		host();
		if (server == null) {
			server = startServer(PORT);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> stopServer(PORT)));
			// a configuration, so that the server answers the client's ping
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.resolve("/etc/client.config"))
					.header("Content-Type", "application/json").PUT(BodyPublishers.ofString("{}")).build(),
					BodyHandlers.discarding());
		}
		return server;
	}

	/**
	 * A fresh server of a test's own, to be stopped by the test.
	 */
	static URI startServer(int port) throws Exception {
		host();
		if (run("start.sh", port) != 0) {
			throw new IllegalStateException("The Monsoon server stand-in did not start");
		}
		return URI.create("http://127.0.0.1:" + port);
	}

	static void stopServer(int port) {
		try {
			run("stop.sh", port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int run(String script, int port) throws Exception {
		File dir = new File(System.getProperty("basedir", "."), "../stubs/monsoon-server");
		ProcessBuilder builder = new ProcessBuilder("bash", new File(dir, script).getPath()).inheritIO();
		builder.environment().put("MONSOON_PORT", String.valueOf(port));
		return builder.start().waitFor();
	}
}
