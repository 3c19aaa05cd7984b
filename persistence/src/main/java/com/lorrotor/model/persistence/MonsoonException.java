/*
 * Checked failure type for Monsoon operations. Because it extends IOException, any handler that
 * catches IOException also catches it. Message and cause are optional.
 */
package com.lorrotor.model.persistence;

import java.io.IOException;

public class MonsoonException extends IOException {
	
	private static final long serialVersionUID = -4460315234181404064L;
	private Throwable cause2 = null;

	public MonsoonException() {
		super();
	}
	

	public MonsoonException(String message, Throwable cause) {
		super(message, cause);
		cause2 = cause;
	}

	public MonsoonException(String message) {
		super(message);
	}

}
