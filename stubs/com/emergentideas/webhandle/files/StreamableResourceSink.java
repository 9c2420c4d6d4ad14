/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.files;

import java.io.IOException;

public interface StreamableResourceSink {
	public void write(String name, byte[] data) throws IOException;
}
