/*
 * A configuration entry that pairs an id with a configuration string, and can report whether it is
 * empty.
 */
package com.lorrotor.model;

public interface ILorrotorProfileConfiguration {

	public String getId();

	public String getConfiguration();

	public void setId(String id);

	public abstract void setConfiguration(String configuration);

	public boolean isEmpty();
	
}
