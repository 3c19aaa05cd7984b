package com.lorrotor.model;

/**
 * The id of a place, as a value.
 */
public class PlaceID {

	/**
	 * The id of no place.
	 */
	public static final PlaceID PLACEHOLDER = new PlaceID("placeholder");

	private final String id;

	public PlaceID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public int hashCode() {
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
		PlaceID other = (PlaceID) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public String toString() {
		return id;
	}
}
