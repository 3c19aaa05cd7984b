/*
 * Converts a place's slices for svenson. read turns each JSON map into a SliceDescriptor, and
 * write turns each ISlice into its metadata map with its references added; fromJSON and toJSON
 * only delegate to these two methods.
 */
package com.lorrotor.model.internal;

import com.lorrotor.model.ISlice;
import com.lorrotor.model.ISliceReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.svenson.converter.TypeConverter;

/**
 * A place's slices as an array of the maps that getMetadataEntry writes, each with its references
 * as "place:slice" strings; read back as SliceDescriptors.
 */
public class SliceConverter implements TypeConverter {

	public Object fromJSON(Object in) {
		return read(in);
	}

	public Object toJSON(Object in) {
		return write(in);
	}

	/**
	 * Static, so code in this package can convert without a converter instance.
	 */
	static Object read(Object in) {
		if (in == null) {
			return null;
		}
		List<SliceDescriptor> result = new ArrayList<SliceDescriptor>();
		for (Object each : (Collection<?>) in) {
			result.add(new SliceDescriptor((Map<?, ?>) each));
		}
		return result;
	}

	static Object write(Object in) {
		if (in == null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object each : (Collection<?>) in) {
			ISlice slice = (ISlice) each;
			// References are put into the map that getMetadataEntry returns, not into a new one.
			Map<String, Object> entry = slice.getMetadataEntry();
			// A slice without references gets no references key at all, rather than an empty
			// array.
			if (!slice.getReferences().isEmpty()) {
				List<String> references = new ArrayList<String>();
				for (ISliceReference reference : slice.getReferences()) {
					references.add(reference.toString());
				}
				entry.put(SliceDescriptor.REFERENCES, references);
			}
			result.add(entry);
		}
		return result;
	}
}
