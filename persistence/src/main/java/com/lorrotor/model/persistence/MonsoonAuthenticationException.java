/*
 * Unchecked exception, so throwing it needs no throws clause; it takes an optional message.
 */
package com.lorrotor.model.persistence;

public class MonsoonAuthenticationException extends RuntimeException {

	public MonsoonAuthenticationException() {

	}

	public MonsoonAuthenticationException(String message) {
		super(message);
	}
}
