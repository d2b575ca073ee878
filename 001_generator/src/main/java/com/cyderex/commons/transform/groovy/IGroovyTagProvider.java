package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Provides the custom tags of templates. A markup {@code <p:t ...>...</p:t>} whose namespace is
 * provided is replaced by the start file of the tag at the opening tag and by its end file at the
 * closing tag.
 */
public interface IGroovyTagProvider {

	/**
	 * Tells whether the namespace of a tag is provided.
	 * 
	 * @param tagName the qualified tag name, {@code prefix:local}
	 * @return true if the tags of the namespace are provided
	 */
	boolean isProvidedTagNamespace(String tagName);

	/**
	 * Gets the template file that replaces the opening tag.
	 * 
	 * @param tagName the qualified tag name
	 * @return the file, or null if the opening tag produces nothing
	 */
	@Nullable
	File getStartTagFile(String tagName);

	/**
	 * Gets the template file that replaces the closing tag.
	 * 
	 * @param tagName the qualified tag name
	 * @return the file, or null if the closing tag produces nothing
	 */
	@Nullable
	File getEndTagFile(String tagName);

	/**
	 * Gets the configuration of a tag.
	 * 
	 * @param tagName the qualified tag name
	 * @return the root element of the configuration, or null if there is none
	 */
	@Nullable
	Element getConfig(String tagName);

	/**
	 * Seeds the variables that the expansion of the tags of a template makes visible to the tag
	 * code.
	 * 
	 * @param expandVars the mutable variables
	 */
	void initExpandVars(Map<String, Object> expandVars);
}
