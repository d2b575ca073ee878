package com.cyderex.generator.output;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ModuleDefinitionElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.cache.Cache;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Named element-aware implementation of {@link ArtifactNamingStrategy}. This
 * class allows subclasses to be defined in terms of their respective element ID
 * contributions to an overall name. It also provides the {@link Element}s
 * {@link ArtifactNamingContext} mechanism, that uses a different
 * {@link Contextualization} policies to specify if IDs are to be used for the
 * final composition of the name.
 * 
 * @see ArtifactNamingContext
 * @see Contextualization
 */
public abstract class AbstractModuleAwareIdArtifactNamingStrategy extends AbstractArtifactNamingStrategy {

	/**
	 * Available Module Definition usage policies for the purpose of
	 * {@link Element Element} naming.
	 */
	protected enum Contextualization {

		/**
		 * Once a {@link Element} is nested in a Module Definition annotated
		 * with this {@link Contextualization}, its final ID won't add to the
		 * final Name, thus "isolating" it.
		 */
		ISOLATE,

		/**
		 * Once a {@link Element} is nested in a Module Definition annotated
		 * with this {@link Contextualization}, its final ID will be "delayed" to
		 * upper Modules.
		 */
		TRANSPARENT,

		/**
		 * Once a {@link Element} is nested in a Module Definition annotated
		 * with this {@link Contextualization}, its final ID will be a composite
		 * made of contained Module, enclosing Module ID and final Element ID
		 * (delayed from upper Modules).
		 */
		OPAQUE;

	}

