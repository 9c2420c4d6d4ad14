/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.output;

import java.util.HashMap;
import java.util.Map;

/** Output in named parts. */
public class SegmentedOutput {

	protected Map<String, StringBuilder> streams = new HashMap<String, StringBuilder>();

	public StringBuilder getStream(String name) {
		return streams.computeIfAbsent(name, n -> new StringBuilder());
	}
}
