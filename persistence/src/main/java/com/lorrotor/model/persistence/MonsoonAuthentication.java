/*
 * Checks a login against a CouchDB-style user document fetched through IMonsoonDatabase, whose id
 * is "org.couchdb.user:" followed by the user name. Unless password checking is turned off, the
 * document must hold both a salt and a SHA-1 hash, and that hash must equal the SHA-1 of the clear
 * password followed by the salt. login reports the outcome as a LoginStatus, and the deprecated
 * isAuthenticated returns the same decision as a boolean.
 */
package com.lorrotor.model.persistence;

import com.lorrotor.model.User;
import com.lorrotor.model.services.ILoginStatus;
import com.lorrotor.model.services.ILorrotorCredentials;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class holds the credentials needed for authenticating against Monsoon.
 */
public class MonsoonAuthentication {
	private final IMonsoonDatabase monsoonDb;
	private final ILorrotorCredentials loginData;
	private final Monsoon.MonsoonDatabase users;
	private final boolean checkPassword;

	public MonsoonAuthentication(IMonsoonDatabase monsoon, ILorrotorCredentials loginData, Monsoon.MonsoonDatabase users, boolean checkPassword) {
		this.monsoonDb = monsoon;
		this.loginData = loginData;
		this.users = users;
		this.checkPassword = checkPassword;
	}
	
	/**
	 * Checks the password by default.
	 */
	public MonsoonAuthentication(IMonsoonDatabase monsoon, ILorrotorCredentials loginData, Monsoon.MonsoonDatabase users) {
		this(monsoon, loginData, users, true);
	}


	@Deprecated
	public boolean isAuthenticated() {
		MonsoonResult<User> user;
		try {
			user = monsoonDb.findDocument(User.class, "org.couchdb.user:" + loginData.getUserName(), users);
		} catch (MonsoonException e) {
			return false;
		}
		if (!user.found()) return false;

		if (!checkPassword) {
			return true;
		}
		
		try {
			String salt = user.getResult().getSalt();
			String password_sha = user.getResult().getPasswordSHA();
			if (salt == null || password_sha == null) {
				return false;
			}
			return password_sha.equals(computeCouchDBPasswordHash(loginData.getPassword(), salt));
		} catch(NoSuchAlgorithmException e) {
			return false;
		}
	}


	/**
	 * A lookup error and a missing user produce the same failure message, so callers cannot tell
	 * them apart. With checkPassword false, the user document merely existing is enough for
	 * success.
	 */
	public ILoginStatus login() {
		MonsoonResult<User> user;
		try {
			user = monsoonDb.findDocument(User.class,  "org.couchdb.user:" + loginData.getUserName(), users);
		} catch (MonsoonException e) {
			return new LoginStatus("Authentication failed.");
		}
		if (!user.found()) {
			return new LoginStatus("Authentication failed.");
		}

		User entry = user.getResult();

		if (!checkPassword) {
			return new LoginStatus(entry);
		}
		
		try {
			if (databaseEntryMissesPasswordData(entry)) {
				return new LoginStatus("Authentication failed.");
			}
			if (isPasswordValid(entry)) {
				return new LoginStatus(entry);
			}
			return new LoginStatus("Authentication failed.");
		} catch(NoSuchAlgorithmException e) {
			// the VM lacks the SHA1 digest algorithm
			return new LoginStatus("Configuration error. Use a default Oracle VM.");
		}
	}


	private boolean databaseEntryMissesPasswordData(User entry) {
		if (entry.getSalt() ==null || entry.getPasswordSHA() == null) {
			return true;
		}
		return false;
	}


	private boolean isPasswordValid(User entry) throws NoSuchAlgorithmException {
		return entry.getPasswordSHA().equals(computeCouchDBPasswordHash(loginData.getPassword(), entry.getSalt()));
	}


	/**
	 * Runs a full login again. On failure, LoginStatus.getUser throws IllegalStateException with
	 * "Authentication failed." instead of a MonsoonException.
	 */
	public String getRealName() throws MonsoonException {
		ILoginStatus status = login();
		return status.getUser().getRealName();
	}


	/**
	 * Hashes the clear password followed by the salt, taking its bytes in the platform default
	 * charset, and returns the 20-byte digest as 40 lowercase hex digits.
	 */
	private String computeCouchDBPasswordHash(String passwordClear, String passwordSalt) throws NoSuchAlgorithmException {

		String hashPassword = "";
		String saltedPassword = passwordClear + passwordSalt;
		MessageDigest mdSha1 = MessageDigest.getInstance("SHA1");
		mdSha1.reset();
		byte[] data = saltedPassword.getBytes();
		mdSha1.update(data);
		byte[] sha1hash = mdSha1.digest();
		for(int i=0; i < sha1hash.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two. So byte
			// 0x0a gives 266, "10a", then "0a", and byte -1 gives 255 + 256, "1ff", then "ff".
			hashPassword += Integer.toString( ( sha1hash[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return hashPassword;
	}


	public String getLoginId() {
		return loginData.getUserName();
	}
}
