package com.lorrotor.model.persistence;

import java.io.IOException;

/**
 * The Monsoon server cannot be reached.
 */
public class OfflineException extends IOException {

	private static final long serialVersionUID = 1L;

	public OfflineException() {
		super("The Monsoon server cannot be reached.");
	}
}