	/**
	 * Builds a new instance which doesn't apply any prefix and/or suffix to the
	 * generated names.
	 */
	protected AbstractModuleAwareIdArtifactNamingStrategy() {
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
	protected AbstractModuleAwareIdArtifactNamingStrategy(String defaultPrefix, String defaultSuffix) {
		super(defaultPrefix, defaultSuffix);
	}

	@Override
	protected final Set<ArtifactNamingContext> computeExpectedNameContexts(Element sourceElement, Context wr) {
		// The initializer scans the whole document from its root, whichever element is used as the
		// cache key.
		final Multimap<String, Element> modulesByDefId = getModulesByDefinitionId(sourceElement, wr);
		// Each list is one chain of Modules enclosing the element and becomes exactly one naming
		// context.
		final Set<List<Element>> moduleLists = findAncestorContextualModuleLists(sourceElement, modulesByDefId, wr);
		final Set<ArtifactNamingContext> result = Sets.newHashSetWithExpectedSize(moduleLists.size());
		for (List<Element> moduleList : moduleLists) {
			final ArtifactNamingContext storageObjectContext = new ArtifactNamingContext(moduleList);
			result.add(storageObjectContext);
		}
		return result;
	}

	/**
	 * Precomputes all {@code Module}s contained in the current document,
	 * associated with the IDs of their definitions, to make the retrieval of
	 * {@code Module}s by definition ID very fast-performing.
	 */
	private static Multimap<String, Element> getModulesByDefinitionId(Element element, Context wr) {
		return wr.getCache().get(element, new Cache.Initializer1<Element, Multimap<String, Element>>() {

			@Override
			public Multimap<String, Element> init(Element element) {
				// The element must belong to a document; a detached dom4j element has no document
				// and this line fails.
				final Element project = element.getDocument().getRootElement();
				final ImmutableMultimap.Builder<String, Element> builder = ImmutableMultimap.builder();
				mapDefinitions(project, builder);
				return builder.build();
			}

			private void mapDefinitions(Element element, ImmutableMultimap.Builder<String, Element> mmap) {
				// A Module's own children are never scanned, so Modules nested inside a Module are
				// not recorded. A Module with a missing or empty "definition" attribute is
				// skipped.
				if (ModuleElements.is(element)) {
					String definitionId = element.attributeValue("definition");
					if (!Strings.isNullOrEmpty(definitionId)) {
						mmap.put(definitionId, element);
					}
				} else {
					for (Element child : Elements.elementIterable(element)) {
						if (!SKIPPED_ELEMENTS.contains(child.getName())) {
							mapDefinitions(child, mmap);
						}
					}
				}
			}

		});
	}

	/**
	 * Subtrees under elements with these names are never searched for Modules.
	 */
	private static final Set<String> SKIPPED_ELEMENTS = ImmutableSet.of("ActionDefinition", "Events", "ViewComponents");

	private Set<List<Element>> findAncestorContextualModuleLists(Element sourceElement, final Multimap<String, Element> modulesByDefId, final Context wr) {
		final Element moduleDef = MElements.getClosestModuleDefinition(sourceElement).orNull();
		// No more enclosing Module Definition.
		//
		if (moduleDef == null) {
			// One empty chain, meaning a single context with no Modules, so the element's own ID
			// is used alone.
			return ImmutableSet.of(ImmutableList.<Element> of());
		}
		// Only "ISOLATE" enclosing Modules will cut-off the following
		// computation.
		//
		Contextualization contextualization = getExpectedModuleDefinitionContextualization(moduleDef, wr);
		if (contextualization == Contextualization.ISOLATE) {
			// ISOLATE behaves like the top level: anything outside this definition is ignored.
			return ImmutableSet.of(ImmutableList.<Element> of());
		}
		// The enclosing Module, referenced as $sourceElement's "anchor", has a
		// Module Definition: the ID of this Module Definition is then used to
		// identify other Modules referencing it.
		//
		Collection<Element> modules = modulesByDefId.get(MElements.getId(moduleDef));
		Set<List<Element>> result = Sets.newHashSet();
		for (Element module : modules) {
			// Each one is now looked recursively for contained Modules, and the
			// whole process goes upwards until the "root"-ier Module are all
			// reached.
			//
			Set<List<Element>> moduleLists = findAncestorContextualModuleLists(module, modulesByDefId, wr);
			// Each Module is appended after its ancestors, so lists run outermost first. For
			// example, definition D used by top-level Modules M1 and M2 gives {[M1], [M2]} under
			// OPAQUE, and {[]} under TRANSPARENT.
			if (contextualization == Contextualization.OPAQUE) {
				for (List<Element> moduleList : moduleLists) {
					List<Element> list = Lists.newArrayList(moduleList);
					list.add(module);
					result.add(list);
				}
			} else {
				// Do not produce permutations.
				result.addAll(moduleLists);
			}
		}
		return result;
	}

	/**
	 * Computes how the given Module Definition should be considered while
	 * searching enclosing Modules, and thus computing {@link ArtifactNamingContext}.
	 * 
	 * @param moduleDef the Module Definition to compute the
	 *        {@link Contextualization} for
	 * @param wr A CydeRex context to query about IML Facet properties and
	 *        current application
	 * @return the {@link Contextualization} to apply to the given Module Definition
	 * @see Contextualization
	 */
	protected abstract Contextualization getExpectedModuleDefinitionContextualization(Element moduleDef, Context wr);

	@Override
	protected final String computeExpectedContextualName(Element sourceElement, ArtifactNamingContext namingContext, Context wr) {
		return computeExpectedModuleAwareContextualId(sourceElement, namingContext.getElements(), wr);
	}

	/**
	 * Computes the ID the given {@link Element} is to use under the current
	 * {@link ArtifactNamingContext}, given by the contextual IDs of the
	 * contained Module stack.
	 * 
	 * @param sourceElement {@link Element Element} to compute the id for
	 * @param contextualModules Module contexts the {@link Element Element}
	 *        findes itself into
	 * @return the ID to be used in a certain Naming Context, starting from the
	 *         Element
	 */
	protected abstract String computeExpectedModuleAwareContextualId(Element sourceElement, List<Element> contextualModules, Context wr);

	/**
	 * Computes the macro-expanded ID in a module-aware fashion.
	 * 
	 * @see MElements#getFinalId(Element)
	 * @see Contextualization
	 */
	protected static String computeExpectedMacroExpandedId(Element element, List<Element> contextualModules) {
		// IDs are joined with no separator. Modules "a" and "b" with element "c" give "abc"; an
		// empty module list gives just "c".
		final StringBuilder s = new StringBuilder();
		for (Element module : contextualModules) {
			s.append(MElements.getFinalId(module));
		}
		s.append(MElements.getFinalId(element));
		return s.toString();
	}

	/**
	 * True only for a hybrid Module Definition whose "contentPage" attribute is missing or empty.
	 * Non-definition arguments are refused by the check first.
	 */
	protected static final boolean isPureHybridModuleDefinition(Element moduleDef) {
		ModuleDefinitionElements.checkArgument(moduleDef);
		if (HybridModuleDefinitionElements.is(moduleDef) && Strings.isNullOrEmpty(moduleDef.attributeValue("contentPage"))) {
			return true;
		} else {
			return false;
		}
	}

}
