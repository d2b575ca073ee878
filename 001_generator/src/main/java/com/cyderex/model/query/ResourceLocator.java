package com.cyderex.model.query;

import java.io.File;
import java.net.URL;

/**
 * Locates the resources of a generation plugin by their relative paths, such as
 * {@code "WebApp/Main.template"} or {@code "Tags/p"}.
 */
public interface ResourceLocator {

	/**
	 * Gets the URL of a resource.
	 * 
	 * @param path the relative path of the resource
	 * @return the URL of the resource
	 * @throws IllegalArgumentException if the resource cannot be located
	 */
	URL locateResource(String path);

	/**
	 * Gets a resource, a file or a directory, as a file. The file may not exist.
	 * 
	 * @param path the relative path of the resource
	 * @return the file of the resource
	 * @throws IllegalArgumentException if the resource cannot be located or is not a file
	 */
	File locateResourceFile(String path);
}
