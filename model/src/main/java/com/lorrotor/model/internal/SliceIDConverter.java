/*
 * Converts a slice id to the JSON string of its id and back, letting null pass through in both
 * directions.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.SliceID;

import org.svenson.converter.TypeConverter;

/**
 * A slice id as its string form.
 */
public class SliceIDConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return in == null ? null : new SliceID((String) in);
	}

	public Object toJSON(Object in) {
		return in == null ? null : ((SliceID) in).getID();
	}
}
