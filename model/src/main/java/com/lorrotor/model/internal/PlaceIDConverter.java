/*
 * Converts a PlaceID to its id string and back for svenson, passing null through in both
 * directions.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.PlaceID;

import org.svenson.converter.TypeConverter;

/**
 * A place id as its string form.
 */
public class PlaceIDConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return in == null ? null : new PlaceID((String) in);
	}

	public Object toJSON(Object in) {
		return in == null ? null : ((PlaceID) in).getID();
	}
}
