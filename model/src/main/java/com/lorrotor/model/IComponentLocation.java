/*
 * A URI location with an optional list of versioned component ids.
 */
package com.lorrotor.model;

import java.net.URI;
import java.util.List;

public interface IComponentLocation {

	public URI getLocation();

	public  boolean hasComponents();

	public List<VersionedId> getComponents();

}
