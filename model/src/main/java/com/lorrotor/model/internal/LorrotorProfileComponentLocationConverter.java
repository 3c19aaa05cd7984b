/*
 * Converts a profile's component locations between JSON and IComponentLocation objects for
 * svenson. fromJSON parses each map's location into a URI and each component string into a
 * VersionedId; toJSON turns each location back into a map of the two keys. Both keep list order.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.ComponentLocation;
import com.lorrotor.model.IComponentLocation;
import com.lorrotor.model.VersionedId;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.svenson.converter.TypeConverter;

/**
 * A profile's sites as an array of {"location": uri, "components": [...]} maps, each component
 * written as VersionedId.toString writes it ("id" or "id/version").
 */
public class LorrotorProfileComponentLocationConverter implements TypeConverter {

	private static final String LOCATION = "location";
	private static final String COMPONENTS = "components";

	public Object fromJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<IComponentLocation> result = new ArrayList<IComponentLocation>();
		for (Object each : (List<?>) in) {
			Map<?, ?> map = (Map<?, ?>) each;
			List<VersionedId> components = new ArrayList<VersionedId>();
			// A map without "components" gives a location with an empty component list.
			List<?> names = (List<?>) map.get(COMPONENTS);
			if (names != null) {
				for (Object name : names) {
					String text = (String) name;
					int slash = text.indexOf('/');
					// The text before the first slash is the id and the rest is the version, kept
					// as text; without a slash the version is "". For example, "org.a/1.0/x" gives
					// id "org.a" and version "1.0/x".
					components.add(slash < 0 ? new VersionedId(text, "")
							: new VersionedId(text.substring(0, slash), text.substring(slash + 1)));
				}
			}
			result.add(new ComponentLocation(URI.create((String) map.get(LOCATION)), components));
		}
		return result;
	}

	public Object toJSON(Object in) {
		if (in == null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object each : (List<?>) in) {
			IComponentLocation location = (IComponentLocation) each;
			List<String> components = new ArrayList<String>();
			for (VersionedId component : location.getComponents()) {
				components.add(component.toString());
			}
			// A HashMap is used, so the order of the two keys in the written JSON is not fixed.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(LOCATION, location.getLocation().toString());
			map.put(COMPONENTS, components);
			result.add(map);
		}
		return result;
	}
}
