/*
 * Tests the server side of profiles and teams through a Monsoon that logs in as a fresh user,
 * storing that user with password "pw" only when the server lacks it. The first test files open
 * and private profiles for two owners and checks which of them each profile query returns. The
 * second test builds a team document, then a team database capped at one profile, and works
 * through profile creation, update, deletion, reader and admin lists and removal of the database.
 * The third test checks that the built-in public team refuses reader and team changes and takes
 * its name from a stored team document.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrotor.model.ILorrotorProfile;
import com.lorrotor.model.ITeam;
import com.lorrotor.model.LorrotorProfile;
import com.lorrotor.model.PlaceID;
import com.lorrotor.model.SliceID;
import com.lorrotor.model.Team;
import com.lorrotor.model.User;
import com.lorrotor.model.persistence.Monsoon.StandardDB;
import com.lorrotor.model.persistence.monsoon.ApacheContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * Profiles and teams on the server.
 */
public class TeamsTest {

	/**
	 * Only the id, owner and type vary; the name copies the id, and the slice and place are fixed.
	 */
	private static ILorrotorProfile profile(String id, String owner, LorrotorProfile.Type type) {
		LorrotorProfile profile = new LorrotorProfile(id);
		profile.setName(id);
		profile.setOwner(owner);
		profile.setType(type);
		profile.setSliceID(new SliceID("1.0.0"));
		profile.setPlaceID(new PlaceID("main"));
		return profile;
	}

	/**
	 * A TreeSet of ids makes the comparisons with Set.of ignore order and duplicates.
	 */
	private static Set<String> ids(Collection<ILorrotorProfile> profiles) {
		Set<String> result = new TreeSet<>();
		for (ILorrotorProfile profile : profiles) {
			result.add(profile.getId());
		}
		return result;
	}

	/**
	 * The user is created only when missing, so repeated runs against the same server reuse the
	 * account; credentials are set afterwards, so later calls act as this user.
	 */
	private static Monsoon loggedIn(String name) throws Exception {
		Monsoon monsoon = new Monsoon(Fixture.server(), null, new ApacheContext());
		if (monsoon.getUser(name) == null) {
			ConnectionTest.storeUser(monsoon, name, "pw");
		}
		monsoon.setCredentials(new LorrotorCredentials(name, "pw"));
		return monsoon;
	}

	@Test
	public void profilesOfTheUserOthersAndTheOpenOnes() throws Exception {
		Monsoon monsoon = loggedIn("carol@example.org");
		// A later assertion expects the team profiles of this database to equal the open profiles.
		IMonsoonTeamDB userdata = monsoon.getTeamDB(null);
		userdata.createDocument(profile("carol-open", "carol@example.org", LorrotorProfile.Type.OPEN));
		userdata.createDocument(profile("carol-private", "carol@example.org", LorrotorProfile.Type.PRIVATE));
		userdata.createDocument(profile("dave-open", "dave@example.org", LorrotorProfile.Type.OPEN));

		// Both of carol's profiles are expected, the private one included, because she owns them;
		// dave's profile is left out.
		assertEquals(Set.of("carol-open", "carol-private"), ids(monsoon.getMyPublicProfiles()));
		User dave = new User();
		dave.setId("org.couchdb.user:dave@example.org");
		// The user id is the owner string with the "org.couchdb.user:" prefix.
		assertEquals(Set.of("dave-open"), ids(monsoon.getPublicProfiles(dave)));
		Set<String> open = ids(monsoon.getOpenProfiles());
		// containsAll rather than equality, since other tests or runs may have left open profiles
		// on the server.
		assertTrue(open.containsAll(Set.of("carol-open", "dave-open")) && !open.contains("carol-private"));
		assertEquals(open, ids(userdata.getTeamProfiles()));
		assertEquals(Set.of("carol-open", "carol-private"), ids(monsoon.getMyProfiles(monsoon.getPublicTeam())));
		assertEquals("carol-private", userdata.getProfile("carol-private").getName());
		assertNull(userdata.getProfile("nobody's"));
	}

