/*
 * Writes model objects through Monsoon.serialize and reads them back with deserialize, without any
 * server. It also checks the model's own rules: profile validation and owners, picking a slice by
 * update strategy, SliceGrouping's version tree, SiteFactory's site kinds, category children and
 * merging, template substitution in configurations, and the user, team and security documents.
 * profile() builds the profile that several tests start from.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrotor.model.ContentSpecificSite;
import com.lorrotor.model.IComponentLocation;
import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.IMonsoonCategory;
import com.lorrotor.model.IMonsoonItem;
import com.lorrotor.model.ISite;
import com.lorrotor.model.ISlice;
import com.lorrotor.model.LightweightComponent;
import com.lorrotor.model.LocalProfile;
import com.lorrotor.model.LorrotorClientConfiguration;
import com.lorrotor.model.LorrotorConfiguration;
import com.lorrotor.model.LorrotorInstallable;
import com.lorrotor.model.LorrotorProfile;
import com.lorrotor.model.LorrotorProfile.UpdateStrategy;
import com.lorrotor.model.LorrotorProfileConfiguration;
import com.lorrotor.model.LorrotorProfileFactory;
import com.lorrotor.model.MonsoonCategory;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.Security;
import com.lorrotor.model.SiteFactory;
import com.lorrotor.model.Slice;
import com.lorrotor.model.SliceFragment;
import com.lorrotor.model.SliceGrouping;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.SliceReference;
import com.lorrotor.model.SliceSpecificSite;
import com.lorrotor.model.Team;
import com.lorrotor.model.ComponentLocation;
import com.lorrotor.model.User;
import com.lorrotor.model.VersionedId;
import com.lorrotor.model.ITeam.TeamStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * The model's jobs, with JSON written and read through Monsoon as the client does.
 */
public class ModelTest {

	/**
	 * A Monsoon built with no server, used here only to deserialize.
	 */
	private final Monsoon monsoon = new Monsoon();

	private static ILorrotorProfile profile() {
		// The profile is built on slice 3.4.1 of place "main", with component ids org.a and org.b.
		ILorrotorProfile profile = LorrotorProfileFactory.createProfile("p1", "My IDE", "", "work", new SliceID("3.4.1"),
				new PlaceID("main"), "alice", LorrotorProfile.Type.OPEN, false, Arrays.asList("org.a", "org.b"));
		// SERVICE is kept because the profile has a slice; without one, the strategy reads as ALL.
		profile.setUpdateStrategy(UpdateStrategy.SERVICE);
		profile.setConfigurations(new ArrayList<>(List.of(new LorrotorProfileConfiguration("launching", "<xml/>"))));
		return profile;
	}

	@Test
	public void profilesAreWrittenAsLocalAndSharedFiles() throws Exception {
		ILorrotorProfile profile = profile();
		((LorrotorProfile) profile).setSites(new ArrayList<IComponentLocation>(List.of(new ComponentLocation(
				URI.create("http://sites/a"), new ArrayList<>(List.of(new VersionedId("org.a", "1.2.0")))))));
		// LocalProfile writes the profile nested under the key "profile".
		String local = Monsoon.serialize(new LocalProfile(profile));

		// the keys the fast-track start reads
		JSONObject doc = new JSONObject(local).getJSONObject("profile");
		assertEquals("3.4.1", doc.getString("sliceID"));
		assertEquals("SERVICE", doc.getString("updateStrategy"));
		assertEquals("main", doc.getString("placeID"));
		assertEquals("org.b", doc.getJSONArray("components").getString(1));
		assertEquals("launching", doc.getJSONArray("configurations").getJSONObject(0).getString("id"));
		assertFalse(doc.getBoolean("followExperimental"));
		((LorrotorProfile) profile).setTeams(List.of("t1"));
		((LorrotorProfile) profile).setAdministrators(List.of("alice"));
		// Serializing the profile itself writes its teams as "readers" and its administrators as
		// "writers".
		JSONObject rights = new JSONObject(Monsoon.serialize(profile));
		assertEquals("t1", rights.getJSONArray("readers").getString(0));
		assertEquals("alice", rights.getJSONArray("writers").getString(0));

		ILorrotorProfile read = monsoon.deserialize(LocalProfile.class, local).getLorrotorProfile();
		assertEquals("p1", read.getId());
		assertEquals(new SliceID("3.4.1"), read.getSliceID());
		assertEquals(UpdateStrategy.SERVICE, read.getUpdateStrategy());
		assertEquals("<xml/>", read.getConfigurations().get(0).getConfiguration());
		assertEquals(new VersionedId("org.a", "1.2.0"), read.getSites().get(0).getComponents().get(0));
		((LorrotorProfile) read).removeComponent(new LorrotorInstallable("org.a", Version.emptyVersion));
		assertEquals(Arrays.asList("org.b"), read.getComponentIDs());

		LocalProfile shared = new LocalProfile(profile);
		shared.setShared(true);
		profile.setTeam("t1");
		// A shared LocalProfile writes only "profileId", as team id, then "/", then profile id.
		// The replaces strip whitespace and undo the "\/" escape that JSON allows, so the
		// comparison is exact.
		assertEquals("{\"profileId\":\"t1/p1\"}", Monsoon.serialize(shared).replaceAll("\\s", "").replace("\\/", "/"));
		// Reading it back splits "t1/p1" into the team id and the profile id, and marks the
		// profile as shared.
		LocalProfile sharedRead = monsoon.deserialize(LocalProfile.class, Monsoon.serialize(shared));
		assertTrue(sharedRead.getShared());
		assertEquals("p1", sharedRead.getProfileID());
		assertEquals("t1", sharedRead.getTeamID());

		// With the team "userdata", profileId is the bare profile id.
		profile.setTeam("userdata");
		assertTrue(Monsoon.serialize(shared).contains("\"profileId\":\"p1\""));
	}

