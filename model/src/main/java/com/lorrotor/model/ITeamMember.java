/*
 * Links a user string to the team it belongs to.
 */
package com.lorrotor.model;

public interface ITeamMember {
	
	public ITeam getTeam();
	
	public String getUser();
	
}
