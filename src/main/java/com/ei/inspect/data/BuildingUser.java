/*
 * Adapts a Building to the webhandle User interface so a resident can act as that building. Both
 * names come from the sanitation account rather than getLogin. Every such user belongs to the
 * residents group, is active, has no email and uses local authentication.
 */
package com.ei.inspect.data;

import com.emergentideas.webhandle.assumptions.oak.interfaces.User;

import java.util.Arrays;
import java.util.Collection;

public class BuildingUser implements User {
	
	protected Building building;
	
	public BuildingUser(Building building) {
		this.building = building;
	}

	@Override
	public String getProfileName() {
		return this.building.getSanitationAccount();
	}

	@Override
	public String getFullName() {
		return this.building.getSanitationAccount();
	}

	@Override
	public Collection<String> getGroupNames() {
		return Arrays.asList("residents");
	}

	@Override
	public String getId() {
		// String concatenation turns a null id into the text "null" instead of throwing.
		return "" + this.building.getId();
	}

	@Override
	public String getEmail() {
		return null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public String getAuthenticationSystem() {
		return "local";
	}

}
