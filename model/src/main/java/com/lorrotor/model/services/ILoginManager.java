package com.lorrotor.model.services;

import com.lorrotor.model.User;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILoginManager {
	/**
	 * the outcome comes back as a status, so check loginSucceeded before using its user.
	 */
	ILoginStatus login(ILorrotorCredentials credentials, IProgressMonitor monitor);

	void logout();

	boolean isLoggedIn();
	
	void addLoginListener(ILoginListener listener);
	
	void removeLoginListener(ILoginListener listener);
	
	/**
	 * returns the currently logged in user or null, if no user is logged in
	 * 
	 * @return the currently logged in user or null
	 */
	User getUser();
}
