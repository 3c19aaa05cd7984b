/*
 * Holds program, VM and environment argument strings in one Properties table, which is read and
 * written as Properties XML in UTF-8. fromString and asString convert between that XML and the
 * object and treat blank text as no data. merge folds another instance in by appending its
 * non-blank values on new lines.
 */
package com.lorrotor.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class LaunchingData {

  private final static String EMPTY = "";

  private static final String ENCODING = "UTF-8";

  private static final String KEY_PROGRAM_ARGS = "programArgs";
  private static final String KEY_VM_ARGS = "vmArgs";
  private static final String KEY_ENV_ARGS = "envArgs";
  
  private final Properties properties = new Properties();

  /**
   * Null or whitespace-only input gives an instance with no entries and skips XML parsing. Any
   * other text must be valid Properties XML, or loadFromXML throws.
   */
  public static LaunchingData fromString(String string) throws IOException {
    LaunchingData result = new LaunchingData();
    if (string == null || string.trim().length() == 0) {
      return result;
    }
    ByteArrayInputStream in = new ByteArrayInputStream(string.getBytes(ENCODING));
    result.properties.loadFromXML(in);
    in.close();
    return result;
  }
  
  /**
   * Properties is a Hashtable, so passing null to any of these setters throws
   * NullPointerException.
   */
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
   * An unset key reads as the empty string, never as null.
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

  private boolean isEmpty() {
    for(Object value: properties.values()) {
      if(value instanceof String) {
        if(notEmpty( (String) value)) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Returns the empty string instead of XML when every value is blank, and fromString reads that
   * back as an empty instance.
   */
  public String asString() throws IOException {
    String result = EMPTY;
    if(isEmpty()) {
      return result;
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    properties.storeToXML(os, EMPTY);
    result = os.toString(ENCODING);
    os.close();
    return result;
  }

  /**
   * Each non-blank incoming value is joined to the existing one. For example, existing vmArgs
   * -Xmx512m and incoming -Dx=1 give -Xmx512m, a newline, then -Dx=1. A blank incoming value
   * leaves its key untouched.
   */
  public void merge(LaunchingData data) {
    Properties toMerge = data.properties;
    Enumeration<?> propertyNames = toMerge.propertyNames();
    while(propertyNames.hasMoreElements()) {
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
    if (notEmpty(existing)) {
      result.append(existing);
      if (notEmpty(toMerge)) {
        result.append('\n');
      }
    }
    if (notEmpty(toMerge)) {
      result.append(toMerge);
    }
    return result.toString();
  }
  
  private boolean notEmpty(String str) {
    if(str != null && str.trim().length() > 0 ) {
      return true;
    }
    return false;
  }
  
  
}
