/*
 * Identifies an installable item by a string id and an OSGi version.
 */
package com.lorrotor.model;

import org.osgi.framework.Version;

public interface ILorrotorInstallable {

	public String getId();

	public Version getVersion();
}
