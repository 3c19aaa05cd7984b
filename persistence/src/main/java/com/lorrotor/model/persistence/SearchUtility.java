/*
 * Builds a feature search request as a three-element array: the feature version query URL with the
 * encoded text, a JSON body of keys, and two header strings. It first collects feature ids by a
 * prefix range query on the single-word view, once for a single term, or once per term when the
 * trimmed text contains a space. It then pairs every slice reference with every feature id to form
 * the keys.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.ISliceReference;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewResult;
import org.svenson.JSONParser;

public class SearchUtility implements ISearchUtility {
    /**
     * Upper end of the key range, so a search for "edit" covers keys from "edit" to "editZZZ".
     */
    private static final String END_SUFFIX = "ZZZ";
    private final Monsoon monsoon;
    private final IMonsoonContext context;
    private final JSONParser jsonParser;

    SearchUtility(Monsoon monsoon, IMonsoonContext context, final JSONParser jsonParser) {
		this.monsoon = monsoon;
		this.context = context;
        this.jsonParser = jsonParser;
    }

	public Object[] getSearchRequest(String text, Set<ISliceReference> references) {
		if(hasMultipleTerms(text)) {
			return getMultiTermSearchRequest(text,references);
		}else {
			return getSingleTermSearchRequest(text,references);
		}
	}
	
	private String encode(String text) {
		try {
			// Uses form encoding, so a space becomes "+": "edit view" gives "edit+view".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// can't happen
			throw new IllegalStateException("Can not happen: UTF-8 is always available");
		}
	}

	private boolean hasMultipleTerms(String text) {
		// Only spaces count: "  edit  " is one term and "edit view" is two; a tab does not split
		// the text.
		return text.trim().contains(" ");
	}
	
	private Object[] getMultiTermSearchRequest(String text, Set<ISliceReference>  references) {
		// Split the trimmed text on runs of spaces, so that no term is empty. The URL still carries
		// the whole text.
		String[] terms = text.trim().split(" +");
		// results array to return
		Object[] result = new Object[3];
		// get db
		Database db = monsoon.getDatabase(monsoon.getDatabaseForPlace());
		// collect features to search for
		Collection<String> features = new ArrayList<String>();
		for(String term:terms) {
	        Options options = new Options();
	        options.includeDocs(false);
	        // Each term adds at most 30 ids. Ids are kept in order and duplicates across terms are
	        // kept, so "a b" can yield up to 60.
	        options.limit(30);
	        options.startKey(term);
	        options.endKey(term+END_SUFFIX);
	        // get feature uids for the term
                ViewResult<String> viewResult = db
                        .query(context.getFeatureSingleWordQuery(), String.class, options, jsonParser, null);
	    	List<ValueRow<String>> rows = viewResult.getRows();
	    	for (ValueRow<String> row : rows) {
		          String iuid = row.getValue();
		          features.add(iuid);
			}
		}
		// url
		result[0] =  context.getFeatureVersionQuery()+"?q="+encode(text);
		// data
		result[1] = getSearchPostData(features, references);
		//content headers
		result[2] = getHeaders();
		return result;
	}
	
	private Object[] getSingleTermSearchRequest(String text, Set<ISliceReference>  references) {
		// results array to return
		Object[] result = new Object[3];
		// get db
		Database db = monsoon.getDatabase(monsoon.getDatabaseForPlace());
        Options options = new Options();
        options.includeDocs(false);
        // The same limit of 30 applies, so a single term yields at most 30 feature ids.
        options.limit(30);
        // The term is trimmed, as in the multi-term search; the URL still carries the whole text.
        options.startKey(text.trim());
        options.endKey(text.trim()+END_SUFFIX);
        // get feature uids for the term
            ViewResult<String> viewResult = db
                    .query(context.getFeatureSingleWordQuery(), String.class, options, jsonParser, null);
    	List<ValueRow<String>> rows = viewResult.getRows();
    	
    	Collection<String> features = new ArrayList<String>();
    	for (ValueRow<String> row : rows) {
	          String iuid = row.getValue();
	          features.add(iuid);
		}
		// url
		result[0] =  context.getFeatureVersionQuery()+"?q="+encode(text);
		// data
		result[1] = getSearchPostData(features, references);
		//content headers
		result[2] = getHeaders();
		return result;
	}
	
	private String[] getHeaders() {
		return new String[]{"Content-Type: application/json","Content-encoding: UTF-8"};
	}
	
	/**
	 * Produces {"keys":[...]} with one string per reference and feature, formatted
	 * "placeId:sliceId,featureId", in the Set's iteration order. With no references or no features
	 * the list is empty.
	 */
	private String getSearchPostData(Collection<String> features,Set<ISliceReference> references) {
		StringBuilder result = new StringBuilder();
		result.append("{\"keys\":");
		result.append("[");
		Iterator<ISliceReference> referenceIterator = references.iterator();
		while (referenceIterator.hasNext()) {
			ISliceReference reference = referenceIterator.next();
            PlaceID placeID = reference.getPlaceID();
            SliceID sliceID = reference.getSliceID();
			Iterator<String> featureIterator = features.iterator();
			while (featureIterator.hasNext()) {
				String feature = featureIterator.next();
				String tuple = "\"" + placeID.getID() + ":" + sliceID.getID() + "," + feature + "\"";
                result.append(tuple);
				// A comma follows each tuple except the last; for example, one reference p:s with
				// features f1 and f2 gives "p:s,f1","p:s,f2".
				if (featureIterator.hasNext() || referenceIterator.hasNext()) {
					result.append(",");
				}
			}
		}
		result.append("]");
		result.append("}");
		return result.toString();
	}
	
}
