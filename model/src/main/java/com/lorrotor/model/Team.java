/*
 * Holds a team record as a CouchDB document with name, limits, member and administrator lists,
 * contact address, status and lifetime dates. The svenson-annotated getters control how it maps to
 * JSON.
 */
package com.lorrotor.model;

import com.lorrotor.model.internal.DateConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jcouchdb.document.BaseDocument;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

public class Team extends BaseDocument implements ITeam {
	private String name;
	private int maxMembers;
	private int maxProfiles;
	private Collection<String> administrators;
	private Collection<String> members;
	private String teamID;
	private String email;
	private TeamStatus teamStatus;
	private Date creationDate;
	private Date expirationDate;

	public Team() {
		super();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String value) {
		this.name = value;
	}

	@Override
	public int getMaxMembers() {
		return maxMembers;
	}

	@Override
	public int getMaxProfiles() {
		return this.maxProfiles;
	}

	@Override
	public void setMaxMembers(int value) {
		this.maxMembers = value;
	}

	@Override
	public void setMaxProfiles(int value) {
		this.maxProfiles = value;
	}

	@Override
	public Collection<String> getMembers() {
		// Created on first read and kept, so callers can add to the returned list. A null passed
		// to the setter is replaced by a fresh empty list on the next read.
		if (members == null)
			members = new ArrayList<String>();
		return members;
	}

	@Override
	public void setMembers(Collection<String> value) {
		this.members = value;
	}

	@Override
	public Collection<String> getAdministrators() {
		if (administrators == null)
			administrators = new ArrayList<String>();
		return administrators;
	}

	@Override
	public void setAdministrators(Collection<String> value) {
		this.administrators = value;
	}

	@Override
	public String getTeamID() {
		return teamID;
	}

	@Override
	public void setTeamID(String value) {
		teamID = value;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String value) {
		this.email = value;
	}

	@Override
	public TeamStatus getTeamStatus() {
		// An unset status reads as ENABLED but is not stored.
		if (teamStatus == null)
			return TeamStatus.ENABLED;
		return this.teamStatus;
	}

	@Override
	public void setTeamStatus(TeamStatus status) {
		this.teamStatus = status;
	}

	@Override
	public void setCreationDate(Date value) {
		creationDate = value;
	}

	/**
	 * A null date is left out of the JSON, and a present one goes through DateConverter.
	 */
	@Override
	@JSONProperty(value = "creationDate", ignoreIfNull = true)
	@JSONConverter(type = DateConverter.class)
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public void setExpirationDate(Date value) {
		expirationDate = value;
	}

	@Override
	@JSONProperty(value = "expirationDate", ignoreIfNull = true)
	@JSONConverter(type = DateConverter.class)
	public Date getExpirationDate() {
		return expirationDate;
	}

}
