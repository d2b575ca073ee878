/*
 * Maps resource names to file URLs. A name of the form "lib:path" is searched in the library
 * directories, and any other name is resolved relative to the mobile plugin directory.
 */
package com.cyderex.generator.mobile;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.cyderex.model.query.AbstractResourceLocator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MobileResourceLocator extends AbstractResourceLocator {
	private static final Pattern LIB_PATH_PATTERN = Pattern.compile("^lib:(.*)$");

	private final File mobilePluginDir;
	private final List<File> libDirs;

	MobileResourceLocator(File mobilePluginDir, List<File> libDirs) {
		this.mobilePluginDir = checkNotNull(mobilePluginDir);
		this.libDirs = ImmutableList.copyOf(libDirs);
	}

	@Override
	public URL locateResource(String name) {
		try {
			Matcher matcher = LIB_PATH_PATTERN.matcher(name);
			// For example, "lib:a/b.xml" returns the first library directory, in list order, that
			// contains a/b.xml.
			if (matcher.matches()) {
				return locateLibFile(matcher.group(1)).toURI().toURL();
			}
			// No existence check is made here, so a missing plugin file still yields a URL.
			return new File(mobilePluginDir, name).toURI().toURL();
		} catch (MalformedURLException e) {
			// MalformedURLException is rethrown unchecked, since the method declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	private File locateLibFile(String path) {
		for (File libDir : libDirs) {
			File libFile = new File(libDir, path);
			if (libFile.exists()) {
				return libFile;
			}
		}
		// This is reached when no library directory holds the path, including when the list is
		// empty.
		throw new IllegalArgumentException("Library file '" + path + "' not found");
	}

	@Override
	public String toString() {
		return "Files in directory " + mobilePluginDir;
	}
}
