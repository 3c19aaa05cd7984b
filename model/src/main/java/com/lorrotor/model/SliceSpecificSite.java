/*
 * Holds the place, slice and site hash that identify one site and rejects null for any of them at
 * construction. writeSite copies the three values into a string map, and getURI puts them as a
 * path into a base string. equals and hashCode both use all three fields, so sites with the same
 * place, slice and hash compare equal.
 */
package com.lorrotor.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Site of one slice in one place, named by a site hash. All three parts are required.
 */
public class SliceSpecificSite implements ISite {

	PlaceID place;
	SliceID slice;
	String siteHash;		

	/**
	 * Each check throws IllegalArgumentException naming the argument, and all checks run before
	 * any field is assigned.
	 */
	public SliceSpecificSite(PlaceID place, SliceID slice, String siteHash) {
		checkNotNull(place,"placeID");
		checkNotNull(slice,"slice");
		checkNotNull(siteHash,"site");
		this.place = place;
		this.slice = slice;
		this.siteHash = siteHash;
	}

	/**
	 * Writes under the keys "place", "slice" and "site", replacing entries already there.
	 */
	public void writeSite(Map<String, String> map) {
		map.put(SiteFactory.PLACE, place.getID());
		map.put(SiteFactory.SLICE, slice.getID());
		map.put(SiteFactory.SITE, siteHash);
	}

	public URI getURI(String base) {
		String location = base.replace("*slice*", place.getID() + "/"
				+ slice.getID() + "/" + siteHash);
		URI uri;
		try {
			uri = new URI(location);
		} catch (URISyntaxException e) {
			// A string that fails URI parsing prints its stack trace and yields null rather than
			// throwing, so callers receive null.
			e.printStackTrace();
			uri = null;
		}
		return uri;

	}

	public String getSiteHash() {
		return siteHash;
	}

	public PlaceID getPlaceId() {
		return place;
	}

	public SliceID getSliceID() {
		return slice;
	}
	
	/**
	 * Uses the same three fields as equals, so equal sites get equal hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((place == null) ? 0 : place.hashCode());
		result = prime * result + ((siteHash == null) ? 0 : siteHash.hashCode());
		result = prime * result + ((slice == null) ? 0 : slice.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class must match, so an instance of a subclass never equals a
		// SliceSpecificSite.
		if (getClass() != obj.getClass())
			return false;
		SliceSpecificSite other = (SliceSpecificSite) obj;
		if (place == null) {
			if (other.place != null)
				return false;
		} else if (!place.equals(other.place))
			return false;
		if (siteHash == null) {
			if (other.siteHash != null)
				return false;
		} else if (!siteHash.equals(other.siteHash))
			return false;
		if (slice == null) {
			if (other.slice != null)
				return false;
		} else if (!slice.equals(other.slice))
			return false;
		return true;
	}
	
	private void checkNotNull(Object object, String name) {
		if (object == null)
			throw new IllegalArgumentException(name + " cannot be null.");
	}


	
}
