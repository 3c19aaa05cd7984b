/*
 * Builds a four-level tree that groups slices by the major, minor and micro parts of their version
 * IDs, and picks the group an update strategy allows for a given version. The root leaves all
 * three parts at -1. Its children fix the major part, theirs fix the minor part, and the deepest
 * nodes fix all three and hold the slices. Insertion creates missing levels on the way down, while
 * findContainer, getSelection and getGrouping walk the same tree and match each node's depth to a
 * strategy.
 */
package com.lorrotor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Version;

import com.lorrotor.model.LorrotorProfile.UpdateStrategy;

public class SliceGrouping implements Comparable<SliceGrouping> {
	
	

	/**
	 * Version parts this node groups by. A value of -1 means the part is not fixed at this depth,
	 * and only nodes with all three set hold slices in leafNodes.
	 */
	int major;
	int minor;
	int micro;
	
	List<SliceGrouping> children = new ArrayList<SliceGrouping>();
	List<ISlice> leafNodes = new ArrayList<ISlice>();
	protected final SliceGrouping parent;
	private SliceGrouping rootNodeProxy;
	
	public SliceGrouping( SliceGrouping parent ) {
		this.parent = parent;
		this.major = -1;
		this.minor = -1;
		this.micro = -1;
	}

	public SliceGrouping( int major, int minor, int micro, SliceGrouping parent ) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.parent = parent;
	}
	
	public Collection<SliceGrouping> getChildren(){
		return children;
	}
	
	public SliceGrouping getParent(){
		return parent;
	}
	
	public void insert( ISlice slice ) {
		insertIntoContainer( slice );
	}

	/**
	 * Returns the node that took the slice. A leaf-level node appends it even if the same ID is
	 * already there. Any other node passes it to the first child whose parts match, or creates
	 * one. Inserting 1.2.3 into an empty root creates 1.x, then 1.2, then 1.2.3, one level per
	 * recursive call.
	 */
	private SliceGrouping insertIntoContainer( ISlice slice ) {
		if ( hasLeafNodes() ) {
			leafNodes.add( slice );
			return this;
		} else {
			Version v = Version.parseVersion( slice.getSliceID().getID() );
			for ( SliceGrouping sliceParent : children ) {
				if ( sliceParent.contains( v ) ) {
					sliceParent.insert( slice );
					return sliceParent;
				}
			}
			
			return createContainer( slice, major, minor, micro );
		}
	}

	/**
	 * Descends along matching children until it reaches a node at the strategy's depth, a
	 * leaf-level node, or a node with no matching child, and returns that node. With SERVICE and
	 * 1.5.0 in a tree holding only 1.2 under 1.x, the result is the 1.x node.
	 */
	public SliceGrouping findContainer( Version version, UpdateStrategy updateStrategy ) {
		if ( this.equalsUpdateStrategy( updateStrategy ) ) {
			return this;
		} else {
			if ( hasLeafNodes() ) {
				return this;
			} else {
				for ( SliceGrouping sliceParent : children ) {
					if ( sliceParent.contains( version ) ) {
						return sliceParent.findContainer( version, updateStrategy );
					}
				}
				return this;
			}
		}
	}

	private SliceGrouping createContainer( ISlice slice, int major, int minor, int micro ) {
		Version v = Version.parseVersion( slice.getSliceID().getID() );

		
		// The first unset part sets the new child's depth: the child copies the slice's parts down
		// to that level and keeps deeper ones at -1. The recursive insert then finds it through
		// contains.
		if ( major == -1 ) {
			SliceGrouping sliceParent = new SliceGrouping( v.getMajor(), minor, micro, this );
			children.add( sliceParent );
			return insertIntoContainer( slice );
		} else {
			if ( minor == -1 ) {
				SliceGrouping sliceParent = new SliceGrouping( v.getMajor(), v.getMinor(), micro, this );
				children.add( sliceParent );
				return insertIntoContainer( slice );
			} else {
				if ( micro == -1 ) {
					SliceGrouping sliceParent = new SliceGrouping( v.getMajor(), v.getMinor(), v.getMicro(), this );
					children.add( sliceParent );
					return insertIntoContainer( slice );
				}
			}
		}
		return null;
	}

	public boolean contains( Version v ) {
		boolean result = false;
		// The root fixes no part, so it contains no version. Other nodes match when each part they
		// fix is equal, and unset deeper parts match anything.
		if ( this.major >= 0 ) {
			result = checkMajor( v );
		}
		return result;
	}

	private boolean checkMajor( Version v ) {
		boolean result = false;
		if ( v.getMajor() == major ) {
			if ( this.minor >= 0 ) {
				result = checkMinor( v );
			}  else {
				result = true;
			}
		} else result = false;
		return result;
	}

	private boolean checkMinor( Version v ) {
		boolean result = false;
		if ( v.getMinor() == minor ) {
			if ( this.micro >= 0 ) {
				result = checkMicro( v );
			} else {
				result = true;
			}
		} else {
			result = false;
		}
		return result;
	}

	private boolean checkMicro( Version v ) {
		boolean result;
		if ( v.getMicro() == micro ) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean hasLeafNodes() {
		return this.major >= 0 && this.minor >= 0 && this.micro >= 0;
	}

	public ISlice[] getLeafNodes() {
		return leafNodes.toArray( new ISlice[ leafNodes.size() ] );
	}

	public String getVersion() {
		if ( major == -1 ) {
			return getLatestSlice().getSliceID().getID();
		} else {
			if ( minor == -1 && micro == -1 ) {
				return major + ".x";
			} else {
				if ( micro == -1 ) {
					return major + "." + minor;
				} else {
					return major + "." + minor + "." + micro;
				}
			}
		}
	}
	
	public SliceGrouping[] getGrouping(UpdateStrategy strategy){
		List<SliceGrouping> result = new ArrayList<SliceGrouping>();
		collectGroupings(result, strategy);
		return result.toArray(new SliceGrouping[result.size()]);
	}

	
	private void collectGroupings(List<SliceGrouping> result, UpdateStrategy strategy){
		Collection<SliceGrouping> children = getChildren();
		if ( this.equalsUpdateStrategy(strategy) ) { 
			result.add(this);

		}
		for (SliceGrouping child:children){
			child.collectGroupings(result, strategy);
		}
	}

	private boolean equalsUpdateStrategy(UpdateStrategy strategy) {
		// Any strategy not named below matches no depth.
		if(this.micro >= 0){
			// CRITICAL includes all versions of this micro version
			if(strategy.equals(UpdateStrategy.CRITICAL) || strategy.equals(UpdateStrategy.STICKY))
				return true;
		} else if(this.minor >= 0){
			// SERVICE includes all versions of this minor version
			if(strategy.equals(UpdateStrategy.SERVICE))
				return true;
		} else if(this.major >= 0){
			// MINOR includes all versions of this major version
			if(strategy.equals(UpdateStrategy.MINOR))
				return true;
		} else {
			// MAJOR includes all versions
			if(strategy.equals(UpdateStrategy.MAJOR) || strategy.equals(UpdateStrategy.ALL))
				return true;
		}		
		return false;
	}

	public SliceGrouping getSelection(Version version, UpdateStrategy updateStrategy) {
		Version v = new Version(version.getMajor(), version.getMinor(), version.getMicro(),"");
		
		SliceGrouping container = findContainer(v, updateStrategy);
		if ( container == null ) {
			return this;
		} else {
			if ( container.equalsUpdateStrategy( updateStrategy ) ) {
				return container;
			} else {
				
				// The version's own branch stopped above the strategy's depth, so the search
				// restarts from the newest slice under the node reached. For SERVICE and 1.5.0 it
				// stops at 1.x, whose latest slice 1.2.7 leads to the 1.2 node.
				ISlice latestSlice = container.getLatestSlice();
				container = findContainer( Version.parseVersion( latestSlice.getSliceID().getID() ), updateStrategy );
				if ( container == null ) {
					container = this;
				}
				return container;
			}
		}
	}

	/**
	 * Follows the greatest child at each level, then takes the greatest slice by ISlice ordering.
	 * A node without children gives ISlice.UNDEFINED.
	 */
	public ISlice getLatestSlice() {
		if ( hasLeafNodes() ) {
			return getGreatestLeafNode();
		} else {
			SliceGrouping greatestChild = getGreatestChild();
			if(greatestChild == null)
				return ISlice.UNDEFINED;
			
			return greatestChild.getLatestSlice();
		}
	}

	private SliceGrouping getGreatestChild() {
		SliceGrouping result = null;
		for ( SliceGrouping sliceGrouping : children ) {
			if ( result == null ) {
				result = sliceGrouping;
			} else {
				if ( sliceGrouping.compareTo( result ) > 0 ) {
					result = sliceGrouping;
				}
			}
		}
		return result;
	}

	private ISlice getGreatestLeafNode() {
		ISlice result = null;
		for ( ISlice slice : leafNodes ) {
			if ( result == null ) {
				result = slice;
			} else {
				if ( slice.compareTo( result ) > 0 ) {
					result = slice;
				}
			}
		}
		return result;
	}



	/**
	 * An unset part of -1 sorts below any set value.
	 */
	public int compareTo( SliceGrouping that ) {
		if ( this.major < that.major ) {
			return -1;
		} else if ( this.major > that.major ) {
			return 1;
		} else if ( this.minor < that.minor ) {
			return -1;
		} else if ( this.minor > that.minor ) {
			return 1;
		} else if ( this.micro < that.micro ) {
			return -1;
		} else if ( this.micro > that.micro ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Created once and cached, so later calls return it whatever root is passed. It copies root's
	 * parts, has root as parent, starts with no children or slices, and answers getLatestSlice
	 * from root.
	 */
	public SliceGrouping getRootNodeProxy( final SliceGrouping root ) {
		if ( rootNodeProxy == null ) {
			rootNodeProxy = new SliceGrouping( root.major, root.minor, root.micro, root ){ 
				public ISlice getLatestSlice() {
					return parent.getLatestSlice();
				}			
			};
		}
		return rootNodeProxy;
	}

}
