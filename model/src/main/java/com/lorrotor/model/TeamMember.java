/*
 * Holds a name and team set once in the constructor; the name serves as both the user and the
 * printed form.
 */
package com.lorrotor.model;

public class TeamMember implements ITeamMember {
	
	private final String name;
	
	private final ITeam team;
	
	public TeamMember(String name, ITeam team) {
		this.name = name;
		this.team = team;
	}

	public String getUser() {
		return name;
	}

	public ITeam getTeam() {
		return team;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
