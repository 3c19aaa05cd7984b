/*
 * Wraps a slice identifier parsed as an OSGi version, so IDs compare, hash and print by version
 * value rather than by text.
 */
package com.lorrotor.model;

import org.osgi.framework.Version;

public class SliceID implements Comparable<SliceID> {

	private static final Version EMPTY = Version.emptyVersion;
	private final Version version;

	public static final SliceID UNDEFINED = new SliceID(SliceID.EMPTY.toString());
	
	/**
	 * Parse failures are swallowed and leave the empty version, so such IDs equal UNDEFINED and
	 * isUndefined returns true for them.
	 */
	public SliceID( String id ) {
		Version value = EMPTY;
		try {
			value = Version.parseVersion( id );
		} catch ( NumberFormatException e ) {
		} catch ( IllegalArgumentException e ) {
		} 
		version = value;
	}

	public Version getVesion(){
		return version;
	}
	
	public String getID() {
		return version.toString();
	}

	/**
	 * Drops the qualifier, so 1.2.3.beta gives 1.2.3.
	 */
	public String getMandatoryPart() {
		return new Version( version.getMajor(), version.getMinor(), version.getMicro() ).toString();
	}
	
	public String getAsPlatformVersion(){
		return version.getMajor() + "." + version.getMinor();
	}

	public boolean isUndefined() {
		return UNDEFINED.equals( this );
	}
	
	public int compareTo( SliceID other ) {
		int result = 0;
		// A null argument compares as equal.
		if ( other != null ) {
			result = version.compareTo( other.version );
		}
		return result;
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;	
		} else if ( obj == null || getClass() != obj.getClass() ) {
			return super.equals( obj );
		} else {
			return this.version.equals( ((SliceID)obj).version );
		}
	}
	
	@Override
	public String toString() {
		return getID();
	}
	
	@Override
	public int hashCode() {
		return this.version.hashCode();
	}

}
