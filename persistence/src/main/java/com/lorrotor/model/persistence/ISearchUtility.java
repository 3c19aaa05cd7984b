/*
 * Builds a search request, as an object array, from a query string and a set of slice references.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ISliceReference;

import java.util.Set;

public interface ISearchUtility {

	Object[] getSearchRequest(String query, Set<ISliceReference> searchSpace);

}
