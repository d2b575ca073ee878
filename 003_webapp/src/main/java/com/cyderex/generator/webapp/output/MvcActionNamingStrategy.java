/*
 * Names MVC action URLs. The naming is delegated to the element's call delegate in the web model.
 * The expected URL splits the module chain at pure hybrid modules the same way layout pages do,
 * but the hybrid module ids go into a "?mc=" query joined by dots. A custom URL name replaces the
 * action name only when the module context leaves the element's id unchanged. The actual name is
 * the helper's web app path, plus the element context as an "?mc=" query when that context is not
 * empty.
 */
package com.cyderex.generator.webapp.output;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.generator.helpers.webold.OldWebHelpersBean;
import com.cyderex.generator.output.AbstractModuleAwareIdArtifactNamingStrategy;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.util.List;

import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class MvcActionNamingStrategy extends AbstractModuleAwareIdArtifactNamingStrategy {
    /**
     * Placed after the action name and before any query.
     */
    private static final String EXTENSION = ".do";

    @Override
    protected Element getDelegateNamedElement(Element element, Context wr) {
	final OldWebExplorer xp = wr.getExplorer();
	// The naming works on the element the web model reports as the call delegate, not on the given
	// element.
	final Element delegate = xp.webModel().getCallDelegate(element);
	return delegate;
    }

    @Override
    protected final Contextualization getExpectedModuleDefinitionContextualization(Element moduleDef, Context wr) {
	if (HybridModuleDefinitionElements.is(moduleDef) && "true".equals(moduleDef.attributeValue("singleLayout"))) {
	    return Contextualization.ISOLATE;
	} else {
	    return Contextualization.OPAQUE;
	}
    }

    @Override
    protected final String computeExpectedModuleAwareContextualId(Element sourceElement, List<Element> contextualModules, Context wr) {
	List<String> hybridModuleContextualIds = Lists.newArrayList();
	// Starting at -1 makes the first segment begin at index 0. Each hybrid module then expands
	// only over the modules since the previous one.
	int lastHybridModuleIndex = -1;
	for (int i = 0; i < contextualModules.size(); i++) {
	    Element module = contextualModules.get(i);
	    Element moduleDef = wr.getExplorer().getById(module, "definition");
	    if (isPureHybridModuleDefinition(moduleDef)) {
		// 1 - create macro id and append to hybridModuleContextualIds
		hybridModuleContextualIds.add(
			computeExpectedMacroExpandedId(module, contextualModules.subList(lastHybridModuleIndex + 1, i)));
		// 2 - update lastHybridModuleIndex = i
		lastHybridModuleIndex = i;
	    }
	}

	// The source expands only over the modules after the last hybrid module, or over all of them
	// when none is hybrid.
	final String sourceElementContextualId = computeExpectedMacroExpandedId(sourceElement,
		contextualModules.subList(lastHybridModuleIndex + 1, contextualModules.size()));
	
	final String customUrlName = sourceElement.attributeValue("customURLName");
	
	final String actionName;
	// A custom name applies only when it is non-empty and the expanded id equals the final id,
	// that is, when the module context did not change the id.
	if (!Strings.isNullOrEmpty(customUrlName) && sourceElementContextualId.equals(MElements.getFinalId(sourceElement))) {
	    // replace every character outside [a-zA-Z0-9_-] with a dash
	    final String sep = CharSetUtils.delete(customUrlName, "a-zA-Z0-9_-");
	    // The repeat matches sep's length so that replaceChars maps each disallowed character to a
	    // dash.
	    actionName = StringUtils.replaceChars(customUrlName, sep, StringUtils.repeat("-", sep.length()));
	} else {
	    actionName = sourceElementContextualId;
	}
	final String query;
	// For example, ids ["h1","h2"] give "?mc=h1.h2", and the full result is "action.do?mc=h1.h2".
	if (!hybridModuleContextualIds.isEmpty()) {
	    query = new StringBuilder(
			"?mc=")
		.append(Joiner.on(".").join(hybridModuleContextualIds))
		.toString();
	} else {
	    query = "";
	}
	return new StringBuilder(String.valueOf(actionName)).append(EXTENSION).append(query).toString();
    }

    @Override
    protected final String computeActualContextualName(Element sourceElement, Context wr) {
	final OldWebHelpersBean helpers = wr.get("helpers");
	final String elementPath = helpers.getMVC().getWebAppPath(sourceElement);
	// The element context is joined with "."; a null or empty context leaves the bare path.
	final String context = helpers.getProject().getElementContext(sourceElement, ".", null,
			null);

	if (!Strings.isNullOrEmpty(context)) {
	    return new StringBuilder(String.valueOf(elementPath)).append("?mc=").append(context).toString();
	} else {
	    return elementPath;
	}
    }

}
