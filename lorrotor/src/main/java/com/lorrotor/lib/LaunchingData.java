/*
 * Holds program, VM and environment argument text in a Properties object under three fixed keys,
 * stored as Properties XML in UTF-8. fromString and asString convert between the two forms, with
 * blank text and all-blank data both mapping to the empty form. merge appends another instance's
 * non-blank values after this one's.
 */
package com.lorrotor.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class LaunchingData {
	private static final String EMPTY = "";
	private static final String ENCODING = "UTF-8";
	private static final String KEY_PROGRAM_ARGS = "programArgs";
	private static final String KEY_VM_ARGS = "vmArgs";
	private static final String KEY_ENV_ARGS = "envArgs";

    private final Properties properties;

    public LaunchingData() {
        properties = new Properties();
    }

    public static LaunchingData fromString(String string) throws IOException {
        LaunchingData result = new LaunchingData();
        if (string == null || string.trim().length() == 0)
            return result;

		ByteArrayInputStream in = new ByteArrayInputStream(string.getBytes(ENCODING));
        // loadFromXML throws IOException on text that is not a valid Properties XML document.
        result.properties.loadFromXML(in);
        in.close();
        return result;
    }

    public void setProgramArgs(String args) {
        properties.setProperty(KEY_PROGRAM_ARGS, args);
    }

    public void setVMArgs(String args) {
        properties.setProperty(KEY_VM_ARGS, args);
    }
    
    public void setEnvArgs(String args) {
        properties.setProperty(KEY_ENV_ARGS, args);
    }

    /**
     * Getters return an empty string for a missing key, never null.
     */
    public String getProgramArgs() {
        return properties.getProperty(KEY_PROGRAM_ARGS, EMPTY);
    }

    public String getVMArgs() {
        return properties.getProperty(KEY_VM_ARGS, EMPTY);
    }
    
    public String getEnvArgs() {
        return properties.getProperty(KEY_ENV_ARGS, EMPTY);
    }
    
	/**
	 * Values made only of whitespace count as empty, so such data is written as "".
	 */
	private boolean isEmpty() {
		for (Object value: properties.values()) {
			if (value instanceof String && notEmpty((String) value))
				return false;
		}
        return true;
    }

	public String asString() throws IOException {
		String result = EMPTY;
		if (isEmpty())
            return result;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		properties.storeToXML(os, EMPTY);
		result = os.toString(ENCODING);
		os.close();
		return result;
	}

	/**
	 * Values are joined rather than replaced: existing vmArgs "-Xmx1g" merged with "-Da=b" gives
	 * "-Xmx1g\n-Da=b". A blank incoming value is skipped and keeps the existing one. A key found
	 * only in the incoming data is added, and repeated text is not removed.
	 */
	public void merge(LaunchingData data) {
		Properties toMerge = data.properties;
		for (Enumeration<?> propertyNames = toMerge.propertyNames(); propertyNames.hasMoreElements();) {
			String key = (String) propertyNames.nextElement();
			String toMergeValue = toMerge.getProperty(key, EMPTY);
            if (notEmpty(toMergeValue)) {
      			String existingValue = properties.getProperty(key, EMPTY);
				String merged = merge(existingValue, toMergeValue);
				properties.setProperty(key, merged);                            
            }
		}
	}
	
	private String merge(String existing, String toMerge) {
		StringBuilder result = new StringBuilder();
		// The newline goes in only when both parts have text, so neither end gets a stray line
		// break.
		if (notEmpty(existing)) {
			result.append(existing);
			if (notEmpty(toMerge))
				result.append("\n"); //$NON-NLS-1$
		}
		if (notEmpty(toMerge))
			result.append(toMerge);
		return result.toString();
	}

	private boolean notEmpty(String str) {
		if (str == null || str.trim().length() <= 0)
			return false;
        return true;
	}
}
