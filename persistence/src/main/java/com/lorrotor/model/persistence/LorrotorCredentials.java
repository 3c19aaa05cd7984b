package com.lorrotor.model.persistence;

import com.lorrotor.model.services.ILorrotorCredentials;

/**
 * A user name and password.
 */
public class LorrotorCredentials implements ILorrotorCredentials {

	/**
	 * The credentials of a Monsoon before any login.
	 */
	public static final ILorrotorCredentials ANONYMOUS = new LorrotorCredentials("anonymous", "");

	private final String userName;
	private final String password;

	public LorrotorCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
