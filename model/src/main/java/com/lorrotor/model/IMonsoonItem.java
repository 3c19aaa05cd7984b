/*
 * An item in a category tree, with a parent category that can be set.
 */
package com.lorrotor.model;

public interface IMonsoonItem {
	public abstract IMonsoonCategory getParent();

	public abstract void setParent(IMonsoonCategory parent);
}
