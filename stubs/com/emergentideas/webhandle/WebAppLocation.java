/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle;

/** Reads where the application keeps its files. */
public class WebAppLocation {

	public static final String APP_ROOT = "app-root-location-on-disk";

	protected Location location;

	public WebAppLocation(Location location) {
		this.location = location;
	}

	public String getAppRootLocationOnDisk() {
		return (String)location.get(APP_ROOT);
	}
}
