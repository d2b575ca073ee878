package com.cyderex.generator.output;

import com.google.common.collect.ImmutableSet;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

/**
 * ID-aware implementation of {@link ArtifactNamingStrategy}. This class allows
 * subclasses to be defined in terms of their respective element IDs for the
 * purpose of the final artifact name computation. It doesn't take into account
 * the contexts the respective {@link Element} IDs appear.
 * 
 * @see ArtifactNamingContext
 */
public abstract class AbstractSingleIdArtifactNamingStrategy extends AbstractArtifactNamingStrategy {

	/**
	 * Builds a new instance which doesn't apply any prefix and/or suffix to the
	 * generated names.
	 */
	protected AbstractSingleIdArtifactNamingStrategy() {
	}

	/**
	 * Builds a new instance which applies the given {@code defaultPrefix} and
	 * {@code defaultSuffix} to the element-specific names computed by the
	 * abstract method.
	 * 
	 * @param defaultPrefix The prefix to be applied to the generated names, by
	 *        default.
	 * @param defaultSuffix The suffix to be applied to the generated names, by
	 *        default.
	 */
	protected AbstractSingleIdArtifactNamingStrategy(String defaultPrefix, String defaultSuffix) {
		super(defaultPrefix, defaultSuffix);
	}

	@Override
	protected final Set<ArtifactNamingContext> computeExpectedNameContexts(Element sourceElement, Context wr) {
		// Exactly one context, so getExpectedPaths always returns a single entry.
		return ImmutableSet.of(ArtifactNamingContext.EMPTY);
	}

	@Override
	protected final String computeExpectedContextualName(Element sourceElement, ArtifactNamingContext namingContext, Context wr) {
		// The expected name uses the final ID, while the actual name below uses the plain ID, so
		// the two can differ for the same element.
		return MElements.getFinalId(sourceElement);
	}

	@Override
	protected final String computeActualContextualName(Element sourceElement, Context wr) {
		return MElements.getId(sourceElement);
	}

}
