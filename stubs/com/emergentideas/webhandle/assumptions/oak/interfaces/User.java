/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.assumptions.oak.interfaces;

import java.util.Collection;

/** A signed in caller; its group names decide what it may do. */
public interface User {
	public String getProfileName();
	public String getFullName();
	public Collection<String> getGroupNames();
	public String getId();
	public String getEmail();
	public boolean isActive();
	public String getAuthenticationSystem();
}
