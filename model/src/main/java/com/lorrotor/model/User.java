/*
 * Represents a user record stored as a jcouchdb document, with svenson JSONProperty annotations
 * giving the JSON name of each property, such as "realname", "password_sha" and "created_at". Most
 * members just get or set one field. The static helpers derive place names from a user id:
 * getDefaultPlaceID joins getPlacePrefix and stripUserName with a dot.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.DateConverter;

import java.util.Collection;
import java.util.Date;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public class User extends BaseDocument {
	/**
	 * New users default to a private account.
	 */
	private LorrotorProfile.Type accountType = LorrotorProfile.Type.PRIVATE;
	private String realName;
	/**
	 * The salt and password hash are stored as given; no code in this class computes or checks
	 * them.
	 */
	private String salt;
	private String passwordSHA;
	private Date creationDate;
	private Date expiresDate;
	private Token token;
	private String openSourceProjectLicense;
	private String openSourceProjectHomepage;
	private Collection<String> roles;
	
	
	
	/**
	 * With ignoreIfNull the key is left out when the value is null, and accountType is only null
	 * if it has been set to null.
	 */
	@JSONProperty(value="accountType",ignoreIfNull=true)
	public LorrotorProfile.Type getAccountType() {
		return accountType;
	}
	
	@JSONProperty(value="roles",ignoreIfNull=true)
	public Collection<String> getRoles() {
		return roles;
	}

	@JSONProperty("realname")
	public String getRealName() {
		return realName;
	}

	@JSONProperty("salt")
	public String getSalt() {
		return salt;
	}

	@JSONProperty("password_sha")
	public String getPasswordSHA() {
		return passwordSHA;
	}

	/**
	 * DateConverter turns the Date into its JSON form under "created_at", and the key is omitted
	 * while the date is null.
	 */
	@JSONProperty(value="created_at",ignoreIfNull=true)
	@JSONConverter(type=DateConverter.class)
	public Date getCreationDate() {
		return creationDate;
	}
	
	/**
	 * Written as "reset_password_token" and left out when null.
	 */
	@JSONProperty(value="reset_password_token",ignoreIfNull=true)
	public Token getPasswordResetToken(){
		return token;
	}
	
	/**
	 * The JSON name is declared on this setter, while the matching getter carries no annotation.
	 */
	@JSONProperty(value="open_source_project_license",ignoreIfNull=true)
	public void setOpenSourceProjectLicense(String openSourceProjectLicense){
		this.openSourceProjectLicense = openSourceProjectLicense;
	}
	
	@JSONProperty(value="open_source_project_homepage",ignoreIfNull=true)
	public void setOpenSourceProjectHomepage(String openSourceProjectHomepage){
		this.openSourceProjectHomepage = openSourceProjectHomepage;
	}
	
	public void setAccountType(LorrotorProfile.Type accountType) {
		this.accountType = accountType;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public void setPasswordSHA(String passwordSHA) {
		this.passwordSHA = passwordSHA;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setRoles(Collection<String> values) {
		this.roles = values;
	}

	/**
	 * Removes the "org.couchdb.user:" prefix from the document id. The id must not be null.
	 */
	public String getUserId() {
		// String.replace removes every occurrence of the prefix, not only a leading one, and an id
		// without it is returned unchanged.
		return getId().replace("org.couchdb.user:", "");
	}

	public void setPasswordResetToken(Token token) {
		this.token = token;
	}
	
	public String getOpenSourceProjectHomepage(){
		return openSourceProjectHomepage;
	}
	
	public String getOpenSourceProjectLicense(){
		return openSourceProjectLicense;
	}
	
	/**
	 * For "a@b" the prefix is "a-b" and the stripped name is "a", giving "a-b.a"; an id without
	 * '@' such as "ann" gives "ann.ann".
	 */
	public static String getDefaultPlaceID(String userID){
		return getPlacePrefix(userID) + "." + stripUserName(userID);
	}

	/**
	 * Only '@' is changed, to '-'.
	 */
	public static String getPlacePrefix(String userId) {
		// Every '@' is replaced, so "a@b@c" becomes "a-b-c".
		return userId.replace('@', '-');
	}
	
	/**
	 * Keeps the text before the first '@'. An id without '@' is returned whole.
	 */
	public static String stripUserName(String userId){
		if ( userId.contains( "@" )) {
			userId = userId.substring( 0, userId.indexOf('@'));
		}
		return userId;
	}
	
}
