package com.cyderex.model.query.webold;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.layout.ConditionInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Layout model explorer of web projects. A layout element places a model element through one of
 * its references: {@code @componentId} (the component of a {@code layout:Component}, or of a
 * loose {@code layout:Attribute}/{@code Field}/{@code Event}), {@code @field}, {@code @event},
 * {@code @pageId} or {@code @moduleId}.
 */
public class LayoutModelExplorer extends AbstractLayoutModelExplorer<OldWebExplorer> {

	private static final List<String> REFERENCES = ImmutableList.of("componentId", "field", "event", "pageId", "moduleId");

	private static final Set<QName> CELL_LIKES = ImmutableSet.of(ElementNames.LAYOUT_CELL, ElementNames.LAYOUT_CUSTOM_LOCATION);

	public LayoutModelExplorer(OldWebExplorer explorer) {
		super(explorer);
	}

	/**
	 * Returns the layout elements that represent or place a model element: a panel is its own
	 * layout element; any other element is placed by the layout elements that reference it, in
	 * the layout of its top panel (or module definition).
	 */
	public Iterable<Element> getLayoutElements(Element modelElement) {
		if (PanelElements.is(modelElement)) {
			return ImmutableList.of(modelElement);
		}
		Element owner = getLayoutOwner(modelElement);
		ListMultimap<String, Element> references = explorer.getCache().get(owner, getCacheGeneration(),
				new Cache.Initializer2<Element, Integer, ListMultimap<String, Element>>() {
					@Override
					public ListMultimap<String, Element> init(Element owner, Integer generation) {
						ImmutableListMultimap.Builder<String, Element> references = ImmutableListMultimap.builder();
						collectReferences(owner, references);
						return references.build();
					}
				});
		return references.get(MElements.getId(modelElement));
	}

	private static Element getLayoutOwner(Element modelElement) {
		Optional<Element> owner = MElements.getClosestTopPanel(modelElement).or(MElements.getClosestModuleDefinition(modelElement));
		if (owner.isPresent()) {
			return owner.get();
		}
		return modelElement.getDocument() != null ? modelElement.getDocument().getRootElement() : modelElement;
	}

	private static void collectReferences(Element element, ImmutableListMultimap.Builder<String, Element> references) {
		if (Constants.LAYOUT_NS.getURI().equals(element.getNamespaceURI())) {
			for (String reference : REFERENCES) {
				String id = element.attributeValue(reference);
				if (id != null && !id.isEmpty()) {
					references.put(id, element);
				}
			}
		}
		for (Object child : element.elements()) {
			collectReferences((Element) child, references);
		}
	}

	/**
	 * Returns the layout elements where a component is placed directly in a cell (or custom
	 * location).
	 */
	public Iterable<Element> getLayoutElementsPlaced(Element element) {
		List<Element> placed = Lists.newArrayList();
		for (Element layoutElement : getLayoutElements(element)) {
			Element parent = layoutElement.getParent();
			if (parent != null && CELL_LIKES.contains(parent.getQName())
					&& MElements.getId(element).equals(layoutElement.attributeValue("componentId"))) {
				placed.add(layoutElement);
			}
		}
		return placed;
	}

	/**
	 * Returns the ids of the events of a form-based component that are laid out inside its
	 * {@code layout:Component}, and so submit its form; empty for other components.
	 */
	public List<String> getSubmitLayoutEventIds(Element viewComp) {
		if (!explorer.viewComponentTypes().isFormBased(viewComp.getName())) {
			return ImmutableList.of();
		}
		Set<String> eventIds = Sets.newLinkedHashSet();
		for (Element layoutElement : getLayoutElements(viewComp)) {
			if (ElementNames.LAYOUT_COMPONENT.equals(layoutElement.getQName())) {
				for (Object layoutEvent : layoutElement.elements(ElementNames.LAYOUT_EVENT)) {
					String eventId = ((Element) layoutEvent).attributeValue("event");
					if (eventId != null && !eventId.isEmpty()) {
						eventIds.add(eventId);
					}
				}
			}
		}
		return ImmutableList.copyOf(eventIds);
	}

	/**
	 * Returns the variables that the conditions of a layout element reference.
	 */
	public Collection<Element> getUsedVariables(Element layoutElement) {
		Set<Element> variables = Sets.newLinkedHashSet();
		for (ConditionType type : ConditionType.values()) {
			ConditionInfo condition = getCondition(layoutElement, type);
			if (condition.isPresent() && condition.isVariable()) {
				variables.add(explorer.getById(condition.getConditionId().get()));
			}
		}
		return ImmutableList.copyOf(variables);
	}
}
