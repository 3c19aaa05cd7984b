/*
 * Holds a URI together with a list of versioned component ids, and answers whether any components
 * are attached.
 */
package com.lorrotor.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ComponentLocation implements IComponentLocation {
	private final URI uri;
	private final List<VersionedId> components;

	public ComponentLocation(URI uri,List<VersionedId> components) {
		this.uri = uri;
		// A null list becomes an empty ArrayList, and a given list is stored as is, so
		// getComponents hands back that same list and callers' changes show through.
		this.components = components != null ? components : new ArrayList<VersionedId>();
	}

	public ComponentLocation(URI location) {
		this(location,null);
	}

	@Override
	public URI getLocation() {
		return uri;
	}

	@Override
	public boolean hasComponents() {
		if(components != null && components.isEmpty() == false) {
			return true;
		}
		return false;
	}

	@Override
	public List<VersionedId> getComponents() {
		return components;
	}
}
