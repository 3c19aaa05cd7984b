/*
 * Points at a slice by its place id and slice id.
 */
package com.lorrotor.model;

public interface ISliceReference {

	public PlaceID getPlaceID();

	public SliceID getSliceID();
}
