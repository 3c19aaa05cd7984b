/*
 * Holds one login outcome: either the authenticated user or a failure message. Success depends
 * only on whether a non-null user was given; without one, getUser throws IllegalStateException
 * carrying the message.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.User;
import com.lorrotor.model.services.ILoginStatus;

public class LoginStatus implements ILoginStatus {

	private User user;
	private String message;

	public LoginStatus(User user) {
		this.user = user;
	}


	public LoginStatus(String message) {
		this.message = message;
	}


	public boolean loginSucceeded() {
		if (user != null) {
			return true;
		}
		return false;
	}


	public String getMessage() {
		return message;
	}


	public User getUser() {
		if (user == null) {
			throw new IllegalStateException(message);
		}
		return user;
	}
}
