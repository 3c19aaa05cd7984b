/*
 * Result of ILoginManager.login: a success flag, a message and a user.
 */
package com.lorrotor.model.services;

import com.lorrotor.model.User;

public interface ILoginStatus {
	boolean loginSucceeded();
	
	String getMessage();
	
	User getUser();
}
