/*
 * Holds a component's id and OSGi version as an immutable value. equals and hashCode both use the
 * pair, with null allowed in either part, so two installables match only if both id and version
 * match.
 */
package com.lorrotor.model;

import org.osgi.framework.Version;

/**
 * A component of a profile, equal to another of the same id and version.
 */
public class LorrotorInstallable implements ILorrotorInstallable {

	private final String id;
	private final Version version;

	public LorrotorInstallable(String id, Version version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		// The hash is 31 times the id hash plus the version hash, with null counting as 0, which
		// matches what equals compares.
		return 31 * (id == null ? 0 : id.hashCode()) + (version == null ? 0 : version.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The getClass check means an instance of a subclass is never equal to an instance of this
		// class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		LorrotorInstallable other = (LorrotorInstallable) obj;
		return (id == null ? other.id == null : id.equals(other.id))
				&& (version == null ? other.version == null : version.equals(other.version));
	}
}