	@Test
	public void profileRules() {
		// A null component list is rejected with a message that mentions components, and a blank
		// name is rejected as well.
		try {
			LorrotorProfileFactory.createProfile("p1", "n", "", "f", new SliceID("1.0.0"), null, "o", null, false, null);
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("components"));
		}
		try {
			LorrotorProfileFactory.createProfile("p1", " ", "", "f", new SliceID("1.0.0"), null, "o", null, false, List.of());
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// without a slice the strategy is ALL, whatever is asked for
		LorrotorProfile unsliced = new LorrotorProfile("p2");
		unsliced.setUpdateStrategy(UpdateStrategy.MINOR);
		assertEquals(UpdateStrategy.ALL, unsliced.getUpdateStrategy());

		// isUserDefined is true when one of the user's roles is an administrator, or when the
		// owner equals the user id without its prefix. For a null user it is false.
		LorrotorProfile owned = (LorrotorProfile) profile();
		User bob = new User();
		bob.setId("org.couchdb.user:bob");
		bob.setRoles(List.of("dev"));
		// The profile starts with no administrator matching the user's roles, so the answer is
		// false at first.
		assertFalse(owned.isUserDefined(bob));
		owned.setAdministrators(List.of("dev"));
		assertTrue(owned.isUserDefined(bob));
		owned.setOwner("bob");
		owned.setAdministrators(null);
		assertTrue(owned.isUserDefined(bob));
		assertFalse(owned.isUserDefined((User) null));
	}

	@Test
	public void placesKeepSlicesFragmentsAndReferences() throws Exception {
		Place place = new Place();
		place.setPlaceID(new PlaceID("main"));
		// Only slice 3.4.1 carries a reference; 3.4.0 is added as a MICRO fragment, not as a
		// slice.
		place.add(new Slice(place, new SliceID("3.4.1"), ISlice.Stage.STABLE, null,
				new HashSet<>(Set.of(new SliceReference(new PlaceID("base"), new SliceID("1.0.0"))))));
		place.add(new Slice(place, new SliceID("3.4.2"), ISlice.Stage.UNSTABLE));
		place.add(new Slice(place, new SliceID("3.5.0")));
		place.addFragment(new SliceFragment(place, new SliceID("3.4.0"), SliceFragment.FragmentMask.MICRO));

		Place read = monsoon.deserialize(Place.class, Monsoon.serialize(place));
		assertEquals(new PlaceID("main"), read.getPlaceID());
		// Reading back gives three slices; the fragment is kept apart from them.
		assertEquals(3, read.getSlices().size());
		ISlice slice = read.getMatchingSlice(new SliceID("3.4.1"));
		// A deserialized slice equals a Slice built with the same place and slice id.
		assertTrue(slice.equals(new Slice(place, new SliceID("3.4.1"))));
		assertEquals(Set.of(new SliceReference(new PlaceID("base"), new SliceID("1.0.0"))), slice.getReferences());
		assertEquals(new SliceID("3.4.0"), slice.getSliceFramgent().getSliceID());
		assertNull(read.getSliceFragment(new SliceID("3.5.0")));
		// The slice was built without a format, so the place's format is returned, which here is
		// SITES.
		assertEquals(ISlice.Format.SITES, slice.getFormat());

		// by update strategy
		assertEquals("3.4.1", read.getSlice(new SliceID("3.4.0"), UpdateStrategy.SERVICE, false).getSliceID().getID());
		assertEquals("3.4.2", read.getSlice(new SliceID("3.4.0"), UpdateStrategy.SERVICE, true).getSliceID().getID());
		assertEquals("3.5.0", read.getSlice(new SliceID("3.4.0"), UpdateStrategy.MINOR, false).getSliceID().getID());
		// With STICKY and an id the place does not hold, the result is an undefined slice rather
		// than null.
		assertTrue(read.getSlice(new SliceID("3.9.9"), UpdateStrategy.STICKY, false).isUndefined());
		assertEquals("3.5.0", read.getLatestSlice().getSliceID().getID());

		// written again, the references stay
		Place again = monsoon.deserialize(Place.class, Monsoon.serialize(read));
		assertEquals(slice.getReferences(), again.getMatchingSlice(new SliceID("3.4.1")).getReferences());
		assertEquals(1, again.getFragments().size());
	}

