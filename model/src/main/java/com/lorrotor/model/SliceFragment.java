/*
 * Represents a slice that also carries a FragmentMask. The place uses the mask to decide how many
 * leading version segments must agree with a slice ID for this fragment to apply.
 */
package com.lorrotor.model;

import java.util.Map;
import java.util.Set;

public class SliceFragment extends Slice implements ISliceFragment {

  public enum FragmentMask {
    /**
     * Declaration order runs from least to most specific, and the place's fragment sorting depends
     * on that order.
     */
    MAJOR, MINOR, MICRO, NONE
  }

  //
  // Attributes
  //
  private final FragmentMask fragmentMask;
  //
  // API
  //

  public SliceFragment(Place place, SliceID sliceID, FragmentMask mask) {
    super(place, sliceID);
    this.fragmentMask = mask;
  }

  public SliceFragment(Place place, SliceID sliceID, ISlice.Stage stage, ISlice.Format format,
    Set<ISliceReference> references, FragmentMask fragmentMask) {
    super(place, sliceID, stage, format, references);
    this.fragmentMask = fragmentMask;
  }

  @Override
  public Map<String, Object> getMetadataEntry() {
    Map<String, Object> result = super.getMetadataEntry();
    result.put("fragmentMask", fragmentMask.toString());
    return result;
  }

  @Override
  public FragmentMask getFragmentMask() {
    return fragmentMask;
  }

  @Override
  public ISliceFragment getSliceFramgent() {
    // A fragment has no fragment of its own, so this returns null instead of asking the place.
    return null;
  }


}
