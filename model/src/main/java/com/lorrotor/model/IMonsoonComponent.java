/*
 * An item in the category tree that is also installable, adding a name, popularity, sites, place
 * and slice.
 */
package com.lorrotor.model;

import java.util.Collection;

public interface IMonsoonComponent extends IMonsoonItem,ILorrotorInstallable {

	public String getId();

	public String getName();

	public long getPopularity();
	
	public Collection<ISite> getSites();
	
	public PlaceID getPlace();
	
	public SliceID getSlice();

}