	@Test
	public void sliceGroupingBuildsAVersionTree() {
		Place place = new Place(new PlaceID("main"));
		// Inserting 3.4.1, 3.4.5, 3.5.0 and 4.0.0 gives a root whose version is the newest one,
		// 4.0.0.
		SliceGrouping root = new SliceGrouping(null);
		for (String id : new String[] {"3.4.1", "3.4.5", "3.5.0", "4.0.0"}) {
			root.insert(new Slice(place, new SliceID(id)));
		}
		assertEquals("4.0.0", root.getVersion());
		List<String> services = new ArrayList<>();
		// Under SERVICE the groups are keyed by major.minor, in ascending order: 3.4, 3.5, 4.0.
		for (SliceGrouping grouping : root.getGrouping(UpdateStrategy.SERVICE)) {
			services.add(grouping.getVersion());
		}
		assertEquals(List.of("3.4", "3.5", "4.0"), services);
		assertEquals("3.4", root.getSelection(new Version("3.4.1"), UpdateStrategy.SERVICE).getVersion());
		// a version missing from the tree leads to the newest slice below where the search stopped
		assertEquals("3.5", root.getSelection(new Version("3.9.0"), UpdateStrategy.SERVICE).getVersion());
		// Within group 3.4 the latest slice is 3.4.5, not the 3.4.1 that was searched for.
		assertEquals("3.4.5", root.getSelection(new Version("3.4.1"), UpdateStrategy.SERVICE).getLatestSlice().getSliceID().getID());
	}

	@Test
	public void sitesAreMadeFromReferenceMaps() {
		// A map with "uri" gives a site that ignores the template and returns that URI.
		ISite uri = SiteFactory.createSite(Map.of("uri", "http://mirror/site"));
		assertEquals(URI.create("http://mirror/site"), uri.getURI("http://ignored/*slice*"));

		ISite content = SiteFactory.createSite(Map.of("content_hash", "0aff10"));
		assertEquals(URI.create("http://store/0aff10"), content.getURI("http://store/*slice*"));
		assertEquals(new ContentSpecificSite(new byte[] {0x0a, (byte) 0xff, 0x10}), content);

		ISite sliced = SiteFactory.createSite(Map.of("place", "main", "slice", "3.4.1", "site", "h1"));
		assertEquals(URI.create("http://c/main/3.4.1/h1/"), sliced.getURI("http://c/*slice*/"));

		// written back, each site is made again the same
		for (ISite site : new ISite[] {uri, content, sliced}) {
			Map<String, String> written = new HashMap<>();
			site.writeSite(written);
			Map<String, String> rewritten = new HashMap<>();
			SiteFactory.createSite(written).writeSite(rewritten);
			assertEquals(written, rewritten);
		}
		// a malformed uri falls back to the slice-specific site
		assertTrue(SiteFactory.createSite(Map.of("uri", "::bad uri", "place", "p", "slice", "1.0.0", "site", "s")) instanceof SliceSpecificSite);
	}

	@Test
	public void categoriesJoinProviderChildrenAndSubCategories() {
		LightweightComponent component = new LightweightComponent("org.a");
		MonsoonCategory top = new MonsoonCategory("Tools", "tools", new PlaceID("main"), new SliceID("3.4.1"),
				category -> new HashSet<IMonsoonItem>(Set.of(component)));
		// hasChildren ignores what the provider returns; it becomes true only after a child
		// category is added, while getChildren joins the provider's items with the child
		// categories.
		assertFalse(top.hasChildren());
		MonsoonCategory sub = new MonsoonCategory("Editors", "editors", top.getPlace(), top.getSlice(), category -> new HashSet<>());
		sub.setParent(top);
		top.addChildCategory(sub);
		assertTrue(top.hasChildren());
		assertEquals(Set.of(component, sub), top.getChildren());

		MonsoonCategory other = new MonsoonCategory("Tools", "tools", new PlaceID("base"), new SliceID("1.0.0"), null);
		top.getMergedCategories().add(other);
		// The merged categories list the category itself first, then each merged category in the
		// order added.
		assertEquals(List.of(top, other), new ArrayList<IMonsoonCategory>(top.getMergedCategories()));
		// A category with another id, no place and no slice still equals one with the same name.
		assertEquals(other, new MonsoonCategory("Tools", "x", null, null, null));
	}

