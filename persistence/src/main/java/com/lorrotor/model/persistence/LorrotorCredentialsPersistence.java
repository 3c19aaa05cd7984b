/*
 * Stores a user name and password pair as one encrypted file in a chosen directory, by default the
 * user's home directory. The constructor fixes the file path and loads the file once. exists() and
 * getCredentials() reload it on every call, so they reflect later calls to store() or delete() and
 * changes made by other processes. store() encrypts the name and password as a two-element array,
 * and read() expects the decrypted array in that same order. I/O failures are logged through
 * Activator and are not thrown to callers.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.lib.Crypt;
import com.lorrotor.lib.io.IOUtil;
import com.lorrotor.model.persistence.internal.bundle.Activator;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LorrotorCredentialsPersistence {

	static final String FILENAME = ".com.lorrotor.model.persistence.credentials";

	private ILorrotorCredentials creds;
	
	private File credsFile;
	
	/**
	 * Construct given the directory which contains the credential file.
	 * @param homeDirectory the directory which may contain the credentials file
	 * 		{@link #FILENAME}.
	 */
	public LorrotorCredentialsPersistence(final File homeDirectory) {
		credsFile = computeCredsFile(homeDirectory);
		read();
	}
	
	/**
	 * Constructs reading credentials from $HOME
	 */
	public LorrotorCredentialsPersistence() {
		this(new File(System.getProperty("user.home")));	
	}

	private void read() {
		// A missing file, or a path that is a directory, counts as having no credentials.
		if (!credsFile.isFile()) {
			creds = null;
			return;
		}
		
		try {
			final byte[] encrypted = IOUtil.readBytes(credsFile);
			final String[] decrypted = Crypt.cdecrypt(encrypted);
			// Index 0 is the user name and index 1 is the password, matching the array order built
			// in store().
			creds = new LorrotorCredentials(decrypted[0], decrypted[1]);
		} catch (IOException e) {
			Activator.log("Could not decrypt credentials", e);
		}
	}
	
	private File computeCredsFile(final File homeDirectory) {
		return new File(homeDirectory, FILENAME);		
	}
	
	public boolean exists() {
		read();
		if (creds != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public ILorrotorCredentials getCredentials() {
		// Because exists() rereads the file, the value returned here is what is currently on disk,
		// not what the constructor loaded.
		if (!exists()) {
			throw new IllegalStateException("No credentials persisted.");
		}
		
		return creds;
	}
	
	public void store(final ILorrotorCredentials lorrotorCredentials) {
		final byte[] encrypted = Crypt.cencrypt(new String[]{lorrotorCredentials.getUserName(), lorrotorCredentials.getPassword()});
		
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates any existing file, so the new pair replaces the old one.
			out = new FileOutputStream(credsFile);
			IOUtil.copy(new ByteArrayInputStream(encrypted), out);
		} catch (IOException e) {
			Activator.log("Unable to store credentials", e);
		} finally {
			IOUtil.tryClose(out);
		}
	}
	
	public void delete() {
		// The boolean result of File.delete is ignored, and the cached creds field is not cleared
		// until the next read().
		credsFile.delete();
	}
	
}
