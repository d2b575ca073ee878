package com.cyderex.generator.output;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.model.query.Context;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Partial implementation of {@link ArtifactNamingStrategy}. In order to easily
 * extend the existing set of {@link ArtifactNamingStrategy}s, the framework
 * offers this class, that provide a frame for artifact names computation.
 * 
 * @see AbstractModuleAwareIdArtifactNamingStrategy
 * @see AbstractSingleIdArtifactNamingStrategy
 */
public abstract class AbstractArtifactNamingStrategy implements ArtifactNamingStrategy {

	/**
	 * Never null: both constructors pass through the null check below.
	 */
	private final String defaultPrefix;

	private final String defaultSuffix;

	/**
	 * Builds a new instance which doesn't apply any prefix and/or suffix to the
	 * generated names.
	 */
	protected AbstractArtifactNamingStrategy() {
		// Empty prefix and suffix, so the composed path is just the contextual name.
		this("", "");
	}

	/**
	 * Builds a new instance which applies the given {@code defaultPrefix} and
	 * {@code defaultSuffix} to the element-specific names computed by the
	 * abstract methods.
	 * 
	 * @param defaultPrefix The prefix to be applied to the generated names, by
	 *        default.
	 * @param defaultSuffix The suffix to be applied to the generated names, by
	 *        default.
	 */
	protected AbstractArtifactNamingStrategy(String defaultPrefix, String defaultSuffix) {
		// A null prefix or suffix is rejected here with a NullPointerException. An overriding
		// getPrefix or getSuffix that returns null would still put the text "null" into the path,
		// because String.valueOf turns null into that text.
		this.defaultPrefix = Preconditions.checkNotNull(defaultPrefix);
		this.defaultSuffix = Preconditions.checkNotNull(defaultSuffix);
	}

	/**
	 * Gets the prefix to apply to the generated names. This method is called at
	 * each invocation of path computing methods. Subclasses can override this
	 * method to provide context-dependent prefixes, otherwise the prefix passed
	 * to the
	 * {@link AbstractArtifactNamingStrategy#AbstractArtifactNamingStrategy(String,
	 * String) constructor} is used.
	 * 
	 * @param element the model element the name is being computed for, or
	 *        {@code null} for static files
	 * @param wr a CydeRex context to query about IDEA Facet properties
	 * @return a prefix to apply to the generated names
	 */
	protected String getPrefix(Element element, Context wr) {
		return defaultPrefix;
	}

	/**
	 * Gets the suffix to apply to the generated names.This method is called at
	 * each invocation of path computing methods. Subclasses can override this
	 * method to provide context-dependent suffixes, otherwise the suffix passed
	 * to the
	 * {@link AbstractArtifactNamingStrategy#AbstractArtifactNamingStrategy(String,
	 * String) constructor} is used.
	 * 
	 * @param element the model element the name is being computed for, or
	 *        {@code null} for static files
	 * @param wr A CydeRex context to query about IDEA Facet properties
	 * @return a suffix to apply to the generated names
	 */
	protected String getSuffix(Element element, Context wr) {
		return defaultSuffix;
	}

	/**
	 * Determines, if necessary, the element to provide the name for. This method
	 * allows {@link ArtifactNamingStrategy} implementations to compute their
	 * names based on a different element than the given one. This is needed, for
	 * example, when the name to be applied to a group of elements is to be
	 * computed from their common parent. At each invocation of path computing
	 * methods, this method is the first one to be called, then all abstract
	 * methods will use the returned {@link Element} instance. Subclasses can
	 * override this method to provide an alternative element, otherwise the given
	 * one is used.
	 * 
	 * @param element the model element the name is being computed for, or
	 *        {@code null} for static files
	 * @param wr a CydeRex context to query about IDEA Facet properties
	 * @return an element to compute the name for
	 */
	protected Element getDelegateNamedElement(Element element, Context wr) {
		return element;
	}

	@Override
	public final Map<ArtifactNamingContext, String> getExpectedPaths(Element element, Context wr) {
		// The delegate replaces the given element for every later call, including getPrefix and
		// getSuffix, so overrides never see the original element.
		element = getDelegateNamedElement(element, wr);
		Set<ArtifactNamingContext> namingContexts = computeExpectedNameContexts(element, wr);
		// Holds one path per naming context. The keys come from a Set, so no entry is overwritten.
		// An empty set of contexts yields an empty map.
		Map<ArtifactNamingContext, String> result = Maps.newHashMapWithExpectedSize(namingContexts.size());
		for (ArtifactNamingContext namingContext : namingContexts) {
			String contextualName = computeExpectedContextualName(element, namingContext, wr);
			// Prefix and suffix are asked for again on every context. For example, prefix "gen/",
			// contextual name "Foo" and suffix ".xml" give "gen/Foo.xml".
			String pathname = new StringBuilder(String.valueOf(getPrefix(element, wr))).append(contextualName).append(getSuffix(element, wr)).toString();
			result.put(namingContext, pathname);
		}
		return result;
	}

	@Override
	public final String getActualPath(Element element, Context wr) {
		// The delegate is resolved the same way as for the expected paths, so both methods name
		// the same element.
		element = getDelegateNamedElement(element, wr);
		String name = computeActualContextualName(element, wr);
		// Composed like the expected paths, but from the single actual name and with no naming
		// context.
		return new StringBuilder(String.valueOf(getPrefix(element, wr))).append(name).append(getSuffix(element, wr)).toString();
	}

	/**
	 * Computes all the legitimate {@link ArtifactNamingContext} that apply to the
	 * given {@link Element}, thus specifying the respective names. Every
	 * {@link Element} respectively contributes to the final artifact name.
	 * 
	 * @param modelElement A {@link ModuleElements Module}s-contained
	 *        {@link Element}, about which the names are to be computed
	 * @param wr A CydeRex context to query about IDEA Facet properties
	 * @return the specified contexts
	 */
	protected abstract Set<ArtifactNamingContext> computeExpectedNameContexts(Element modelElement, Context wr);

	/**
	 * Computes an "expected" name for a {@link Element} in a given context. The
	 * returned value is an additional name to apply to the artifact to generate
	 * for the given {@code modelElement}, optionally prefixed and suffixed by
	 * {@link #getPrefix(Element, Context)} and {@link #getSuffix(Element, Context)}.
	 * 
	 * @param modelElement a model element to name the artifact file for
	 * @param namingContext The {@link ArtifactNamingContext} this {@code modelElement}
	 *        is used within
	 * @param wr A CydeRex context to query about IDEA Facet properties
	 * @return the name to use under the given {@code namingContext} to
	 *         contribute to the final artifact name
	 */
	protected abstract String computeExpectedContextualName(Element modelElement, ArtifactNamingContext namingContext, Context wr);

	/**
	 * Computes the actual name for a {@link Element}, only using this
	 * {@link Element}'s ID as a contribution to it. This name is optionally
	 * prefixed and suffixed by {@link #getPrefix(Element, Context)} and
	 * {@link #getSuffix(Element, Context)}.
	 * 
	 * @param modelElement a model element to name the artifact file for
	 * @param wr A CydeRex context to query about IDEA Facet properties
	 * @return the specified name
	 */
	protected abstract String computeActualContextualName(Element modelElement, Context wr);

}
