/*
 * Starts an OSGi framework through EclipseHost and the bundle Activator, stores a client
 * configuration and a user unless present, then prints a ping, a help URI and the results of a
 * good and a wrong login.
 */
package com.lorrotor.stubs.example;

/*
 * The start of this library: an example that does the host's part (the OSGi framework started
 * in-process, the stand-in proxy service registered, the bundle's Activator started), then
 * connects a Monsoon to the server stand-in and prints the results of a few calls.
 */

import com.lorrotor.model.LorrotorClientConfiguration;
import com.lorrotor.model.User;
import com.lorrotor.model.persistence.LorrotorCredentials;
import com.lorrotor.model.persistence.Monsoon;
import com.lorrotor.model.persistence.Monsoon.MonsoonDatabase;
import com.lorrotor.model.persistence.Monsoon.StandardDB;
import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.stubs.host.EclipseHost;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.jcouchdb.document.BaseDocument;

public class Example {

	public static void main(String[] args) throws Exception {
		URI server = URI.create("http://127.0.0.1:" + System.getenv().getOrDefault("MONSOON_PORT", "5985"));
		EclipseHost host = new EclipseHost(Map.of());
		host.start(new Activator());

		Monsoon monsoon = new Monsoon(server, null, Monsoon.getMonsoonContext());
		LorrotorClientConfiguration configuration = new LorrotorClientConfiguration();
		configuration.setId("client.config");
		configuration.setMonsoonHost(server.getAuthority());
		configuration.setHelpTemplateURI(URI.create("http://*MonsoonHost*/help/*id*"));
		store(monsoon, configuration, StandardDB.ETC.getMonsoonDatabase());

		User user = new User();
		user.setId("org.couchdb.user:alice@example.org");
		user.setSalt("a1b2c3");
		user.setPasswordSHA(String.format("%040x",
				new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("secret".concat("a1b2c3").getBytes("UTF-8")))));
		user.setRoles(List.of("developer"));
		store(monsoon, user, StandardDB.USERS.getMonsoonDatabase());

		System.out.println("ping: " + monsoon.ping());
		System.out.println("configuration: " + monsoon.getConfiguration().getClass().getSimpleName()
				+ ", help: " + monsoon.getHelpURI("getting-started"));
		monsoon.setCredentials(new LorrotorCredentials("alice@example.org", "secret"));
		System.out.println("login of alice@example.org: " + monsoon.getLoginStatus().loginSucceeded()
				+ ", roles " + monsoon.getUser().getRoles());
		monsoon.setCredentials(new LorrotorCredentials("alice@example.org", "wrong"));
		System.out.println("login with a wrong password: " + monsoon.getLoginStatus().loginSucceeded()
				+ " (" + monsoon.getLoginStatus().getMessage() + ")");

		host.stop();
	}

	private static void store(Monsoon monsoon, BaseDocument document, MonsoonDatabase database) throws Exception {
		if (!monsoon.findDocument(document.getClass(), document.getId(), database).found()) {
			monsoon.createDocument(document, database);
		}
	}
}
