package com.cyderex.model.elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.FlowType;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.XorSubPageElements;
import com.cyderex.model.webold.elements.JobElements;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * Questions about any element of a project model: id, name, properties, flows, and the
 * closest enclosing elements of a given kind.
 */
public final class MElements {

	private static final String[] VIEW_CONTAINERS = { "SiteView", "Area", "AppView", "ScreenSet" };
	private static final String[] AREA_CONTAINERS = { "Area", "ScreenSet" };
	private static final String[] DEFINITIONS = { "ContentModuleDefinition", "HybridModuleDefinition", "ActionDefinition" };
	private static final String[] BAGS = { "Events", "ViewComponents", "Operations" };

	private MElements() {
	}

	/**
	 * Checks that the element, if not null, is a model or layout element.
	 * 
	 * @throws IllegalArgumentException if it is in a foreign namespace
	 */
	public static void checkArgument(@Nullable Element e) {
		if (e != null) {
			String uri = e.getNamespaceURI();
			Preconditions.checkArgument(uri.isEmpty() || uri.equals(Constants.LAYOUT_NS.getURI())
					|| uri.equals(ElementNames.DB_DATABASE.getNamespaceURI()), "Not a model element - %s", e);
		}
	}

	public static String getId(Element e) {
		return e.attributeValue("id");
	}

	/**
	 * The id of the element after module expansion; for an element of the model, its id.
	 */
	public static String getFinalId(Element e) {
		return e.attributeValue("id");
	}

	/**
	 * The display name: {@code @name}, or {@code @id} without a name.
	 */
	public static String getName(Element e) {
		String name = e.attributeValue("name");
		return name != null ? name : e.attributeValue("id");
	}

	/**
	 * The {@code @value} of the element's {@code Property} child named {@code name}.
	 */
	public static Optional<String> getPropertyValue(Element e, String name) {
		for (Object child : e.elements("Property")) {
			Element property = (Element) child;
			if (name.equals(property.attributeValue("name"))) {
				return Optional.fromNullable(property.attributeValue("value"));
			}
		}
		return Optional.absent();
	}

	/**
	 * The flows starting from the element (its flow children) of the given kinds; all of them
	 * when no kind is given.
	 */
	public static Iterable<Element> getOutgoingFlows(Element e, FlowType... types) {
		ImmutableList.Builder<Element> flows = ImmutableList.builder();
		for (Object child : e.elements()) {
			Element flow = (Element) child;
			if (FlowElements.is(flow) && matches(FlowElements.getType(flow), types)) {
				flows.add(flow);
			}
		}
		return flows.build();
	}

