/*
 * Base for naming logic descriptor files. A module definition isolates its content only when it is
 * a pure hybrid definition and is opaque otherwise. The expected id is the source element's id
 * macro-expanded over the given context modules, while the actual name is the element's plain id.
 * Subclasses choose the prefix and suffix.
 */
package com.cyderex.generator.webapp.output;

import com.cyderex.generator.output.AbstractModuleAwareIdArtifactNamingStrategy;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Element;

abstract class AbstractLogicDescriptorNamingStrategy extends AbstractModuleAwareIdArtifactNamingStrategy {

	protected AbstractLogicDescriptorNamingStrategy() {
	}

	protected AbstractLogicDescriptorNamingStrategy(String defaultPrefix, String defaultSuffix) {
		super(defaultPrefix, defaultSuffix);
	}
	
	@Override
	protected final Contextualization getExpectedModuleDefinitionContextualization(Element moduleDef, Context wr) {
		// Any definition that is not pure hybrid is OPAQUE, so its modules add nothing to the
		// expected id.
		if(!isPureHybridModuleDefinition(moduleDef)) {
			return Contextualization.OPAQUE;
		} else {
			return Contextualization.ISOLATE;
		}
	}

	@Override
	protected final String computeExpectedModuleAwareContextualId(Element sourceElement, List<Element> contextualModules, Context wr) {
		return computeExpectedMacroExpandedId(sourceElement, contextualModules);
	}
	
	@Override
    protected final String computeActualContextualName(Element sourceElement, Context wr) {
    	// Ignores module context entirely, unlike the expected id.
    	return MElements.getId(sourceElement);
    }
	
}
