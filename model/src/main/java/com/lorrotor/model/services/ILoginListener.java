/*
 * Callback receiving a boolean login state, registered through ILoginManager.addLoginListener.
 */
package com.lorrotor.model.services;

public interface ILoginListener {

	void stateChanged(boolean loggedIn);
}
