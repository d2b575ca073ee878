/*
 * Base naming rules for logic descriptor artifacts. Pure hybrid module definitions are isolated
 * and all other definitions are opaque. The expected id is the source element's macro-expanded id
 * within its contextual modules. The actual name is just the element's id.
 */
package com.cyderex.generator.mobile.output;

import com.cyderex.generator.output.AbstractModuleAwareIdArtifactNamingStrategy;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Element;

abstract class AbstractLogicDescriptorNamingStrategy extends
		AbstractModuleAwareIdArtifactNamingStrategy {

	protected AbstractLogicDescriptorNamingStrategy() {
		super();
	}

	protected AbstractLogicDescriptorNamingStrategy(String defaultPrefix,
			String defaultSuffix) {
		super(defaultPrefix, defaultSuffix);
	}

	@Override
	protected final Contextualization getExpectedModuleDefinitionContextualization(
			Element moduleDef, Context wr) {
		return !isPureHybridModuleDefinition(moduleDef) ? Contextualization.OPAQUE : Contextualization.ISOLATE;
	}

	@Override
	protected final String computeExpectedModuleAwareContextualId(
			Element sourceElement, List<Element> contetualModules, Context wr) {
		// The context is not consulted, so the expected id depends only on the element and the
		// module chain passed in.
		return computeExpectedMacroExpandedId(sourceElement, contetualModules);
	}

	@Override
	protected final String computeActualContextualName(Element sourceElement,
			Context wr) {
		return MElements.getId(sourceElement);
	}

}
