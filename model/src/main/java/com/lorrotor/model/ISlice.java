/*
 * A slice identified by place and slice ids, comparable, with a stage, a format, references and
 * metadata. UNDEFINED is one shared slice built from the undefined place and the undefined slice
 * id.
 */
package com.lorrotor.model;

import java.util.Map;
import java.util.Set;

public interface ISlice extends Comparable<ISlice> {

	public enum Format {
        SINGLE,
		SITES;
	}	
	
	public enum Stage {
		STABLE,
		UNSTABLE;
		
    /**
     * Lower-cases the constant name, so STABLE gives stable.
     */
    public String getName() {
      return name().toLowerCase();
    }
    
	}
	
	public SliceID getSliceID();
	
	public Set<ISliceReference> getReferences();

	public boolean isUndefined();

	public Stage getStage();

  public Format getFormat();

  public PlaceID getPlaceId();

  public ISlice UNDEFINED = new Slice(Place.UNDEFINED,SliceID.UNDEFINED);
  
  public ISlice getSliceFramgent();

  public void addReference(ISliceReference sliceReference);

  public Map<String, Object> getMetadataEntry();
}
