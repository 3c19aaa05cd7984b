/*
 * Supplies the child items of a given category on request.
 */
package com.lorrotor.model;

import java.util.Set;

public interface IMonsoonProvider {

	public Set<IMonsoonItem> getChildren(IMonsoonCategory category); 
	
}
