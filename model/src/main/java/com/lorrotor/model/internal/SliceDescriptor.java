/*
 * Builds a slice, or a fragment when a fragment mask is present, from a metadata map of string
 * values, and writes such a map back through getMetadataEntry. Until setPlace is called, the
 * format and place id come from the map alone. After setPlace, getPlaceId returns the place's id,
 * getFormat falls back to the place's format when the map had none, and getSliceFramgent asks the
 * place for the fragment. Equality and hashing both go through getPlaceId plus the slice id, so
 * setPlace can change the hash code of a descriptor that has already been created.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.ISlice;
import com.lorrotor.model.ISliceFragment;
import com.lorrotor.model.ISliceReference;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SliceFragment;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.SliceReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A slice, or a fragment when the entry has a fragment mask, read from the map that
 * getMetadataEntry writes. Its place is set later, when the place takes it. Like Slice, it is
 * equal to any slice of the same place and slice id.
 */
public class SliceDescriptor implements ISliceFragment {

	/**
	 * These keys are shared by the constructor, which reads the map, and getMetadataEntry, which
	 * writes it, so the two directions stay aligned.
	 */
	static final String ID = "id";
	static final String STAGE = "stage";
	static final String FORMAT = "format";
	static final String PLACE = "place";
	static final String FRAGMENT_MASK = "fragmentMask";
	static final String REFERENCES = "references";

	private final SliceID sliceID;
	private final Stage stage;
	private final Format format;
	private final PlaceID placeId;
	private final SliceFragment.FragmentMask fragmentMask;
	private final Set<ISliceReference> references = new HashSet<ISliceReference>();
	/**
	 * The place is null until setPlace is called; every getter that depends on the place checks
	 * for null first.
	 */
	private Place place;

	public SliceDescriptor(Map<?, ?> entry) {
		sliceID = new SliceID((String) entry.get(ID));
		// A missing stage defaults to STABLE. A present stage must be the exact name of an enum
		// constant, otherwise valueOf throws IllegalArgumentException.
		stage = entry.get(STAGE) == null ? Stage.STABLE : Stage.valueOf((String) entry.get(STAGE));
		// The format is kept null when it is absent rather than defaulted, so that getFormat can
		// later fall back to the place's format.
		format = entry.get(FORMAT) == null ? null : Format.valueOf((String) entry.get(FORMAT));
		placeId = entry.get(PLACE) == null ? null : new PlaceID((String) entry.get(PLACE));
		fragmentMask = entry.get(FRAGMENT_MASK) == null ? null
				: SliceFragment.FragmentMask.valueOf((String) entry.get(FRAGMENT_MASK));
		if (entry.get(REFERENCES) != null) {
			// Each reference is stored as SliceReference.toString writes it: "place:slice".
			for (Object each : (List<?>) entry.get(REFERENCES)) {
				String reference = (String) each;
				// The split uses the last colon, so a place id that itself contains colons stays
				// whole: "base:1.0.0" gives place "base" and slice "1.0.0". A string with no colon
				// gives -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
				int colon = reference.lastIndexOf(':');
				references.add(new SliceReference(new PlaceID(reference.substring(0, colon)),
						new SliceID(reference.substring(colon + 1))));
			}
		}
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public SliceID getSliceID() {
		return sliceID;
	}

	/**
	 * This returns the field itself, so changes a caller makes to the set, like those made through
	 * addReference, are seen by every holder of this descriptor.
	 */
	public Set<ISliceReference> getReferences() {
		return references;
	}

	public void addReference(ISliceReference sliceReference) {
		references.add(sliceReference);
	}

	public boolean isUndefined() {
		return sliceID.isUndefined();
	}

	public Stage getStage() {
		return stage;
	}

	public Format getFormat() {
		// Example: with no format in the map and a place whose format is SITES, the result is
		// SITES; with no place set, the result is null.
		if (format == null && place != null) {
			return place.getFormat();
		}
		return format;
	}

	public PlaceID getPlaceId() {
		// Once a place is set, its id takes precedence over the id read from the map.
		return place != null ? place.getPlaceID() : placeId;
	}

	public SliceFragment.FragmentMask getFragmentMask() {
		return fragmentMask;
	}

	/**
	 * A fragment has no fragment of its own, and a slice finds its fragment in its place.
	 */
	public ISliceFragment getSliceFramgent() {
		// A fragment never has a fragment of its own, and an unplaced slice has nowhere to look
		// one up, so both cases return null.
		if (fragmentMask != null || place == null) {
			return null;
		}
		return place.getSliceFragment(sliceID);
	}

	public Map<String, Object> getMetadataEntry() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(ID, sliceID.getID());
		// Stage is never null, because the constructor defaults it, so it is always written; the
		// other keys are written only when they have a value.
		result.put(STAGE, stage.toString());
		if (format != null) {
			result.put(FORMAT, format.toString());
		}
		// This goes through getPlaceId, so a placed descriptor writes its place's id rather than
		// the one it was read with.
		if (getPlaceId() != null) {
			result.put(PLACE, getPlaceId().getID());
		}
		if (fragmentMask != null) {
			result.put(FRAGMENT_MASK, fragmentMask.toString());
		}
		return result;
	}

	public int compareTo(ISlice other) {
		// The order depends only on the slice id, while equals also compares places. A null
		// argument compares as 0, the same as an equal slice.
		return other == null ? 0 : sliceID.compareTo(other.getSliceID());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The place id's hash is folded in first, with 0 for a null place, then the slice id's
		// hash, following the 31-multiplier pattern.
		int result = prime + (getPlaceId() == null ? 0 : getPlaceId().hashCode());
		return prime * result + sliceID.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any ISlice is accepted, not only descriptors, so a Slice with the same place id and
		// slice id counts as equal, as the class comment states.
		if (!(obj instanceof ISlice)) {
			return false;
		}
		ISlice other = (ISlice) obj;
		PlaceID otherPlace = other.getPlaceId();
		return (getPlaceId() == null ? otherPlace == null : getPlaceId().equals(otherPlace))
				&& sliceID.equals(other.getSliceID());
	}

	@Override
	public String toString() {
		return sliceID.toString();
	}
}
