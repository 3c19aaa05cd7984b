/*
 * Stores a per-team group counter as a CouchDB document, starting at zero.
 */
package com.lorrotor.model;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;

public class TeamMetadata extends BaseDocument {

	private int groupCounter=0;
	
	@JSONProperty(value="groupCounter", ignoreIfNull=true)
	public int getGroupCounter() {
		return groupCounter;
	}

	public void setGroupCounter(int value) {
		this.groupCounter = value;
	}
	
}
