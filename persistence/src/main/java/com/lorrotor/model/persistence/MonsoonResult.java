/*
 * Wraps an optional lookup result in which null means not found, even when null is passed
 * explicitly. getResult then throws IllegalStateException, so callers should check found first.
 */
package com.lorrotor.model.persistence;

public class MonsoonResult<T> {

	private final T result;
	
	public MonsoonResult() {
		this.result = null;
	}
	
	public MonsoonResult(T result) {
		this.result = result;
	}

	public boolean found() {
		if (this.result != null) {
			return true;
		}
		return false;
	}
	
	public T getResult() {
		if (!found()) {
			throw new IllegalStateException("No result available");
		}
		return result;
	}
}
