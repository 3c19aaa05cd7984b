/*
 * Builds the children of a category from a CouchDB view: subcategories, only for top-level
 * categories, plus component items. getCategorySubItems joins the results of getSubCategories,
 * which queries the grouped category-list view once per merged category, and getCategoryItems,
 * which queries the same view unreduced with one key per merged category. Each created subcategory
 * gets a provider that calls back into getCategorySubItems, so expanding it later reuses this
 * categorizer's database, context and parser.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.IMonsoonCategory;
import com.lorrotor.model.IMonsoonItem;
import com.lorrotor.model.IMonsoonProvider;
import com.lorrotor.model.MonsoonCategory;
import com.lorrotor.model.MonsoonComponent;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.persistence.monsoon.IMonsoonContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewResult;
import org.osgi.framework.Version;
import org.svenson.JSONParser;

public class ComponentCategorizer {
	private final Database currentDB;
	private final IMonsoonContext context;
	private final JSONParser jsonParser;
	
	public ComponentCategorizer(Database currentDB, IMonsoonContext context, JSONParser jsonParser) {
		this.currentDB = currentDB;
		this.context = context;
		this.jsonParser = jsonParser;
	}

	/**
	 * Items are collected in a HashSet, so an item that both lookups return appears once, provided
	 * the item types define equality.
	 */
	public Set<IMonsoonItem> getCategorySubItems(IMonsoonCategory category) {
		Set<IMonsoonItem> result = new HashSet<IMonsoonItem>();
		if (isTopLevel(category)) {
			result.addAll(getSubCategories(category));
		}
		result.addAll(getCategoryItems(category));
		return result;
	}

	/**
	 * A category without a parent is top level; only those list subcategories, so a subcategory's
	 * children are component items alone.
	 */
	private boolean isTopLevel(IMonsoonCategory category) {
		return !category.hasParent();
	}
	
	/**
	 * Results are keyed by display name, so rows that share a name, including every small group
	 * shown as "other", collapse into one category whose merged list holds the rest.
	 */
	private Collection<IMonsoonCategory> getSubCategories(IMonsoonCategory parent) {
		IMonsoonProvider provider = getMonsoonProvider();
		
		Map<String, IMonsoonCategory> subCategories = new HashMap<String, IMonsoonCategory>();
		
		Collection<IMonsoonCategory> mergedCategories = parent.getMergedCategories();
		for (IMonsoonCategory parentCategory : mergedCategories) {
			final Options startingOptions = new Options();
			// Grouping on all four key parts makes each row one distinct subcategory name under
			// this place, slice and parent, with the reduced value as its child count.
			startingOptions.groupLevel(4);
			startingOptions.includeDocs(false);
			// The empty string and "ZZZZ" bound the fourth key part, limiting the range to
			// subcategory names under this place, slice and category name.
			startingOptions.startKey(new String[] { parentCategory.getPlace().getID(),
					parentCategory.getSlice().getID(), parent.getCategoryName(), "" });
			startingOptions.endKey(new String[] { parentCategory.getPlace().getID(),
					parentCategory.getSlice().getID(), parent.getCategoryName(), "ZZZZ" });
	
			ViewResult<String> viewResult = currentDB.query(context.getCategoryList(),
					String.class, startingOptions, jsonParser, null);
			List<ValueRow<String>> rows = viewResult.getRows();
			for (ValueRow<String> row : rows) {
				List<String> keys = (List<String>) row.getKey();
				String name = keys.get(3);
			    // The reduced value arrives as a string and is parsed; a non-numeric value makes
			    // Long.valueOf throw NumberFormatException.
			    long numChildren = Long.valueOf(row.getValue()).longValue();
	
			    String displayName = name;
			    // Groups with fewer than 3 children are shown as "other": with rows a=5, b=1, c=2,
			    // the result is "a" plus one "other" category built from b whose merged list also
			    // holds c.
			    if (numChildren < 3) {
			    	displayName = "other";
			    }
		        MonsoonCategory subCategory = new MonsoonCategory(displayName, name,
		        		parentCategory.getPlace(), parentCategory.getSlice(), provider);
		        subCategory.setNumChildren(numChildren);
		        subCategory.setParent(parent);
		        if (subCategories.containsKey(displayName)) {
		        	subCategories.get(displayName).getMergedCategories().add(subCategory);
		        } else {
		        	subCategories.put(displayName, subCategory);
		        }
			}
		}
		return subCategories.values();
	}
	

	/**
	 * A fresh provider is made per call; it holds no state beyond this categorizer.
	 */
	private IMonsoonProvider getMonsoonProvider() {
		return new IMonsoonProvider() {
			public Set<IMonsoonItem> getChildren(IMonsoonCategory category) {
				return getCategorySubItems(category);
			}
		};
	}

	/**
	 * Each merged category gives one view key, and all rows for those keys are turned into
	 * components.
	 */
	private Set<IMonsoonItem> getCategoryItems(IMonsoonCategory category) {
		Set<IMonsoonItem> result = new HashSet<IMonsoonItem>();
		
		Collection<IMonsoonCategory> mergedCategories = category.getMergedCategories();
	
		final Options startingOptions = new Options();
		startingOptions.reduce(false);
	
		ViewResult<?> response = null;
		
		Map<String, Object> keysMap = new HashMap<String, Object>();
		List<String[]> keyValues = new ArrayList<String[]>();
		for (IMonsoonCategory nextCategory : mergedCategories) {
			if (nextCategory.getParent() != null) {
				// A category with a parent is looked up by a four-part key that includes the
				// parent name, matching the shape of keys returned by getSubCategories.
				keyValues.add(new String[] {
						nextCategory.getPlace().getID(),
						nextCategory.getSlice().getID(),
						nextCategory.getParent().getCategoryName(),
						nextCategory.getCategoryName() });
			} else {
				// A category without a parent uses a three-part key of place, slice and its own
				// name.
				keyValues.add(new String[] {
						nextCategory.getPlace().getID(),
						nextCategory.getSlice().getID(),
						nextCategory.getCategoryName() });
			}
		}
		keysMap.put("keys", keyValues);

		// Several keys go in the request body as a "keys" map; one key uses the plain key option;
		// no keys returns the empty set without querying.
		if (hasMultipleKeys(keysMap)) {
			response = currentDB.query(context.getCategoryList(), Map.class, startingOptions, jsonParser, keysMap); // multis
		} else if (isSingleKey(keysMap)) {
			startingOptions.key(((ArrayList<Object>) keysMap.get("keys")).get(0));
			response = currentDB.query(context.getCategoryList(), Map.class, startingOptions, jsonParser, null);
		} else {
			// no keys to query for
			return result;
		}			
	
		List<ValueRow<Map>> rows = ((ViewResult<Map>) response).getRows();
		for (ValueRow<Map> row : rows) {
			Map<String, Object> data = row.getValue();
			String id = (String) data.get("id");
			String name = (String) data.get("name");
			PlaceID place = new PlaceID((String) data.get("place"));
			SliceID slice = new SliceID((String) data.get("slice"));
			// Each row value must carry id, name, place, slice and version fields;
			// Version.parseVersion rejects a malformed version string.
			long popularity = Monsoon.extractPopularity(data);
			
			Version version = Version.parseVersion((String) data.get("version"));
			result.add(new MonsoonComponent(id, version, name, place, slice, popularity));
		}
		return result;
	}

	/**
	 * True only when "keys" holds an ArrayList of exactly one entry.
	 */
	private boolean isSingleKey(Map<String, Object> keysMap) {
		Object object = keysMap.get("keys");
		if (object instanceof ArrayList<?>) {
			if (((ArrayList<?>) object).size() == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * True only when "keys" holds an ArrayList with more than one entry.
	 */
	private boolean hasMultipleKeys(Map<String, Object> keysMap) {
		Object object = keysMap.get("keys");
		if (object instanceof ArrayList<?>) {
			if (((ArrayList<?>) object).size() > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
