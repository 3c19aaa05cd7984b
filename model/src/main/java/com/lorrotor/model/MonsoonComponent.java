/*
 * Holds what a slice lists for one component: id, version, name, place, slice, popularity and
 * sites, all fixed at construction. The parent category is the one part set afterwards. equals and
 * hashCode use only the id, so a set keeps one entry per id; for example, "org.a" 1.0 and "org.a"
 * 2.0 from different slices count as one element.
 */
package com.lorrotor.model;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.Version;

/**
 * A component found in a slice. Components of one id are equal, whatever their version, place or
 * slice.
 */
public class MonsoonComponent implements IMonsoonComponent {

	private final String id;
	private final Version version;
	private final String name;
	private final PlaceID place;
	private final SliceID slice;
	private final long popularity;
	/**
	 * The collection given to the constructor is stored as is, and getSites returns that same
	 * collection.
	 */
	private final Collection<ISite> sites;
	/**
	 * The only field that can change; it is null until setParent is called.
	 */
	private IMonsoonCategory parent;

	public MonsoonComponent(String id, Version version, String name, PlaceID place, SliceID slice, long popularity) {
		// Starts the component with a new, empty list of sites.
		this(id, version, name, place, slice, popularity, new ArrayList<ISite>());
	}

	public MonsoonComponent(String id, Version version, String name, PlaceID place, SliceID slice, long popularity,
			Collection<ISite> sites) {
		this.id = id;
		this.version = version;
		this.name = name;
		this.place = place;
		this.slice = slice;
		this.popularity = popularity;
		this.sites = sites;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public long getPopularity() {
		return popularity;
	}

	public Collection<ISite> getSites() {
		return sites;
	}

	public PlaceID getPlace() {
		return place;
	}

	public SliceID getSlice() {
		return slice;
	}

	public IMonsoonCategory getParent() {
		return parent;
	}

	public void setParent(IMonsoonCategory parent) {
		this.parent = parent;
	}

	@Override
	public int hashCode() {
		// Hashes only the id, to agree with equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MonsoonComponent other = (MonsoonComponent) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}
}
