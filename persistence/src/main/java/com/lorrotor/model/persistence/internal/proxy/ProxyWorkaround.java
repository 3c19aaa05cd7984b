/*
 * Installs a NetAuthenticator as the JVM-wide default java.net.Authenticator.
 */
package com.lorrotor.model.persistence.internal.proxy;

import java.net.Authenticator;

public class ProxyWorkaround {

	public static void replaceEclipseImplementation() {
		Authenticator.setDefault(new NetAuthenticator());
	}
	
}
