/*
 * Checks what the client keeps on the local machine: the credentials file, the second-level cache
 * and the password for secure storage. Each test gets its own temporary folder as home, so no file
 * outlives it.
 */
package com.lorrotor.model.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the client keeps on this machine: stored credentials, the second-level cache and the
 * secure storage password.
 */
public class LocalStorageTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void credentialsAreStoredEncryptedAndReadBack() throws Exception {
		// In an empty folder there is no credentials file, so exists is false.
		LorrotorCredentialsPersistence persistence = new LorrotorCredentialsPersistence(home.getRoot());
		assertFalse(persistence.exists());

		persistence.store(new LorrotorCredentials("bob@x.org", "s3cret"));
		File file = new File(home.getRoot(), LorrotorCredentialsPersistence.FILENAME);
		// The file is read as ISO-8859-1, which maps every byte to a character, so the check
		// cannot fail on undecodable bytes; the password does not appear as plain text.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("s3cret"));

		// A new instance reads the file back, which shows the stored form can be decrypted without
		// any state from the instance that wrote it.
		LorrotorCredentialsPersistence other = new LorrotorCredentialsPersistence(home.getRoot());
		assertTrue(other.exists());
		assertEquals("bob@x.org", other.getCredentials().getUserName());
		assertEquals("s3cret", other.getCredentials().getPassword());

		// a file this client did not write is refused
		Files.write(file.toPath(), "a file of plain text that this client never wrote".getBytes());
		// A file overwritten with plain text is not accepted, so exists is false for a new
		// instance.
		assertFalse(new LorrotorCredentialsPersistence(home.getRoot()).exists());

		persistence.delete();
		// After delete, getCredentials throws IllegalStateException instead of returning anything.
		try {
			persistence.getCredentials();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void secondLevelCacheKeepsOneItemPerClassUntilItExpires() {
		// The cache holds one item per class, so the second put replaces the first.
		MonsoonSecondLevelCache cache = new MonsoonSecondLevelCache(5);
		assertFalse(cache.containsValid(String.class));
		cache.put(String.class, "first");
		cache.put(String.class, "second");
		assertTrue(cache.containsValid(String.class));
		assertEquals("second", cache.get(String.class));

		// With an expiry of 0, an item is invalid as soon as it is put, and get throws
		// IllegalStateException.
		MonsoonSecondLevelCache expiring = new MonsoonSecondLevelCache(0);
		expiring.put(String.class, "gone");
		assertFalse(expiring.containsValid(String.class));
		try {
			expiring.get(String.class);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void passwordProviderGivesTheHostThePasswordOfItsSetting() {
		// Without the PASSWORD property the provider gives a built-in default; with the property
		// set it gives that value. The property is cleared in finally.
		assertArrayEquals("lorrotor".toCharArray(), new PasswordProvider().getPassword(null, 0).getPassword());
		System.setProperty(PasswordProvider.PASSWORD, "of this machine");
		try {
			assertArrayEquals("of this machine".toCharArray(), new PasswordProvider().getPassword(null, 0).getPassword());
		} finally {
			System.clearProperty(PasswordProvider.PASSWORD);
		}
	}
}