	/**
	 * The flows of the element's model whose {@code @to} is the element's id, of the given
	 * kinds; all of them when no kind is given.
	 */
	public static Iterable<Element> getIncomingFlows(Element e, final FlowType... types) {
		final String id = getId(e);
		if (id == null) {
			return ImmutableList.of();
		}
		return Trees.findAll(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element flow) {
				return FlowElements.is(flow) && id.equals(flow.attributeValue("to"))
						&& matches(FlowElements.getType(flow), types);
			}
		});
	}

	private static boolean matches(FlowType type, FlowType... filter) {
		if (filter.length == 0) {
			return true;
		}
		for (FlowType t : filter) {
			if (t == type || (t == FlowType.NOT_DATA && type != FlowType.DATA)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The top-level panel holding the element (or the element itself); absent outside panels.
	 */
	public static Optional<Element> getClosestTopPanel(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return PanelElements.isTop(ancestor);
			}
		}));
	}

	public static Optional<Element> getClosestChainComponent(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return ChainComponentElements.is(ancestor);
			}
		}));
	}

	public static Optional<Element> getClosestJob(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return JobElements.is(ancestor);
			}
		}));
	}

	public static Optional<Element> getClosestActionDefinition(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return ActionDefinitionElements.is(ancestor);
			}
		}));
	}

	/**
	 * The closest {@code ContentModuleDefinition} or {@code HybridModuleDefinition} holding the
	 * element (or the element itself).
	 */
	public static Optional<Element> getClosestModuleDefinition(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return Trees.named(ancestor, "ContentModuleDefinition", "HybridModuleDefinition");
			}
		}));
	}

	public static Optional<Element> getClosestEnsembleMember(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return isEnsembleMember(ancestor);
			}
		}));
	}

	public static Optional<Element> getClosestXorSubPage(Element e) {
		return Optional.fromNullable(Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return XorSubPageElements.is(ancestor);
			}
		}));
	}

	/**
	 * The closest ancestor-or-self drawn on its own (container, definition, panel, component,
	 * chain component, collector, job), or null.
	 */
	@Nullable
	public static Element getClosestFloating(Element e) {
		return Trees.closest(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return isFloating(ancestor);
			}
		});
	}

	private static boolean isFloating(Element e) {
		return Trees.named(e, VIEW_CONTAINERS) || Trees.named(e, DEFINITIONS) || Trees.named(e, "ServiceView")
				|| PanelElements.is(e) || PanelComponentElements.is(e) || ChainComponentElements.is(e)
				|| JobElements.is(e);
	}

	/**
	 * The enclosing view containers (containers, definitions, panels), nearest first.
	 */
	public static List<Element> getAncestorContainers(Element e) {
		return Trees.ancestors(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return Trees.named(ancestor, VIEW_CONTAINERS) || Trees.named(ancestor, DEFINITIONS)
						|| Trees.named(ancestor, "ServiceView") || PanelElements.is(ancestor);
			}
		});
	}

	/**
	 * The enclosing areas ({@code Area}, {@code ScreenSet}), nearest first.
	 */
	public static Iterable<Element> getAncestorAreaContainers(Element e) {
		return Trees.ancestors(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return Trees.named(ancestor, AREA_CONTAINERS);
			}
		});
	}

	/**
	 * The enclosing XOR sub-pages, nearest first, self excluded.
	 */
	public static Iterable<Element> getAncestorXorSubPages(Element e) {
		return Trees.ancestors(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return XorSubPageElements.is(ancestor);
			}
		});
	}

	public static Iterable<Element> getAncestorXorSubPagesAndSelf(Element e) {
		Iterable<Element> ancestors = getAncestorXorSubPages(e);
		return XorSubPageElements.is(e) ? Iterables.concat(ImmutableList.of(e), ancestors) : ancestors;
	}

	/**
	 * Whether Ajax windows may open or be replaced on the element: a top primary panel or a
	 * {@code Module}.
	 */
	public static boolean isEnsembleMember(@Nullable Element e) {
		return (PrimaryPanelElements.is(e) && PanelElements.isTop(e)) || ModuleElements.is(e);
	}

	/**
	 * Whether the element may be entered directly: a top panel, {@code Area}, {@code Action}
	 * or floating event that is a landmark ({@code @landmark='true'}, or listed in the
	 * {@code @landmarks} of its closest enclosing container).
	 */
	public static boolean isPossibleEntrance(@Nullable Element e) {
		if (e == null || !(PanelElements.isTop(e) || AreaElements.is(e) || ActionElements.is(e)
				|| FloatingEventElements.is(e))) {
			return false;
		}
		if ("true".equals(e.attributeValue("landmark"))) {
			return true;
		}
		for (Element container : Trees.ancestors(e, new Predicate<Element>() {
			@Override
			public boolean apply(Element ancestor) {
				return ancestor.attribute("landmarks") != null;
			}
		})) {
			return Iterables.contains(Splitter.on(' ').omitEmptyStrings().split(container.attributeValue("landmarks")),
					getId(e));
		}
		return false;
	}

	/**
	 * Whether the element hangs off a floating one without being floating or a bag itself
	 * (events, fields, ports, flows, parameters...).
	 */
	public static boolean isAttached(Element e) {
		if (!e.getNamespaceURI().isEmpty() || isBag(e) || isFloating(e)) {
			return false;
		}
		Element parent = e.getParent();
		return parent != null && getClosestFloating(parent) != null;
	}

	/**
	 * Whether the element only groups others: {@code Events}, {@code ViewComponents},
	 * {@code Operations}.
	 */
	public static boolean isBag(Element e) {
		return Trees.named(e, BAGS);
	}
}
