/*
 * Tests places and the data of their slices against the fixture server. A class-level setup logs
 * in one user and writes two places, their slices and a fragment, seven component documents and
 * one cluster document into the places database. The tests then read places back through PlaceIO,
 * group components into categories, resolve component ids across a slice, its references and its
 * fragment, list features, read a cluster URI template and build search requests. All tests share
 * the static Monsoon and the data stored by that setup.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrotor.model.ContentSpecificSite;
import com.lorrotor.model.IMonsoonCategory;
import com.lorrotor.model.IMonsoonComponent;
import com.lorrotor.model.IMonsoonItem;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.ISliceReference;
import com.lorrotor.model.LightweightComponent;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.Slice;
import com.lorrotor.model.SliceFragment;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.SliceReference;
import com.lorrotor.model.SliceSpecificSite;
import com.lorrotor.model.URISite;
import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.persistence.monsoon.ApacheContext;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Places, the contents of their slices, and search requests, on the server.
 */
public class PlacesTest {

	private static Monsoon monsoon;
	/**
	 * MAIN is slice 2.0.0 of main, BASE is 1.0.0 of base, and FIX is the id of main's fragment
	 * 2.0.1.
	 */
	private static final SliceReference MAIN = new SliceReference(new PlaceID("main"), new SliceID("2.0.0"));
	private static final SliceReference BASE = new SliceReference(new PlaceID("base"), new SliceID("1.0.0"));
	private static final SliceReference FIX = new SliceReference(new PlaceID("main"), new SliceID("2.0.1"));

	/**
	 * Builds a place with only an id and an owner; slices are added by the caller.
	 */
	private static Place place(String id, String owner) {
		Place place = new Place();
		place.setPlaceID(new PlaceID(id));
		place.setOwner(owner);
		return place;
	}

	/**
	 * Stores one component document in the places database. The given site maps become the
	 * "references" list, which is empty when no map is passed, and popularity is always 7. The map
	 * is copied into a HashMap so a subcategory can be added, and only when it is non-null, since
	 * Map.of rejects null values.
	 */
	private static void component(SliceReference slice, String id, String version, String category, String subcategory,
			Map<String, String>... sites) {
		Map<String, Object> doc = new HashMap<>(Map.of("id", id, "name", id + " " + version, "version", version,
				"place", slice.getPlaceID().getID(), "slice", slice.getSliceID().getID(), "category", category,
				"popularity", 7, "references", List.of(sites)));
		if (subcategory != null) {
			doc.put("subcategory", subcategory);
		}
		monsoon.createDocument(doc, monsoon.getDatabaseForPlace());
	}

	/**
	 * Place main has slice 2.0.0, which references itself and base 1.0.0, and the fragment 2.0.1
	 * for all 2.x slices.
	 */
	@BeforeClass
	public static void places() throws Exception {
		// No cache area, so every read goes to the server. The user must be stored before its
		// credentials are set.
		monsoon = new Monsoon(Fixture.server(), null, new ApacheContext());
		ConnectionTest.storeUser(monsoon, "ivy@example.org", "pw");
		monsoon.setCredentials(new LorrotorCredentials("ivy@example.org", "pw"));
		Place main = place("main", "ivy@example.org");
		// Slice 2.0.0 references itself and base 1.0.0, the two references getSliceReferences
		// returns later.
		main.add(new Slice(main, new SliceID("2.0.0"), ISlice.Stage.STABLE, null, new HashSet<>(Set.of(MAIN, BASE))));
		// The MINOR mask lets this fragment apply to other 2.x slices: later, 2.1.0 gets its
		// references.
		main.addFragment(new SliceFragment(main, new SliceID("2.0.1"), ISlice.Stage.STABLE, null,
				new HashSet<>(Set.of(FIX)), SliceFragment.FragmentMask.MINOR));
		monsoon.createDocument(main, monsoon.getDatabaseForPlace());
		// Owned by another user, so it does not appear in ivy's getMyPlaces; it also has an
		// unstable slice 1.0.0.b.
		Place base = place("base", "other@example.org");
		base.add(new Slice(base, new SliceID("1.0.0")));
		base.add(new Slice(base, new SliceID("1.0.0.b"), ISlice.Stage.UNSTABLE));
		monsoon.createDocument(base, monsoon.getDatabaseForPlace());

		// The three site maps show the three site kinds asserted later: "uri" gives a URISite,
		// "content_hash" a ContentSpecificSite, and place, slice and site a SliceSpecificSite.
		component(MAIN, "org.editor", "2.0.0", "Editors", null, Map.of("uri", "http://mirror/editor"));
		component(MAIN, "org.shared", "2.0.0", "Tools", null, Map.of("content_hash", "0aff"));
		component(MAIN, "org.build", "2.0.0", "Tools", "Build", Map.of("place", "main", "slice", "2.0.0", "site", "s1"));
		// org.shared also exists in base at 1.0.0; resolving through main must pick main's 2.0.0.
		component(BASE, "org.shared", "1.0.0", "Tools", null);
		component(BASE, "org.base", "1.0.0", "Editors", null);
		// A category in lower case, which the category query must still find.
		component(BASE, "org.osprey", "1.0.0", "debugging", null);
		// The fragment's newer org.editor, which resolution prefers over main's 2.0.0.
		component(FIX, "org.editor", "2.0.1", "Editors", null);
		// A cluster document with a slice and a URI template but no place field, read by
		// getSliceClusterUriTemplate.
		monsoon.createDocument(new HashMap<>(Map.of("slice", "2.0.0", "uri", "http://cluster/*slice*")), monsoon.getDatabaseForPlace());
	}

