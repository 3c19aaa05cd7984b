/*
 * Carries a token string with its expiry date for JSON mapping.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.DateConverter;

import java.util.Date;

import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public class Token {
	private String token;
	private Date expireDate;

	public Token() {
	}

	public Token(String token, Date expireDate) {
		this.token = token;
		this.expireDate = expireDate;
	}

	@JSONProperty("token")
	public String getToken() {
		return token;
	}

	/**
	 * Serialized under the name expires and converted by DateConverter.
	 */
	@JSONProperty("expires")
	@JSONConverter(type = DateConverter.class)
	public Date getExpireDate() {
		return expireDate;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

}
