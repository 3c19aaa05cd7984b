package com.lorrotor.model.internal;

import java.time.Instant;
import java.util.Date;

import org.svenson.converter.TypeConverter;

/**
 * A date as an ISO-8601 UTC instant, for example "2011-03-01T10:15:30Z".
 */
public class DateConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return in == null ? null : Date.from(Instant.parse((String) in));
	}

	public Object toJSON(Object in) {
		return in == null ? null : ((Date) in).toInstant().toString();
	}
}
