package com.lorrotor.model;

/**
 * One named configuration of a profile, such as "launching".
 */
public class LorrotorProfileConfiguration implements ILorrotorProfileConfiguration {

	private String id;
	private String configuration;

	public LorrotorProfileConfiguration(String id, String configuration) {
		this.id = id;
		this.configuration = configuration;
	}

	public String getId() {
		return id;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/**
	 * True when there is no configuration text, or only whitespace.
	 */
	public boolean isEmpty() {
		return configuration == null || configuration.trim().length() == 0;
	}
}
