/*
 * Descriptor output file that, when forceChanges is set, appends a space to content whose length
 * equals the existing file's length, so the write counts as a change.
 */
package com.cyderex.generator.io;

import java.io.File;

public class DescriptorFile extends OutputFile {

	private static final long serialVersionUID = -9028734881405473723L;

	private final boolean forceChanges;

	DescriptorFile(OutputManager manager, File parent, String pathname, boolean forceChanges) {
		super(manager, parent, pathname);
		this.forceChanges = forceChanges;
	}

	@Override
	protected String prepareContent(String content) {
		if (forceChanges && exists() && content.length() == length()) {
			// change the length so that the file is seen as modified
			return content + " ";
		}
		return content;
	}

}
