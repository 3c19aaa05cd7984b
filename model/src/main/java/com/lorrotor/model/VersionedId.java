/*
 * Pairs an id with an OSGi version as an immutable value, with equality and hash over both parts.
 */
package com.lorrotor.model;

import org.osgi.framework.Version;

public class VersionedId {
	private final String id;
	private final Version version;
	
	public VersionedId(final String id, Version version) {
		this.id = id;
		// A null version becomes the empty version, while the string constructor hands its text to
		// Version.parseVersion, which throws on malformed input.
		this.version = version == null ? Version.emptyVersion : version;
	}
	public VersionedId(final String id, final String version) {
		this.id = id;
		this.version = Version.parseVersion(version);
	}
	public String getId() {
		return id;
	}
	
	public Version getVersion() {
		return version;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof VersionedId)) return false;
		VersionedId vname = (VersionedId) obj;
		if (this.id.equals(vname.id) && this.version.equals(vname.version))
			return true;
		return false;
	}
	
	public int hashCode() {
		return id.hashCode() * 31 + version.hashCode();
	}
	
	@Override
	public String toString() {
		// The empty version prints as the bare id, and others print as id/version, such as
		// foo/1.2.0.
		return Version.emptyVersion.equals(version) ? id : id + '/' + version.toString();
	}
}