	@Test
	public void configurationsSubstituteTheMonsoonHost() throws Exception {
		String json = "{\"_id\":\"client.config\",\"MonsoonHost\":\"monsoon.example.org:8080\","
				+ "\"HelpTemplateURI\":\"http://*MonsoonHost*/help/*id*\",\"DefaultPlaceId\":\"main\"}";
		LorrotorClientConfiguration client = monsoon.deserialize(LorrotorClientConfiguration.class, json);
		// "*MonsoonHost*" is replaced with the configured host (with its port) when the value is
		// read, while "*id*" is left for getHelpURI to fill.
		assertEquals(URI.create("http://monsoon.example.org:8080/help/*id*"), client.getHelpTemplateURI());
		assertEquals(new PlaceID("main"), client.getDefaultPlaceId());
		client.couchDBRepresentation = true;
		// With couchDBRepresentation set, the raw template is returned, so serializing writes the
		// placeholder back rather than the host.
		assertEquals(URI.create("http://*MonsoonHost*/help/*id*"), client.getHelpTemplateURI());
		assertTrue(Monsoon.serialize(client).contains("*MonsoonHost*"));

		LorrotorConfiguration plain = monsoon.deserialize(LorrotorConfiguration.class,
				"{\"_id\":\"lorrotor.config\",\"HelpTemplateURI\":\"http://h/help/*id*\",\"DefaultPlaceId\":\"main\"}");
		assertEquals(URI.create("http://h/help/*id*"), plain.getHelpTemplateURI());
		assertEquals(new PlaceID("main"), plain.getDefaultPlaceId());

		// The offline configuration returns the PLACEHOLDER instance itself as its default place
		// id.
		assertSame(PlaceID.PLACEHOLDER, new OfflineConfiguration().getDefaultPlaceId());
	}

	@Test
	public void usersTeamsAndSecurityDocuments() throws Exception {
		User user = monsoon.deserialize(User.class, "{\"_id\":\"org.couchdb.user:bob@x.org\",\"roles\":[\"dev\"],"
				+ "\"salt\":\"s\",\"password_sha\":\"h\",\"created_at\":\"2011-03-01T10:15:30Z\","
				+ "\"reset_password_token\":{\"token\":\"t0k\",\"expires\":\"2011-03-02T10:15:30Z\"}}");
		// The user id is the document id without the "org.couchdb.user:" prefix.
		assertEquals("bob@x.org", user.getUserId());
		// The default place id replaces "@" with "-" and appends "." plus the part before the "@".
		assertEquals("bob-x.org.bob", User.getDefaultPlaceID(user.getUserId()));
		assertEquals(List.of("dev"), new ArrayList<>(user.getRoles()));
		assertEquals("t0k", user.getPasswordResetToken().getToken());
		// Both timestamps end in "Z" and are read as UTC milliseconds; the expiry lies 86400000
		// ms, one day, after the creation.
		assertEquals(1299060930000L, user.getPasswordResetToken().getExpireDate().getTime());
		assertEquals(1298974530000L, user.getCreationDate().getTime());

		Team team = monsoon.deserialize(Team.class, "{\"_id\":\"t1\",\"teamID\":\"t1\",\"name\":\"Team\",\"maxProfiles\":2,"
				+ "\"members\":[\"bob\"],\"creationDate\":\"2011-03-01T10:15:30Z\"}");
		// A team read with no status is ENABLED, and with no administrators it has an empty list.
		assertEquals(TeamStatus.ENABLED, team.getTeamStatus());
		assertEquals(2, team.getMaxProfiles());
		assertEquals(List.of("bob"), new ArrayList<>(team.getMembers()));
		assertTrue(team.getAdministrators().isEmpty());
		team.setTeamStatus(TeamStatus.DISABLED);
		// Writing and reading the team again keeps the changed status and the creation date.
		Team again = monsoon.deserialize(Team.class, Monsoon.serialize(team));
		assertEquals(TeamStatus.DISABLED, again.getTeamStatus());
		assertEquals(team.getCreationDate(), again.getCreationDate());

		Security security = new Security();
		security.getMemberNames().add("bob");
		security.getAdminRoles().add("t1-admin");
		Security read = monsoon.deserialize(Security.class, Monsoon.serialize(security));
		assertEquals(List.of("bob"), new ArrayList<>(read.getMemberNames()));
		assertEquals(List.of("t1-admin"), new ArrayList<>(read.getAdminRoles()));
		// Lists that were never filled come back as empty lists, not null.
		assertEquals(Collections.emptyList(), new ArrayList<>(read.getAdminNames()));
	}
}
