/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.output;

/** Sends the browser to another url. */
public class Show {

	protected String url;

	public Show(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
