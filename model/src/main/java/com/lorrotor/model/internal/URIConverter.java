/*
 * Converts a URI to its string form and back through URI.create, which throws
 * IllegalArgumentException on a malformed string; null passes through.
 */
package com.lorrotor.model.internal;

import java.net.URI;

import org.svenson.converter.TypeConverter;

/**
 * A URI as its string form.
 */
public class URIConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return in == null ? null : URI.create((String) in);
	}

	public Object toJSON(Object in) {
		return in == null ? null : in.toString();
	}
}
