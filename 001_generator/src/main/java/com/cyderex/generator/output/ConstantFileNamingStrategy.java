package com.cyderex.generator.output;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

/**
 * Specific implementation of {@link AbstractArtifactNamingStrategy} for
 * {@link Element}-less file naming policies.
 * 
 * @see ArtifactNamingStrategy
 */
public final class ConstantFileNamingStrategy extends AbstractArtifactNamingStrategy {

	/**
	 * The same path is used for every element, including null, so expected and actual paths always
	 * match.
	 */
	private final String path;

	/**
	 * Builds an instance that always compute {@code path} for file naming.
	 * 
	 * @param path the relative path for the file the {@link ArtifactNamingStrategy}
	 *        applies to
	 */
	public ConstantFileNamingStrategy(String path) {
		this.path = Preconditions.checkNotNull(path);
	}

	@Override
	protected Set<ArtifactNamingContext> computeExpectedNameContexts(Element element, Context wr) {
		// A single empty context gives exactly one expected path.
		return ImmutableSet.of(ArtifactNamingContext.EMPTY);
	}

	@Override
	protected String computeExpectedContextualName(Element element, ArtifactNamingContext namingContext, Context wr) {
		return path;
	}

	@Override
	protected String computeActualContextualName(Element element, Context wr) {
		return path;
	}

}
