/*
 * Names screen layout HTML files under www/screens/. A hybrid module definition is isolated only
 * when its singleLayout attribute is exactly the string "true". The expected id splits the module
 * chain at each pure hybrid module, expands each segment, and joins the pieces with underscores,
 * source element first.
 */
package com.cyderex.generator.mobile.output;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.cyderex.generator.output.AbstractModuleAwareIdArtifactNamingStrategy;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Element;

final class ViewTemplateNamingStrateg extends
		AbstractModuleAwareIdArtifactNamingStrategy {

	ViewTemplateNamingStrateg() {
		super("www/screens/", ".html");
	}

	@Override
	protected Contextualization getExpectedModuleDefinitionContextualization(
			Element moduleDef, Context wr) {
		return HybridModuleDefinitionElements.is(moduleDef)
				&& "true".equals(moduleDef.attributeValue("singleLayout")) ? Contextualization.ISOLATE
				: Contextualization.OPAQUE;
	}

	@Override
	protected String computeExpectedModuleAwareContextualId(
			Element sourceElement, List<Element> contextualModules, Context wr) {
		List<String> hybridModuleContextualIds = Lists.newArrayList();
		// With modules [A, H1, B, H2, C], where H1 and H2 are pure hybrid, H1 is expanded over
		// [A], H2 over [B], and the source over [C], giving source_H1_H2.
		int lastHybridModuleIndex = -1;
		for (int i = 0; i < contextualModules.size(); i++) {
			Element module = contextualModules.get(i);
			// The module's definition is resolved through its "definition" reference using the
			// context's explorer.
			Element moduleDef = wr.getExplorer().getById(module, "definition");
			if (isPureHybridModuleDefinition(moduleDef)) {
				hybridModuleContextualIds
						.add(computeExpectedMacroExpandedId(
								module,
								contextualModules.subList(
										lastHybridModuleIndex + 1, i)));
				lastHybridModuleIndex = i;
			}
		}
		String sourceElementContextualId = computeExpectedMacroExpandedId(
				sourceElement,
				contextualModules.subList(lastHybridModuleIndex + 1,
						contextualModules.size()));
		// With no hybrid modules, the source is expanded against the whole chain and returned
		// unchanged.
		if (!hybridModuleContextualIds.isEmpty()) {
			return sourceElementContextualId
					+ "_"
					+ Joiner.on("_").join(hybridModuleContextualIds);
		} else {
			return sourceElementContextualId;
		}
	}

	@Override
	protected String computeActualContextualName(Element sourceElement,
			Context wr) {
		return MElements.getId(sourceElement);
	}

}
