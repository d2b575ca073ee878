package com.cyderex.model.query;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.FileLocator;

/**
 * A resource locator whose files are the {@code file:} URLs of {@link #locateResource(String)}.
 */
public abstract class AbstractResourceLocator implements ResourceLocator {

	protected AbstractResourceLocator() {
	}

	@Override
	public abstract URL locateResource(String path);

	/**
	 * Converts the URL of the resource into a file; an OSGi bundle entry is first converted into a
	 * file URL.
	 */
	@Override
	public File locateResourceFile(String path) {
		URL url = locateResource(path);
		if (!"file".equals(url.getProtocol())) {
			try {
				url = FileLocator.toFileURL(url);
			} catch (IOException e) {
				throw new IllegalArgumentException("Resource '" + path + "' is not a file: " + url, e);
			}
		}
		Preconditions.checkArgument("file".equals(url.getProtocol()),
				"Resource '%s' is not a file: %s", path, url);
		return FileUtils.toFile(url);
	}
}
