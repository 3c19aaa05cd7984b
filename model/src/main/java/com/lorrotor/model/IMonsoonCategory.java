package com.lorrotor.model;

import java.util.Collection;
import java.util.Set;

public interface IMonsoonCategory extends IMonsoonItem {

	public abstract boolean hasChildren();

	public abstract void setName(String name);

	public abstract void setNumChildren(long numChildren);

	public abstract void setDescription(String description);

	public abstract String getDescription();

	/**
	 * In case of category merging when retrieved from Monsoon, several category descriptions can refer to
	 * the same local category. Merged categories reflect this.
	 * @return The collection of all categories merged into this one
	 */
	public abstract Collection<IMonsoonCategory> getMergedCategories();

	/**
	 * The display name changes through setName; the category name has no setter.
	 */
	public abstract String getDisplayName();

	public abstract String getCategoryName();

	public abstract long getNumChildren();

	public abstract SliceID getSlice();

	public abstract PlaceID getPlace();

	/**
	 * Returns all child items, including the sub-categories from getChildCategories.
	 */
	public abstract Set<IMonsoonItem> getChildren();

	public abstract void addChildCategory(IMonsoonCategory candidate);

	public abstract Set<IMonsoonCategory> getChildCategories();

	/**
	 * True when a parent is set; a null parent marks a root.
	 */
	public abstract boolean hasParent();

}
