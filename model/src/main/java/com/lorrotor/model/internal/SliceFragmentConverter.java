package com.lorrotor.model.internal;

import org.svenson.converter.TypeConverter;

/**
 * A place's fragments, written and read as SliceConverter does; each map carries its
 * "fragmentMask".
 */
public class SliceFragmentConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return SliceConverter.read(in);
	}

	public Object toJSON(Object in) {
		return SliceConverter.write(in);
	}
}