	@Test
	public void teamsTheirDatabasesAndTheirReaders() throws Exception {
		Monsoon monsoon = loggedIn("erin@example.org");
		Team team = new Team();
		team.setId("team-alpha");
		team.setTeamID("alpha");
		team.setName("Alpha");
		// A limit of 1 is what makes the second profile below be refused.
		team.setMaxProfiles(1);
		team.setMembers(List.of("erin@example.org", "frank@example.org"));
		team.setAdministrators(List.of("erin@example.org"));
		monsoon.createDocument(team, StandardDB.TEAMS.getMonsoonDatabase());

		assertEquals("Alpha", monsoon.getTeam("alpha").getName());
		assertNull(monsoon.getTeam("none"));
		assertEquals(List.of("erin@example.org", "frank@example.org"), new ArrayList<>(monsoon.getTeamMembers("alpha")));
		// Expects erin to be in exactly one team, this one.
		List<ITeam> teams = monsoon.getTeams(monsoon.getUser());
		assertEquals(1, teams.size());
		assertEquals("alpha", teams.get(0).getTeamID());
		assertTrue(monsoon.getAllTeams().stream().anyMatch(each -> "alpha".equals(each.getTeamID())));

		IMonsoonTeamDB alpha = monsoon.createTeamDB("alpha", "erin@example.org");
		assertNotNull(alpha);
		// A second database with the same team ID gives null rather than an exception.
		assertNull(monsoon.createTeamDB("alpha", "erin@example.org"));
		ILorrotorProfile first = profile("alpha-1", "erin@example.org", LorrotorProfile.Type.PRIVATE);
		assertTrue(alpha.createDocument(first).isOK());
		IStatus refused = alpha.createDocument(profile("alpha-2", "erin@example.org", LorrotorProfile.Type.PRIVATE));
		// The refusal comes back as a status whose message is the limit constant, not as a thrown
		// exception.
		assertEquals(IMonsoonTeamDB.TEAM_PROFILES_LIMIT_EXCEEDED, refused.getMessage());
		assertEquals(Set.of("alpha-1"), ids(alpha.getTeamProfiles()));
		assertEquals(Set.of("alpha-1"), ids(monsoon.getMyProfiles(team)));

		ILorrotorProfile stored = alpha.getProfile("alpha-1");
		stored.setName("renamed");
		alpha.updateProfile(stored);
		// A fresh handle reads the stored JSON, so the check sees the update on the server, not
		// the local object.
		try (InputStream document = monsoon.getTeamDB("alpha").readDocument("alpha-1", false)) {
			assertTrue(new String(document.readAllBytes(), "UTF-8").contains("\"renamed\""));
		}

		// Readers stay empty even though the team lists members; only enableTeam copies them in.
		assertTrue(alpha.getReaders().isEmpty());
		alpha.addReader("gina@example.org");
		assertEquals(List.of("gina@example.org"), new ArrayList<>(alpha.getReaders()));
		assertTrue(alpha.getAdmins().isEmpty());
		alpha.removeReader("gina@example.org");
		assertTrue(alpha.getReaders().isEmpty() && alpha.getAdmins().isEmpty());
		// Members become readers and administrators become admins, in the same order; disableTeam
		// empties both.
		alpha.enableTeam(team);
		assertEquals(team.getMembers(), new ArrayList<>(alpha.getReaders()));
		assertEquals(team.getAdministrators(), new ArrayList<>(alpha.getAdmins()));
		alpha.disableTeam();
		assertTrue(alpha.getReaders().isEmpty() && alpha.getAdmins().isEmpty());

		alpha.deleteProfile(alpha.getProfile("alpha-1"));
		assertNull(alpha.getProfile("alpha-1"));
		// Removing the database lets createTeamDB succeed again; the last removal leaves no alpha
		// database behind.
		monsoon.removeTemDB("alpha");
		assertNotNull(monsoon.createTeamDB("alpha", "erin@example.org"));
		monsoon.removeTemDB("alpha");
	}

	@Test
	public void thePublicTeam() throws Exception {
		Monsoon monsoon = loggedIn("hank@example.org");
		ITeam builtIn = monsoon.getPublicTeam();
		// "Public" is expected as the name while no team document carries this ID.
		assertEquals(Monsoon.PUBLIC_PROFILE_DB, builtIn.getTeamID());
		assertEquals("Public", builtIn.getName());

		IMonsoonTeamDB userdata = monsoon.getTeamDB(builtIn.getTeamID());
		assertTrue(userdata.getReaders().isEmpty() && userdata.getAdmins().isEmpty());
		// Reader and team changes on the public database are refused with ERROR statuses rather
		// than exceptions.
		assertEquals(IStatus.ERROR, userdata.addReader("hank@example.org").getSeverity());
		assertEquals(IStatus.ERROR, userdata.disableTeam().getSeverity());

		Team open = new Team();
		open.setId("OPEN");
		open.setTeamID(Monsoon.PUBLIC_PROFILE_DB);
		open.setName("Everybody");
		// A stored team document with the public ID replaces the built-in name.
		monsoon.createDocument(open, StandardDB.TEAMS.getMonsoonDatabase());
		assertEquals("Everybody", monsoon.getPublicTeam().getName());
	}
}
