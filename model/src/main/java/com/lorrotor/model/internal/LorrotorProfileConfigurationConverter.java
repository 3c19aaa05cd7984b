/*
 * Converts a profile's configurations between JSON maps and LorrotorProfileConfiguration objects
 * for svenson, one map per configuration, in list order.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.ILorrotorProfileConfiguration;
import com.lorrotor.model.LorrotorProfileConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.svenson.converter.TypeConverter;

/**
 * A profile's configurations as an array of {"id", "configuration"} maps.
 */
public class LorrotorProfileConfigurationConverter implements TypeConverter {

	private static final String ID = "id";
	private static final String CONFIGURATION = "configuration";

	public Object fromJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<ILorrotorProfileConfiguration> result = new ArrayList<ILorrotorProfileConfiguration>();
		for (Object each : (List<?>) in) {
			Map<?, ?> map = (Map<?, ?>) each;
			// A missing key gives a null id or configuration; no entry is skipped.
			result.add(new LorrotorProfileConfiguration((String) map.get(ID), (String) map.get(CONFIGURATION)));
		}
		return result;
	}

	public Object toJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Object each : (List<?>) in) {
			ILorrotorProfileConfiguration configuration = (ILorrotorProfileConfiguration) each;
			Map<String, String> map = new HashMap<String, String>();
			map.put(ID, configuration.getId());
			// A null configuration is written as a null value under its key, not left out.
			map.put(CONFIGURATION, configuration.getConfiguration());
			result.add(map);
		}
		return result;
	}
}
