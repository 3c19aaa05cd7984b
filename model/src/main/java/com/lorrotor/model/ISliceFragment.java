/*
 * A slice that also exposes its SliceFragment fragment mask.
 */
package com.lorrotor.model;

public interface ISliceFragment extends ISlice {

	public SliceFragment.FragmentMask getFragmentMask();
	
}
