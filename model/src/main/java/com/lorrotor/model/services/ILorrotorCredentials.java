/*
 * User name and password pair that ILoginManager.login takes for authentication.
 */
package com.lorrotor.model.services;

public interface ILorrotorCredentials {
	String getUserName();

	String getPassword();
}
