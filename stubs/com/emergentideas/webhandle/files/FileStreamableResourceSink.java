/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** Writes each resource as a file in one folder. */
public class FileStreamableResourceSink implements StreamableResourceSink {

	protected File root;

	public FileStreamableResourceSink(File root) {
		this.root = root;
		root.mkdirs();
	}

	@Override
	public void write(String name, byte[] data) throws IOException {
		FileUtils.writeByteArrayToFile(new File(root, name), data);
	}
}
