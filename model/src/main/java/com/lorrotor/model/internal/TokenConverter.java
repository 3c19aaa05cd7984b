/*
 * Converts a token to a JSON map holding its token string and its expiry, and reads such a map
 * back. The date is handed to a DateConverter in both directions, and null passes through
 * unchanged.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.Token;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.svenson.converter.TypeConverter;

/**
 * A token as a map of "token" and "expires", the date written as DateConverter writes it.
 */
public class TokenConverter implements TypeConverter {

	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";

	/**
	 * A single DateConverter serves both toJSON and fromJSON, so an expiry is read back with the
	 * same converter that wrote it.
	 */
	private final DateConverter dates = new DateConverter();

	public Object fromJSON(Object in) {
		if (in == null) {
			return null;
		}
		Map<?, ?> map = (Map<?, ?>) in;
		return new Token((String) map.get(TOKEN), (Date) dates.fromJSON(map.get(EXPIRES)));
	}

	public Object toJSON(Object in) {
		if (in == null) {
			return null;
		}
		Token token = (Token) in;
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(TOKEN, token.getToken());
		result.put(EXPIRES, dates.toJSON(token.getExpireDate()));
		return result;
	}
}
