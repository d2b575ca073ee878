package com.cyderex.generator.output;

import org.dom4j.Element;

/**
 * Generic contract for generated artifacts. Subclasses of this interface are
 * provided to determine the role of each artifact in the context of the
 * deployment unit.
 * 
 * @see ArtifactNamingStrategy
 */
public interface ArtifactType {

	/**
	 * @return the label applied to artifact under this {@link ArtifactType}
	 */
	String getLabel();

	/**
	 * Computes if the given {@link Element} is the one this instance is
	 * responsible to generate files for or not.
	 * 
	 * @param modelElement the {@link Element} supposed to be
	 *        handled by this {@link ArtifactType} instance
	 * @return {@code true} if the name of the given {@code modelElement} is
	 *         formally correct for the current {@link ArtifactType}
	 */
	boolean appliesTo(Element modelElement);

	/**
	 * Determines, if necessary, the element an artifact is stored under. This
	 * method allows {@link ArtifactType} instances to refer to a different
	 * element than the given one.
	 * 
	 * @param element the model element being processed
	 * @return an element to compute the name for
	 */
	Element findDelegateElement(Element element);

	/**
	 * @return the artifact naming policy for the current {@link ArtifactType}
	 */
	ArtifactNamingStrategy getNamingStrategy();

}
