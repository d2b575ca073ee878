/*
 * Names layout pages with module-aware ids. Only a hybrid definition whose singleLayout is "true"
 * isolates its content. The expected id cuts the module chain at each pure hybrid module, expands
 * each hybrid module over the modules since the previous cut, and appends those ids, joined by
 * underscores, to the source element's id expanded over the modules after the last cut. The actual
 * name is the page runtime id from the MVC helper.
 */
package com.cyderex.generator.webapp.output;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.cyderex.generator.helpers.webold.OldWebHelpersBean;
import com.cyderex.generator.output.AbstractModuleAwareIdArtifactNamingStrategy;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Element;

final class LayoutPageNamingStrategy extends AbstractModuleAwareIdArtifactNamingStrategy {

	LayoutPageNamingStrategy(String suffix) {
		super("", suffix);
	}

	@Override
	protected Contextualization getExpectedModuleDefinitionContextualization(Element moduleDef, Context wr) {
		// The attribute must be exactly "true", and a missing attribute gives OPAQUE.
		if (HybridModuleDefinitionElements.is(moduleDef) && "true".equals(moduleDef.attributeValue("singleLayout"))) {
			return Contextualization.ISOLATE;
		} else {
			return Contextualization.OPAQUE;
		}
	}

	@Override

    protected String computeExpectedModuleAwareContextualId(Element sourceElement, List<Element> contextualModules, Context wr) {
		List<String> hybridModuleContextualIds = Lists.newArrayList();
		// Starting at -1 makes the first segment begin at index 0.
		int lastHybridModuleIndex = -1;
		for (int i = 0; i < contextualModules.size(); i++) {
			Element module = contextualModules.get(i);
			Element moduleDef = wr.getExplorer().getById(module, "definition");
			if (isPureHybridModuleDefinition(moduleDef)) {
				// 1 - create macro id and append to hybridModuleContextualIds
				hybridModuleContextualIds.add(computeExpectedMacroExpandedId(module, contextualModules.subList(lastHybridModuleIndex + 1, i)));
				// 2 - update lastHybridModuleIndex = i
				lastHybridModuleIndex = i;
			}
		}

		// When no hybrid module is found, the source expands over the whole list.
		String sourceElementContextualId = computeExpectedMacroExpandedId(sourceElement, contextualModules.subList(lastHybridModuleIndex + 1, contextualModules.size()));

		if (!hybridModuleContextualIds.isEmpty()) {
			// For modules [A, H1, B, H2, C] with H1 and H2 pure hybrid, H1 expands over [A], H2
			// over [B] and the source over [C], giving "src_h1_h2".
			return new StringBuilder(String.valueOf(sourceElementContextualId)).append("_").append(Joiner.on("_").join(hybridModuleContextualIds)).toString();
		} else {
			return sourceElementContextualId;
		}
    }

    @Override
    protected String computeActualContextualName(Element sourceElement, Context wr) {
    	// The helpers bean is read from the context under the key "helpers".
    	OldWebHelpersBean helpers = wr.get("helpers");
    	return helpers.getMVC()
    			.getPageRuntimeId(sourceElement);
    }
    
}
