package com.cyderex.model.query;

import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Queries on variables ({@code Variable}), condition expressions ({@code ConditionExpression})
 * and the context parameters ({@code ContextParameter}) they use.
 * <p>
 * The variables and condition expressions of a panel are those whose closest top panel it is.
 * A condition expression uses the variables and context parameters whose ids appear as words in
 * its attributes or text (or those of its children); a variable used as an activation expression
 * uses itself.
 */
public class ExpressionsExplorer {

	private static final String VARIABLE = "Variable";
	private static final String CONDITION_EXPRESSION = "ConditionExpression";
	private static final String CONTEXT_PARAMETER = "ContextParameter";
	private static final Splitter WORDS = Splitter.on(Pattern.compile("[^\\w\\-]+")).omitEmptyStrings();

	private final Explorer explorer;

	public ExpressionsExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * The variables of the panel (sub-panels included).
	 */
	public Collection<Element> getAvailableVariables(Element panel) {
		return getPanelElements(panel, VARIABLE);
	}

	/**
	 * The activation expressions of the panel: its condition expressions and its variables.
	 */
	public Iterable<Element> getAvailableActivationExpressions(Element panel) {
		return ImmutableList.<Element>builder().addAll(getPanelElements(panel, CONDITION_EXPRESSION))
				.addAll(getPanelElements(panel, VARIABLE)).build();
	}

	/**
	 * The variables set from an output of the component ({@code @componentId}), among those of
	 * its top panel or, outside panels, of its module definition.
	 */
	public Iterable<Element> getComponentBasedVariables(Element comp) {
		String compId = comp.attributeValue("id");
		Optional<Element> scope = MElements.getClosestTopPanel(comp).or(MElements.getClosestModuleDefinition(comp));
		if (compId == null || !scope.isPresent()) {
			return ImmutableList.of();
		}
		ImmutableList.Builder<Element> variables = ImmutableList.builder();
		for (Element variable : getScopeElements(scope.get(), VARIABLE)) {
			if (compId.equals(variable.attributeValue("componentId"))) {
				variables.add(variable);
			}
		}
		return variables.build();
	}

	/**
	 * The variables that the expression uses, among those of the panel and of its master panels.
	 */
	public Collection<Element> getUsedVariables(Element expr, Element panel) {
		if (VARIABLE.equals(expr.getName())) {
			return ImmutableList.of(expr);
		}
		Map<String, Element> variables = Maps.newHashMap();
		for (Element masterPanel : explorer.intModel().getEffectiveMasterPanels(panel)) {
			putById(variables, getAvailableVariables(masterPanel));
		}
		putById(variables, getAvailableVariables(panel));
		ImmutableList.Builder<Element> used = ImmutableList.builder();
		for (String word : getWords(expr)) {
			if (variables.containsKey(word)) {
				used.add(variables.get(word));
			}
		}
		return used.build();
	}

	/**
	 * The context parameters that the expression uses.
	 */
	public Collection<Element> getUsedContextParameters(Element expr, Element panel) {
		Preconditions.checkNotNull(panel);
		if (VARIABLE.equals(expr.getName())) {
			return ImmutableList.of();
		}
		ImmutableList.Builder<Element> used = ImmutableList.builder();
		for (String word : getWords(expr)) {
			Element e = explorer.getByIdOptional(word).orNull();
			if (e != null && CONTEXT_PARAMETER.equals(e.getName())) {
				used.add(e);
			}
		}
		return used.build();
	}

	private List<Element> getPanelElements(Element panel, String name) {
		PanelElements.checkArgument(panel);
		Element topPanel = MElements.getClosestTopPanel(panel).or(panel);
		ImmutableList.Builder<Element> elements = ImmutableList.builder();
		for (Element e : getScopeElements(panel, name)) {
			if (MElements.getClosestTopPanel(e).orNull() == topPanel) {
				elements.add(e);
			}
		}
		return elements.build();
	}

	/** The variables and condition expressions inside the element, by element name. */
	private List<Element> getScopeElements(Element scope, String name) {
		Map<String, List<Element>> byName = explorer.getCache().get(scope,
				new Cache.Initializer1<Element, Map<String, List<Element>>>() {
					@Override
					public Map<String, List<Element>> init(Element scope) {
						ImmutableList.Builder<Element> variables = ImmutableList.builder();
						ImmutableList.Builder<Element> expressions = ImmutableList.builder();
						for (Element e : IntModelExplorer.descendants(scope)) {
							if (VARIABLE.equals(e.getName())) {
								variables.add(e);
							} else if (CONDITION_EXPRESSION.equals(e.getName())) {
								expressions.add(e);
							}
						}
						Map<String, List<Element>> byName = Maps.newHashMap();
						byName.put(VARIABLE, variables.build());
						byName.put(CONDITION_EXPRESSION, expressions.build());
						return byName;
					}
				});
		return byName.get(name);
	}

	/** The words of the attributes (but the id) and texts of the element and its descendants. */
	private static Set<String> getWords(Element expr) {
		Set<String> words = Sets.newLinkedHashSet();
		for (Element e : IntModelExplorer.descendants(expr)) {
			for (Object a : e.attributes()) {
				Attribute attribute = (Attribute) a;
				if (!"id".equals(attribute.getName())) {
					for (String word : WORDS.split(attribute.getValue())) {
						words.add(word);
					}
				}
			}
			for (String word : WORDS.split(e.getTextTrim())) {
				words.add(word);
			}
		}
		return words;
	}

	private static void putById(Map<String, Element> map, Iterable<Element> elements) {
		for (Element e : elements) {
			map.put(e.attributeValue("id"), e);
		}
	}
}
