/*
 * A category node in a tree of items. Its children are fetched from an IMonsoonProvider on each
 * call and joined with the sub-categories added locally. A category can take in others through its
 * merged list, which the constructor seeds with the category itself, and child counts are summed
 * over that list. Equality and hash use the display name and the parent, so two categories with
 * the same name under equal parents are equal.
 */
package com.lorrotor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MonsoonCategory implements IMonsoonCategory {

	private String desc = "";
	
	private long numChildren = 0;

	private final SliceID slice;

	private final PlaceID place;
	
	private IMonsoonCategory parent = null;

	/**
	 * Sub-categories sit in a HashSet keyed by equals and hashCode, so a category's name and
	 * parent should stay fixed while it is held in such a set.
	 */
	private Set<IMonsoonCategory> subCategories = new HashSet<IMonsoonCategory>();
	
	private Collection<IMonsoonCategory> mergedCategories = new ArrayList<IMonsoonCategory>();
	
	private IMonsoonProvider monsoonProvider;

  private String categoryName;

  private String displayName = "";
	
	public MonsoonCategory(String displayName, String categoryName, PlaceID place, SliceID slice, IMonsoonProvider monsoonProvider) {
		this.displayName = displayName;
	  this.categoryName = categoryName;
		this.place = place;
		this.slice = slice;
		this.monsoonProvider = monsoonProvider;
		mergedCategories.add(this);
	}
	
	@Override
	public boolean hasChildren() {
		// Uses the merged child count, so a category whose own count is zero still has children
		// when a merged category reports some.
		if( getNumChildren() > 0 || getChildCategories().size() > 0) {
			return true;
		} 
		return false;
	}

	@Override
	public IMonsoonCategory getParent() {
		return parent;
	}

	@Override
	public void setDescription(String desc) {
		this.desc = desc;
	}
	
  @Override
  public void setName(String name) {
    this.displayName = name;
  }

	@Override
	public void setNumChildren(long numChildren) {
		this.numChildren = numChildren;
	}

	@Override
	public String getDescription() {
		return desc;
	}

  @Override
  public String getDisplayName() {
    return displayName;
  }
  
  @Override
  public String getCategoryName() {
    return categoryName;
  }
  
	@Override
	public long getNumChildren() {
		// Skips itself in the merged list so it does not call this method on itself again. With an
		// own count of 3 and one merged category reporting 2, the result is 5.
		long result = numChildren;
		for (IMonsoonCategory next : mergedCategories) {
			if (next == this) {
				continue;
			}
			result += next.getNumChildren();
		}
		return result;
	}

	@Override
	public PlaceID getPlace() {
		return place;
	}

	@Override
	public SliceID getSlice() {
		return slice;
	}

	@Override
	public void setParent(IMonsoonCategory parent) {
		this.parent = parent;
	}

	@Override
	public Set<IMonsoonItem> getChildren() {
		// The provider's set is extended in place with addAll, so it must be mutable.
		// Sub-categories equal to items already in it are not added twice.
		Set<IMonsoonItem> result = monsoonProvider.getChildren(this);
		result.addAll(subCategories);
		return result;
	}

	@Override
	public void addChildCategory(IMonsoonCategory candidate) {
		subCategories.add(candidate);
	}

	@Override
	public Set<IMonsoonCategory> getChildCategories() {
		return subCategories;
	}

	@Override
	public boolean hasParent() {
		if(getParent() != null) {
			return true;
		} 
		return false;
	}

	@Override
	public String toString() {
		return displayName; 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MonsoonCategory other = (MonsoonCategory) obj;
		if (displayName == null) {
			if (other.displayName != null) {
				return false;
			}
		}
		else if (!displayName.equals(other.displayName)) {
			return false;
		}
		if (parent == null) {
			if (other.parent != null) {
				return false;
			}
		}
		else if (!parent.equals(other.parent)) {
			return false;
		}
		return true;
	}

	@Override
	public Collection<IMonsoonCategory> getMergedCategories() {
		return mergedCategories;
	}

	
}
