package com.lorrotor.model.persistence.exceptions;

/**
 * A value could not be written as JSON or read from it; wraps the parser's failure.
 */
public class SerializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializationException(Throwable cause) {
		super(cause);
	}
}
