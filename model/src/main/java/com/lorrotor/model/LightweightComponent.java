/*
 * A component known only by its id: the name equals the id, the version is 0.0.0, popularity is
 * zero, there are no sites, and place and slice are PlaceID.PLACEHOLDER and SliceID.UNDEFINED.
 * Only the parent can change.
 */
package com.lorrotor.model;

import java.util.Collection;
import java.util.Collections;

import org.osgi.framework.Version;

public class LightweightComponent implements IMonsoonComponent {

	private final String id;

	private IMonsoonCategory parent;
	
	public LightweightComponent(String id) {
		this.id = id;
	}
	
	@Override
	public IMonsoonCategory getParent() {
		return parent;
	}

	@Override
	public void setParent(IMonsoonCategory parent) {
		this.parent = parent;
	}

	@Override
	public Version getVersion() {
		return new Version("0.0.0");
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public long getPopularity() {
		return 0l;
	}

	@Override
	public Collection<ISite> getSites() {
		// Collections.emptyList is immutable, so callers cannot add sites to the returned
		// collection.
		return Collections.emptyList();
	}

	@Override
	public PlaceID getPlace() {
		return PlaceID.PLACEHOLDER;
	}

	@Override
	public SliceID getSlice() {
		return SliceID.UNDEFINED;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Lightweight Component ( ");
		s.append(id);
		s.append(" )");
		return s.toString();
	}

}
