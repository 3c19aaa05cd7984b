/*
 * Pairs a place ID with a slice ID as an immutable value whose equality and hash cover both parts.
 */
package com.lorrotor.model;

public class SliceReference implements ISliceReference {
	final private PlaceID placeID;
	final private SliceID sliceID;
	
	public SliceReference(PlaceID placeID, SliceID sliceID){
		this.placeID = placeID;
		this.sliceID = sliceID;
	}

	public PlaceID getPlaceID() {
		return placeID;
	}

	public SliceID getSliceID() {
		return sliceID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((placeID == null) ? 0 : placeID.hashCode());
		result = prime * result + ((sliceID == null) ? 0 : sliceID.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// Prints the two IDs joined by a colon.
		return placeID.getID() + ":" + sliceID.getID();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SliceReference other = (SliceReference) obj;
		// A null part is equal only to null, matching hashCode, which counts it as 0.
		if (placeID == null) {
			if (other.placeID != null)
				return false;
		} else if (!placeID.equals(other.placeID))
			return false;
		if (sliceID == null) {
			if (other.sliceID != null)
				return false;
		} else if (!sliceID.equals(other.sliceID))
			return false;
		return true;
	}

}
