/*
 * Models a place as a CouchDB document that holds a set of versioned slices and a set of slice
 * fragments, and answers which slice or fragment applies to a given slice ID. Slices and fragments
 * come in through add, addFragment and the setters. These reject null, attach SliceDescriptor
 * instances to this place and drop undefined entries. The version-based lookups parse slice IDs as
 * OSGi versions. getSlice narrows the candidates by update strategy and then takes the newest one,
 * stable if possible. getSliceFragment filters fragments by their mask and returns the most
 * specific match.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.PlaceIDConverter;
import com.lorrotor.model.internal.SliceConverter;
import com.lorrotor.model.internal.SliceDescriptor;
import com.lorrotor.model.internal.SliceFragmentConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jcouchdb.document.BaseDocument;
import org.osgi.framework.Version;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public class Place extends BaseDocument {

  /**
   * A single shared instance; its slice and fragment sets are as mutable as those of any other
   * place.
   */
  public static final Place UNDEFINED = new Place(PlaceID.PLACEHOLDER);

  //
  // Attributes
  //
  private static final String PLACE_DOCTYPE = "place";
  /**
   * These are hash sets, so a slice equal to one already stored is not kept twice; for Slice,
   * equal means the same place ID and slice ID.
   */
  private Set<ISlice> slices = new HashSet<ISlice>();
  private Set<ISliceFragment> fragments = new HashSet<ISliceFragment>();
  private PlaceID placeId;
  private String name;
  private String owner;
  /**
   * Slices built with a null format read this value through their place.
   */
  private ISlice.Format format = ISlice.Format.SITES;

  //
  // API
  //
  public Place() {
  }

  /**
   * Unlike setPlaceID, this constructor leaves the CouchDB document ID unset.
   */
  public Place(PlaceID id) {
    this.placeId = id;
  }

  @JSONProperty(value = "placeId", ignoreIfNull = true)
  @JSONConverter(type = PlaceIDConverter.class)
  public PlaceID getPlaceID() {
    return placeId;
  }

  public void setPlaceID(PlaceID placeId) {
    this.placeId = placeId;
    // The document ID is derived from the place ID, e.g. ID "abc" gives "place.conf-abc"; placeId
    // must be non-null because its ID is read here.
    setId("place.conf-" + placeId.getID());
  }

  @JSONProperty(value = "name", ignoreIfNull = true)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOwner(String userId) {
    this.owner = userId;
  }

  @JSONProperty(value = "owner", ignoreIfNull = true)
  public String getOwner() {
    return owner;
  }

  @JSONProperty("doctype")
  public String getDoctype() {
    return PLACE_DOCTYPE;
  }

  // ----- Slices -----
  @JSONProperty(value = "slices", ignoreIfNull = true)
  @JSONConverter(type = SliceConverter.class)
  public Collection<ISlice> getSlices() {
    return slices;
  }

  public void setSlices(Collection<ISlice> input) {
    // The setter replaces the set rather than merging into it, and each input goes through add; a
    // null element throws partway, leaving only the slices added before it.
    this.slices.clear();

    for (ISlice slice : input) {
      add(slice);
    }
  }

  @JSONProperty(value = "fragments", ignoreIfNull = true)
  @JSONConverter(type = SliceFragmentConverter.class)
  public Collection<ISliceFragment> getFragments() {
    return fragments;
  }

  public void setFragments(Collection<ISliceFragment> input) {
    this.fragments.clear();

    for (ISliceFragment slice : input) {
      addFragment(slice);
    }
  }

  @JSONProperty(ignore = true)
  public ISliceFragment getSliceFragment(SliceID sliceID) {

    // Fragments are grouped by mask in enum order MAJOR, MINOR, MICRO, NONE, and each group is
    // sorted ascending, so the last element is the highest fragment of the most specific matching
    // mask. Example: for slice 2.3.5, fragments 1.0.0/MAJOR and 2.3.0/MINOR both match, the list
    // is [1.0.0, 2.3.0], and the MINOR one is returned.
    List<ISliceFragment> matchingFragments = sortFragments(getMatchingFragments(sliceID));

    if (matchingFragments.isEmpty()) {
      // When no fragment matches, the result is null rather than an undefined sentinel.
      return null;
    }

    return matchingFragments.get(matchingFragments.size() - 1);
  }

  private List<ISliceFragment> sortFragments(Collection<ISliceFragment> matchingFragments) {

    List<ISliceFragment> result = new ArrayList<ISliceFragment>();

    // The iteration follows the enum's declaration order, so reordering FragmentMask changes which
    // fragment getSliceFragment prefers.
    for (SliceFragment.FragmentMask mask : SliceFragment.FragmentMask.values()) {
      Collection<ISliceFragment> maskedFragments = getFragments(matchingFragments, mask);
      result.addAll(orderFragments(maskedFragments));
    }

    return result;
  }

  private List<ISliceFragment> orderFragments(Collection<ISliceFragment> maskedFragments) {
    List<ISliceFragment> result = new ArrayList<ISliceFragment>(maskedFragments);
    // Uses the fragments' natural ordering, which for Slice compares slice IDs.
    Collections.sort(result);
    return result;
  }

  private Collection<ISliceFragment> getFragments(Collection<ISliceFragment> matchingFragments,
    SliceFragment.FragmentMask mask) {
    Collection<ISliceFragment> result = new ArrayList<ISliceFragment>();
    for (ISliceFragment fragment : matchingFragments) {
      if (fragment.getFragmentMask() == mask) {
        result.add(fragment);
      }
    }
    return result;
  }

  @JSONProperty(ignore = true)
  public void addFragment(ISliceFragment slice) {
    checkSlice(slice);
    // The back-reference is set before the undefined check, so an undefined descriptor is still
    // attached to this place although it is never stored.
    if (slice instanceof SliceDescriptor) {
      ((SliceDescriptor) slice).setPlace(this);
    }
    if (slice.isUndefined()) {
      return;
    }

    fragments.add(slice);
  }

  @JSONProperty(ignore = true)
  public void add(ISlice slice) {
    checkSlice(slice);
    if (slice instanceof SliceDescriptor) {
      ((SliceDescriptor) slice).setPlace(this);
    }
    if (slice.isUndefined()) {
      return;
    }

    slices.add(slice);
  }

  @JSONProperty(ignore = true)
  public void remove(ISlice slice) {
    checkSlice(slice);
    if (slice.isUndefined()) {
      return;
    }

    // Removal goes by set equality, so any stored slice with the same place ID and slice ID is
    // removed, not only this instance.
    slices.remove(slice);
  }

  @JSONProperty(ignore = true)
  public ISlice getLatestSlice() {
    ISlice result = ISlice.UNDEFINED;
    Collection<ISlice> candidates = getSlices();
    for (ISlice candidate : candidates) {
      // The search starts from the ID of ISlice.UNDEFINED, so only candidates ordered above it
      // count, and among STABLE candidates the highest ID wins.
      if (candidate.getSliceID().compareTo(result.getSliceID()) > 0) {
        if (candidate.getStage() == ISlice.Stage.STABLE) {
          result = candidate;
        }
      }
    }

    if (result.equals(ISlice.UNDEFINED)) {
      // With no stable slice, the search is repeated with unstable slices included, so an unstable
      // slice is returned only when nothing stable exists.
      result = getLatestSlice(true);
    }

    return result;
  }

  @JSONProperty(ignore = true)
  public ISlice getLatestSlice(boolean considerUnstable) {
    ISlice result = ISlice.UNDEFINED;
    Collection<ISlice> candidates = getSlices();
    for (ISlice candidate : candidates) {
      if (candidate.getSliceID().compareTo(result.getSliceID()) > 0) {
        // With considerUnstable false, only STABLE slices qualify, and UNDEFINED is returned when
        // none does.
        if (candidate.getStage() == ISlice.Stage.STABLE || considerUnstable) {
          result = candidate;
        }
      }
    }

    return result;
  }

  public ISlice getSlice(SliceID base, LorrotorProfile.UpdateStrategy strategy, boolean considerUnstable) {
    ISlice result = ISlice.UNDEFINED;
    // The base ID is parsed as an OSGi version, and a malformed ID throws
    // IllegalArgumentException. ALL takes every slice, CRITICAL keeps the same major.minor.micro,
    // SERVICE the same major.minor, MINOR the same major, and MAJOR every slice. Example: base
    // 1.2.3 with SERVICE keeps 1.2.0 and 1.2.9 but not 1.3.0. A null or unlisted strategy returns
    // UNDEFINED.
    if (LorrotorProfile.UpdateStrategy.ALL.equals(strategy)) {
      result = getLatestSlice(considerUnstable);

    } else if (LorrotorProfile.UpdateStrategy.STICKY.equals(strategy)) {
      // STICKY ignores considerUnstable and returns the base slice whatever its stage, or
      // UNDEFINED if it is not stored.
      result = getSlice(base);

    } else if (LorrotorProfile.UpdateStrategy.CRITICAL.equals(strategy)) {

      Version version = new Version(base.getID());
      Collection<ISlice> candidates = getSlicesMatching(version.getMajor(), version.getMinor(), version.getMicro());

      result = getLatestSlice(candidates, considerUnstable);

    } else if (LorrotorProfile.UpdateStrategy.SERVICE.equals(strategy)) {
      Version version = new Version(base.getID());
      Collection<ISlice> candidates = getSlicesMatching(version.getMajor(), version.getMinor(), -1);

      result = getLatestSlice(candidates, considerUnstable);
    } else if (LorrotorProfile.UpdateStrategy.MINOR.equals(strategy)) {
      Version version = new Version(base.getID());
      Collection<ISlice> candidates = getSlicesMatching(version.getMajor(), -1, -1);

      result = getLatestSlice(candidates, considerUnstable);
    } else if (LorrotorProfile.UpdateStrategy.MAJOR.equals(strategy)) {
      Collection<ISlice> candidates = getSlicesMatching(-1, -1, -1);
      result = getLatestSlice(candidates, considerUnstable);
    }

    return result;
  }

  private ISlice getLatestSlice(Collection<ISlice> collection, boolean considerUnstable) {

    if (collection.isEmpty()) {
      return ISlice.UNDEFINED;
    }

    // Sorts the candidates ascending and scans from the top, returning the highest stable slice,
    // or simply the highest one when considerUnstable is set.
    List<ISlice> results = new ArrayList<ISlice>(collection);
    Collections.sort(results);

    for (int i = results.size() - 1; i >= 0; i--) {
      if (considerUnstable || results.get(i).getStage().equals(ISlice.Stage.STABLE)) {
        return results.get(i);
      }
    }

    // Reached only when considerUnstable is false and no candidate is stable; the highest unstable
    // slice is returned rather than UNDEFINED.
    return results.get(results.size() - 1);
  }

  private Collection<ISlice> getSlicesMatching(int major, int minor, int micro) {
    Collection<ISlice> result = new ArrayList<ISlice>();

    for (ISlice slice : slices) {
      // Every stored slice ID is parsed as an OSGi version, so one malformed ID ends the whole
      // lookup with IllegalArgumentException.
      Version version = new Version(slice.getSliceID().getID());

      // -1 acts as a wildcard for the respective version segment
      if ((version.getMicro() == micro || micro == -1)
        && (version.getMinor() == minor || minor == -1)
        && (version.getMajor() == major || major == -1)) {
        result.add(slice);
      }
    }

    return result;
  }

  private ISlice getSlice(SliceID base) {
    for (ISlice slice : slices) {
      // Uses exact SliceID equality and returns the first match in set iteration order.
      if (base.equals(slice.getSliceID())) {
        return slice;
      }
    }

    return ISlice.UNDEFINED;
  }

  @JSONProperty(ignore = true)
  public boolean contains(SliceID wanted) {
    // An undefined ID short-circuits to false without a lookup.
    if (wanted.isUndefined()) {
      return false;
    }

    ISlice matchingSlice = getMatchingSlice(wanted);

    return !matchingSlice.isUndefined();
  }

  @JSONProperty(ignore = true)
  public ISlice getMatchingSlice(SliceID wantedSliceID) {
    ISlice result = ISlice.UNDEFINED;
    Collection<ISlice> candidates = getSlices();
    // The scan does not stop at a match, so if several slices share the ID, the one iterated last
    // wins; UNDEFINED when none matches.
    for (ISlice candidate : candidates) {
      if (wantedSliceID.equals(candidate.getSliceID())) {
        result = candidate;
      }
    }

    return result;
  }

  @JSONProperty(ignore = true)
  public boolean isEmpty() {
    // Only slices count, so a place that has fragments but no slices is empty.
    return getSlices().isEmpty();
  }

  @JSONProperty(ignore = true)
  public void addAll(Collection<? extends ISlice> toAdd) {
    for (ISlice each : toAdd) {
      if (each instanceof SliceDescriptor) {
        ((SliceDescriptor) each).setPlace(this);
      }
      // add sets the same back-reference again, rejects null and skips undefined slices.
      add(each);
    }
  }

  private void checkSlice(ISlice slice) {
    if (slice == null) {
      throw new IllegalArgumentException("Slice cannot be null");
    }
  }

  public void setFormat(ISlice.Format value) {
    this.format = value;
  }

  @JSONProperty(value = "format", ignoreIfNull = true)
  public ISlice.Format getFormat() {
    return format;
  }

  @JSONProperty(ignore = true)
  private Collection<ISliceFragment> getMatchingFragments(SliceID sliceID) {

    Collection<ISliceFragment> result = new ArrayList<ISliceFragment>();

    Collection<ISliceFragment> fragments = getFragments();
    // An empty list stands in when getFragments returns null.
    if (fragments == null) {
      return Collections.emptyList();
    }

    for (ISliceFragment sliceFragment : fragments) {

      if (fragmentMatches(sliceFragment, sliceID)) {
        result.add(sliceFragment);
      }

    }

    return result;
  }

  private boolean fragmentMatches(ISliceFragment sliceFragment, SliceID sliceID) {
    try {
      Version fragmentVersion = Version.parseVersion(sliceFragment.getSliceID().getID());
      Version sliceVersion = Version.parseVersion(sliceID.getID());

      // The mask decides where the comparison stops. MAJOR matches any version, MINOR needs the
      // same major, MICRO the same major and minor, and NONE the same major, minor and micro;
      // qualifiers are ignored. Example: fragment 2.3.0/MICRO matches slice 2.3.7 but not 2.4.0.
      if (sliceFragment.getFragmentMask() == SliceFragment.FragmentMask.MAJOR) {
        return true;
      }
      if (fragmentVersion.getMajor() != sliceVersion.getMajor()) {
        return false;
      }

      if (sliceFragment.getFragmentMask() == SliceFragment.FragmentMask.MINOR) {
        return true;
      }
      if (fragmentVersion.getMinor() != sliceVersion.getMinor()) {
        return false;
      }

      if (sliceFragment.getFragmentMask() == SliceFragment.FragmentMask.MICRO) {
        return true;
      }
      if (fragmentVersion.getMicro() != sliceVersion.getMicro()) {
        return false;
      }

      return true;

    } catch (IllegalArgumentException e) {
      // An ID that parseVersion rejects makes this fragment non-matching instead of failing the
      // lookup.
      return false;
    }

  }
}
