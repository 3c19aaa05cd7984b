/*
 * Represents a slice tied to its place, made of a slice ID, a release stage, a format and a
 * mutable set of references. Equality and hashing use only the place's ID and the slice ID,
 * ordering uses only the slice ID, and stage, format and references play no part. The format may
 * be null, in which case the place's current format applies; fragment lookup is also delegated to
 * the place.
 */
package com.lorrotor.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Slice implements ISlice {

  private final SliceID sliceID;
  private final Stage stage;
  private final Set<ISliceReference> references;
  // if this is null, look up the place for the default format
  private final Format format;
  private final Place place;

  public Slice(Place place, SliceID sliceID) {
    // Defaults to the STABLE stage, the SITES format and a fresh, empty reference set.
    this(place, sliceID, ISlice.Stage.STABLE, ISlice.Format.SITES, new HashSet<ISliceReference>());
  }

  public Slice(Place place, SliceID sliceID, ISlice.Stage stage) {
    this(place, sliceID, stage, ISlice.Format.SITES, new HashSet<ISliceReference>());
  }

  public Slice(Place place, SliceID sliceID, ISlice.Stage stage, ISlice.Format format, Set<ISliceReference> references) {
    checkNotNull(sliceID, "sliceID");
    checkNotNull(place, "place");
    checkNotNull(stage, "stage");
    // format is the only argument allowed to be null.
    checkNotNull(references, "references");

    this.place = place;
    this.sliceID = sliceID;
    this.stage = stage;
    this.format = format;
    this.references = references;
  }

  @Override
  public SliceID getSliceID() {
    return sliceID;
  }

  @Override
  public Format getFormat() {
    if (this.format == null) {
      // A null format follows the place, so changing the place's format changes this slice's
      // answer.
      return place.getFormat();
    }
    return format;
  }

  @Override
  public boolean isUndefined() {
    return sliceID.isUndefined();
  }

  @Override
  @Deprecated
  public String toString() {
    return sliceID.toString();
  }

  @Override
  public int compareTo(ISlice other) {
    int result = 0;
    if (other != null) {
      // A null argument compares as equal (0); otherwise the slice IDs decide the order.
      result = sliceID.compareTo(other.getSliceID());
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The place ID is read on each call, so the hash follows any later change to the place's ID.
    result = prime * result + ((place.getPlaceID() == null) ? 0 : place.getPlaceID().hashCode());
    result = prime * result + ((sliceID == null) ? 0 : sliceID.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Slice other = (Slice) obj;
    if (place.getPlaceID() == null) {
      if (other.place.getPlaceID() != null) {
        return false;
      }
    } else if (!place.getPlaceID().equals(other.place.getPlaceID())) {
      return false;
    }
    if (sliceID == null) {
      if (other.sliceID != null) {
        return false;
      }
    } else if (!sliceID.equals(other.sliceID)) {
      return false;
    }

    return true;
  }

  private void checkNotNull(Object object, String name) {
    if (object == null) {
      throw new IllegalArgumentException(name + " cannot be null.");
    }
  }

  @Override
  public Stage getStage() {
    return stage;
  }

  @Override
  public Set<ISliceReference> getReferences() {
    return references;
  }

  @Override
  public void addReference(ISliceReference sliceReference) {
    references.add(sliceReference);
  }

  @Override
  public PlaceID getPlaceId() {
    return place.getPlaceID();
  }

  @Override
  public Map<String, Object> getMetadataEntry() {
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("id", sliceID.getID());
    result.put("stage", getStage().toString());
    // The format is written only when it was set explicitly, so an inherited format is left out of
    // the metadata.
    if (format != null) {
      result.put("format", format.toString());
    }
    result.put("place", getPlaceId().getID());

    return result;
  }

  @Override
  public ISliceFragment getSliceFramgent() {
    // Returns whatever the place finds for this slice ID, which may be null.
    return place.getSliceFragment(sliceID);
  }

}
