package com.cyderex.generator.output;

import com.cyderex.model.query.Context;

import java.util.Map;

import org.dom4j.Element;

/**
 * General contract for naming policies. All the other contexts and algorithms
 * were built on top of this lower-level interface, to get to decouple the way
 * artifact files are named and searched from generators and their internal
 * logic.
 * 
 * @see ArtifactNamingContext
 * @see ArtifactType
 * @see FileType
 */
public interface ArtifactNamingStrategy {

	/**
	 * Computes the possible paths of the artifacts that would be generated for
	 * the given {@code element}. Subclasses of this class will use the
	 * {@code element} to perform the appropriate search of {@code Module}s and
	 * {@code ModuleDefinition}s within.
	 * 
	 * @param element a model element to compute names for or {@code null} for
	 *        static files
	 * @param wr a CydeRex context to query about current application and IML
	 *        Facet properties
	 * @return a bag of possible names for every legitimate
	 *         {@link ArtifactNamingContext}
	 */
	Map<ArtifactNamingContext, String> getExpectedPaths(Element element, Context wr);

	/**
	 * Computes the path of the artifact actually generated for the give
	 * {@code element}.
	 * 
	 * @param element The model element to compute the name for or {@code null}
	 *        for static files
	 * @param wr a CydeRex context to query about current application and IML
	 *        Facet properties
	 * @return a name for the artifact actually generated for the given
	 *         {@code element}
	 */
	String getActualPath(Element element, Context wr);

}
