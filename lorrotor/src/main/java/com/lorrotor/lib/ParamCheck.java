package com.lorrotor.lib;

/**
 * Argument checks shared by the launcher, the model and the persistence parts.
 */
public class ParamCheck {

	/**
	 * Refuses a null value, naming the argument in the exception.
	 */
	public static void isNotNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}
}