	/**
	 * Reads place main from the server and picks its slice 2.0.0.
	 */
	private static ISlice mainSlice() throws IOException {
		return PlaceIO.getDefault().read(new PlaceID("main"), monsoon, new NullProgressMonitor()).getMatchingSlice(new SliceID("2.0.0"));
	}

	@Test
	public void placesAreWrittenAndReadBack() throws Exception {
		// The placeholder id reads as the shared UNDEFINED place. Writing a placeholder place
		// fails with IOException and leaves UNDEFINED without slices.
		assertSame(Place.UNDEFINED, PlaceIO.getDefault().read(PlaceID.PLACEHOLDER, monsoon, new NullProgressMonitor()));
		Place placeholder = new Place(PlaceID.PLACEHOLDER);
		placeholder.add(new Slice(placeholder, new SliceID("9.0.0"), ISlice.Stage.STABLE));
		try {
			PlaceIO.getDefault().write(placeholder, monsoon, new NullProgressMonitor());
			fail();
		} catch (IOException expected) {
			assertTrue(Place.UNDEFINED.getSlices().isEmpty());
		}
		Place changed = place("main", "ignored@example.org");
		changed.add(new Slice(changed, new SliceID("2.0.0"), ISlice.Stage.STABLE, null, new HashSet<>(Set.of(MAIN, BASE))));
		changed.add(new Slice(changed, new SliceID("2.1.0"), ISlice.Stage.UNSTABLE));
		changed.addFragment(new SliceFragment(changed, new SliceID("2.0.1"), ISlice.Stage.STABLE, null,
				new HashSet<>(Set.of(FIX)), SliceFragment.FragmentMask.MINOR));
		// Replaces main with a version that adds the unstable slice 2.1.0.
		PlaceIO.getDefault().write(changed, monsoon, new NullProgressMonitor());

		Place read = PlaceIO.getDefault().read(new PlaceID("main"), monsoon, new NullProgressMonitor());
		assertEquals("ivy@example.org", read.getOwner());
		assertEquals(ISlice.Stage.UNSTABLE, read.getMatchingSlice(new SliceID("2.1.0")).getStage());
		assertEquals(Set.of(MAIN, BASE), read.getMatchingSlice(new SliceID("2.0.0")).getReferences());
		// 2.1.0 has no slice of its own in the fragment list, yet the MINOR fragment 2.0.1 is
		// found for it.
		assertEquals(Set.of(FIX), read.getSliceFragment(new SliceID("2.1.0")).getReferences());
		// Only main is listed; base belongs to another owner.
		assertEquals(List.of(new PlaceID("main")), monsoon.getMyPlaces().stream().map(Place::getPlaceID).toList());

		// another places database
		System.setProperty(Activator.LORROTOR_PLACES_DB, "lorrotor");
		// With LORROTOR_PLACES_DB set to "lorrotor", main is not found and the IOException names
		// it. The property is cleared in finally so the other tests use the default database.
		try {
			PlaceIO.getDefault().read(new PlaceID("main"), monsoon, new NullProgressMonitor());
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("main"));
		} finally {
			System.clearProperty(Activator.LORROTOR_PLACES_DB);
		}
	}

	@Test
	public void sliceCategoriesMergeTheReferencedSlices() throws Exception {
		// A TreeMap keys the categories by name, so a duplicate name would replace the earlier
		// entry.
		Map<String, IMonsoonCategory> categories = new TreeMap<>();
		for (IMonsoonCategory category : monsoon.getSliceCategories(mainSlice())) {
			categories.put(category.getCategoryName(), category);
		}
		// in CouchDB's order a name in lower case lies between "" and "ZZZZ"
		assertEquals(Set.of("Editors", "Tools", "debugging"), categories.keySet());
		IMonsoonCategory tools = categories.get("Tools");
		// Tools comes from both main 2.0.0 and base 1.0.0, so two categories are merged. It counts
		// three components: org.shared 2.0.0, org.build and org.shared 1.0.0.
		assertEquals(2, tools.getMergedCategories().size());
		assertEquals(3, tools.getNumChildren());

		Map<String, Object> children = new TreeMap<>();
		for (IMonsoonItem item : tools.getChildren()) {
			// Components are keyed by id and anything else by toString, which for the small
			// subcategory is "other".
			children.put(item instanceof IMonsoonComponent ? ((IMonsoonComponent) item).getId() : item.toString(), item);
		}
		// a sub-category of fewer than three components is shown as "other"; one component of an id
		assertEquals(Set.of("other", "org.shared"), children.keySet());
		IMonsoonCategory other = (IMonsoonCategory) children.get("other");
		// Build has one component, fewer than three, so it shows as "other" but keeps its name.
		assertEquals("Build", other.getCategoryName());
		assertEquals(1, other.getChildren().size());
		assertEquals("org.build", ((IMonsoonComponent) other.getChildren().iterator().next()).getId());
	}

	@Test
	public void sliceItemsResolveOwnReferencedAndFragmentComponents() throws Exception {
		ISlice slice = mainSlice();
		// These are the references stored with slice 2.0.0 when main was written.
		assertEquals(Set.of(MAIN, BASE), monsoon.getSliceReferences(slice));

		Map<String, IMonsoonComponent> items = new TreeMap<>();
		// Each id comes back at most once, which put returning null checks. org.editor is 2.0.1
		// from the fragment, org.shared 2.0.0 from main over base's 1.0.0, org.base comes from
		// base, and org.unknown, which has no document, is a LightweightComponent.
		for (IMonsoonComponent item : monsoon.resolveSliceItems(slice, List.of("org.editor", "org.shared", "org.base", "org.unknown"))) {
			assertEquals(null, items.put(item.getId(), item));
		}
		assertEquals("2.0.1", items.get("org.editor").getVersion().toString());
		assertEquals("2.0.0", items.get("org.shared").getVersion().toString());
		assertEquals(new PlaceID("base"), items.get("org.base").getPlace());
		assertTrue(items.get("org.unknown") instanceof LightweightComponent);
		assertEquals(7, items.get("org.shared").getPopularity());
		assertTrue(items.get("org.shared").getSites().iterator().next() instanceof ContentSpecificSite);

		Map<String, IMonsoonComponent> build = new TreeMap<>();
		// A slice of the UNDEFINED place that only references MAIN, so components are found
		// through that reference.
		for (IMonsoonComponent item : monsoon.resolveSliceItems(new Slice(Place.UNDEFINED, new SliceID("2.0.0"), ISlice.Stage.STABLE,
				null, new HashSet<ISliceReference>(Set.of(MAIN))), List.of("org.build", "org.editor"))) {
			build.put(item.getId(), item);
		}
		assertTrue(build.get("org.build").getSites().iterator().next() instanceof SliceSpecificSite);
		assertTrue(build.get("org.editor").getSites().iterator().next() instanceof URISite);
	}

	@Test
	public void sliceFeaturesAndClusterUris() throws Exception {
		Set<String> features = new HashSet<>();
		// Only components stored with slice 2.0.0 are listed; base's org.base is not among them.
		for (Map<String, String> feature : monsoon.getFeaturesInLorrotorSlice(new SliceID("2.0.0"))) {
			features.add(feature.get("id"));
		}
		assertEquals(Set.of("org.editor", "org.shared", "org.build"), features);

		// The template comes back with "*slice*" unchanged; a slice without a cluster document
		// gives IllegalArgumentException.
		assertEquals(URI.create("http://cluster/*slice*"), monsoon.getSliceClusterUriTemplate(new PlaceID("main"), new SliceID("2.0.0")));
		try {
			monsoon.getSliceClusterUriTemplate(new PlaceID("main"), new SliceID("9.9.9"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void searchRequestsListTheMatchingFeaturesOfEachSlice() {
		// LinkedHashSet keeps MAIN before BASE, which fixes the order of the keys in the body.
		Set<ISliceReference> references = new java.util.LinkedHashSet<>(List.of(MAIN, BASE));
		// The request is a path and a JSON body. Each key is "place:slice,componentId", one for
		// each reference and matching component, so "build" gives main:2.0.0,org.build and then
		// base:1.0.0,org.build.
		Object[] single = monsoon.getSearchUtility().getSearchRequest("build", references);
		assertEquals("search?q=build", single[0]);
		assertEquals("{\"keys\":[\"main:2.0.0,org.build\",\"base:1.0.0,org.build\"]}", single[1]);

		Object[] multi = monsoon.getSearchUtility().getSearchRequest("build base", Set.of(BASE));
		// Terms are joined with "+" in the path. Leading, trailing and repeated spaces are
		// dropped, so " build  base " and "build " give the same bodies as the plain forms.
		assertEquals("search?q=build+base", multi[0]);
		assertEquals("{\"keys\":[\"base:1.0.0,org.build\",\"base:1.0.0,org.base\"]}", multi[1]);
		assertEquals(multi[1], monsoon.getSearchUtility().getSearchRequest(" build  base ", Set.of(BASE))[1]);
		assertEquals(single[1], monsoon.getSearchUtility().getSearchRequest("build ", references)[1]);

		// a term is a prefix of the words: "osp" to "ospZZZ" holds "osprey" in CouchDB's order
		assertEquals("{\"keys\":[\"base:1.0.0,org.osprey\"]}", monsoon.getSearchUtility().getSearchRequest("osp", Set.of(BASE))[1]);
	}
}
