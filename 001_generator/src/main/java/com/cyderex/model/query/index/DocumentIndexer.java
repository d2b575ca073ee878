/*
 * Indexes one document while it is read, keeping every working collection in mutable fields that
 * start() replaces. startElement records each element's id, every token of its other attributes,
 * the categories it matches, its superclass link and, through a stack of open top panels, which
 * flows lie in which top panel. endElement attributes event ids of a top page to kinds read from
 * the followed flow, then pops a finished top panel. end() keeps only the tokens that match a
 * known id, freezes everything into a FrozenIndex and calls start() again, so the same instance
 * can read the next document.
 */
package com.cyderex.model.query.index;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.DomainElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FloatingEventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.elements.PrimaryPanelElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.elements.WRChainCollectorElements;
import com.cyderex.model.elements.WRPageCollectorElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.web.elements.XorPageElements;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds the {@link Index} of a document in one pass, as it is read: {@link #start()}, then
 * {@link #startElement(Element)} for each element once its attributes are set (its ancestors
 * in place, no children yet) and {@link #endElement(Element)} once it is complete, then
 * {@link #end()}. An instance may index several documents, one after the other.
 */
public final class DocumentIndexer {

	/**
	 * Splits on single spaces, trims and drops empty pieces, so the value " a1  b2 " gives the two
	 * tokens "a1" and "b2".
	 */
	private static final Splitter TOKENS = Splitter.on(' ').trimResults().omitEmptyStrings();

	/** The element lists of the index. */
	private enum Category {
		/**
		 * startElement tests every element against every category without stopping at the first
		 * match, so one element may land in several lists; a view component with protected="true"
		 * is listed under both VIEW_COMPONENTS and PROTECTED_ELEMENTS.
		 */
		AREAS {
			@Override
			boolean matches(Element e) {
				return AreaElements.is(e);
			}
		},
		ACTION_DEFINITIONS {
			@Override
			boolean matches(Element e) {
				return ActionDefinitionElements.is(e);
			}
		},
		ACTIONS {
			@Override
			boolean matches(Element e) {
				return ActionElements.is(e);
			}
		},
		DOMAIN_CLASSES {
			@Override
			boolean matches(Element e) {
				return DomainClassElements.is(e);
			}
		},
		FLOATING_EVENTS {
			@Override
			boolean matches(Element e) {
				return FloatingEventElements.is(e);
			}
		},
		FLOWS {
			@Override
			boolean matches(Element e) {
				return FlowElements.is(e);
			}
		},
		MODULES {
			@Override
			boolean matches(Element e) {
				return ModuleElements.is(e);
			}
		},
		OPERATIONS {
			@Override
			boolean matches(Element e) {
				return OperationElements.is(e);
			}
		},
		PACKAGES {
			@Override
			boolean matches(Element e) {
				// All three tests must hold: the local name exactly "Package", no namespace, and
				// DomainElements accepting it.
				return "Package".equals(e.getName()) && e.getNamespaceURI().isEmpty() && DomainElements.is(e);
			}
		},
		POSSIBLE_ENTRANCES {
			@Override
			boolean matches(Element e) {
				return MElements.isPossibleEntrance(e);
			}
		},
		PROTECTED_ELEMENTS {
			@Override
			boolean matches(Element e) {
				// Any kind of element qualifies; only the exact value "true" counts, so "TRUE" or
				// a missing attribute does not.
				return "true".equals(e.attributeValue("protected"));
			}
		},
		PORT_DEFINITIONS {
			@Override
			boolean matches(Element e) {
				return PortDefinitionElements.is(e);
			}
		},
		TOP_MASTER_PANELS {
			@Override
			boolean matches(Element e) {
				return MasterPanelElements.is(e) && PanelElements.isTop(e);
			}
		},
		TOP_PRIMARY_PANELS {
			@Override
			boolean matches(Element e) {
				return PrimaryPanelElements.is(e) && PanelElements.isTop(e);
			}
		},
		VALIDATION_RULES {
			@Override
			boolean matches(Element e) {
				// A name such as "RequiredValidationRule" in no namespace matches; the same name
				// in any namespace does not.
				return e.getName().endsWith("ValidationRule") && e.getNamespaceURI().isEmpty();
			}
		},
		VIEW_COMPONENTS {
			@Override
			boolean matches(Element e) {
				return ViewComponentElements.is(e);
			}
		},
		WR_CHAIN_COLLECTORS {
			@Override
			boolean matches(Element e) {
				return WRChainCollectorElements.is(e);
			}
		},
		WR_PAGE_COLLECTORS {
			@Override
			boolean matches(Element e) {
				return WRPageCollectorElements.is(e);
			}
		},
		XOR_PAGES {
			@Override
			boolean matches(Element e) {
				return XorPageElements.is(e);
			}
		};

		abstract boolean matches(Element e);
	}

	/** The per-page event sets, by the attribute of the followed flow that sets them. */
	private enum EventKind {
		/**
		 * endElement compares flowAttribute on the event's followed flow with "true", and one
		 * event may fall into several kinds at once.
		 */
		AJAX("ajaxEnabled"),
		SELECTIVE_REFRESH("selectiveRefresh"),
		WAITING_DIALOG("ajaxOpenWaitingDialog"),
		CLIENT_LOGIC("clientLogic");

		final String flowAttribute;

		EventKind(String flowAttribute) {
			this.flowAttribute = flowAttribute;
		}
	}

	/** An attribute that may reference an id, with its element. */
	private static final class Reference {
		/**
		 * The attribute's qualified name is kept so getByIdRef can tell which attribute of the
		 * element holds the token.
		 */
		final QName attribute;
		final Element element;

		Reference(QName attribute, Element element) {
			this.attribute = attribute;
			this.element = element;
		}
	}

	/**
	 * The first element seen with an id keeps it; later elements with the same id are not stored,
	 * only reported through duplicatedIds.
	 */
	private Map<String, Element> elementsById;
	/**
	 * Insertion-ordered and a set, so an id used three times is reported once, at the place it was
	 * first repeated.
	 */
	private Set<String> duplicatedIds;
	/**
	 * Holds every token of every non-id attribute, including tokens that name no id; end() drops
	 * those.
	 */
	private ListMultimap<String, Reference> referencesByToken;
	private Map<Category, ImmutableList.Builder<Element>> categories;
	/**
	 * Superclass id to the ids of its direct subclasses, in the order the subclasses were read.
	 */
	private SetMultimap<String, String> subClassIds;
	/**
	 * Top panels whose end has not been reached; the head is the innermost one, so flows go to the
	 * nearest enclosing top panel.
	 */
	private Deque<Element> openTopPanels;
	private ListMultimap<Element, Element> panelFlows;
	private ListMultimap<Element, Element> panelNavigationFlows;
	private Map<EventKind, SetMultimap<Element, String>> pageEventIds;

	/**
	 * Calling start() here makes a new instance ready for startElement without an explicit
	 * start().
	 */
	public DocumentIndexer() {
		start();
	}

	/**
	 * Starts indexing a new document, forgetting the previous one.
	 */
	public void start() {
		// Each collection is replaced rather than cleared, so collections handed out by an earlier
		// end() are never changed by later indexing.
		elementsById = Maps.newHashMap();
		duplicatedIds = Sets.newLinkedHashSet();
		referencesByToken = ArrayListMultimap.create();
		categories = new EnumMap<Category, ImmutableList.Builder<Element>>(Category.class);
		for (Category category : Category.values()) {
			categories.put(category, ImmutableList.<Element> builder());
		}
		subClassIds = LinkedHashMultimap.create();
		openTopPanels = Queues.newArrayDeque();
		panelFlows = ArrayListMultimap.create();
		panelNavigationFlows = ArrayListMultimap.create();
		pageEventIds = new EnumMap<EventKind, SetMultimap<Element, String>>(EventKind.class);
		for (EventKind kind : EventKind.values()) {
			pageEventIds.put(kind, LinkedHashMultimap.<Element, String> create());
		}
	}

	/**
	 * Records an element whose attributes are set: its id, the ids its attributes may
	 * reference, its categories, and the flows of the enclosing top panel.
	 */
	public void startElement(Element element) {
		String id = element.attributeValue("id");
		if (id != null) {
			// A repeated id leaves the first element in place and only records the id.
			if (elementsById.containsKey(id)) {
				duplicatedIds.add(id);
			} else {
				elementsById.put(id, element);
			}
		}
		for (Attribute attribute : Elements.attributeIterable(element)) {
			// The element's own id is not a reference; getName compares the local name, so a
			// namespaced attribute named id is skipped too.
			if (!"id".equals(attribute.getName())) {
				// Each token becomes its own Reference; the value "p1 p2" of one attribute adds
				// two entries, one under "p1" and one under "p2".
				for (String token : TOKENS.split(attribute.getValue())) {
					referencesByToken.put(token, new Reference(attribute.getQName(), element));
				}
			}
		}
		for (Category category : Category.values()) {
			if (category.matches(element)) {
				categories.get(category).add(element);
			}
		}
		// Needs both the class's own id and a non-empty superclass attribute; superclass=""
		// records nothing.
		if (DomainClassElements.is(element) && id != null) {
			String superclassId = element.attributeValue("superclass");
			if (superclassId != null && !superclassId.isEmpty()) {
				subClassIds.put(superclassId, id);
			}
		}
		// A top panel is pushed and is not itself treated as a flow; flows read while no top panel
		// is open belong to no panel and are left out of both flow maps.
		if (PanelElements.isTop(element)) {
			openTopPanels.push(element);
		} else if (FlowElements.is(element) && !openTopPanels.isEmpty()) {
			panelFlows.put(openTopPanels.peek(), element);
			// A navigation flow is recorded in both maps, so getPanelFlows also returns every
			// navigation flow of the panel.
			if (NavigationFlowElements.is(element)) {
				panelNavigationFlows.put(openTopPanels.peek(), element);
			}
		}
	}

	/**
	 * Completes an element: the kinds of an event of a top page, which depend on the flow it
	 * follows, and the end of a top panel.
	 */
	public void endElement(Element element) {
		// Only the innermost open top panel matters here; with none open, nothing else in this
		// method applies.
		Element topPanel = openTopPanels.peek();
		if (topPanel == null) {
			return;
		}
		// Only events whose innermost top panel is a page count; an event without an id or without
		// a followed flow is skipped.
		if (EventElements.is(element) && PageElements.is(topPanel)) {
			String id = element.attributeValue("id");
			Optional<Element> flow = EventElements.getFollowedFlow(element);
			if (id != null && flow.isPresent()) {
				for (EventKind kind : EventKind.values()) {
					if ("true".equals(flow.get().attributeValue(kind.flowAttribute))) {
						pageEventIds.get(kind).put(topPanel, id);
					}
				}
			}
		}
		// Pops only when the finished element is the panel on top, which relies on elements ending
		// in the reverse of their start order.
		if (element == topPanel) {
			openTopPanels.pop();
		}
	}

	/**
	 * Completes the document and returns its index, with the duplicated ids.
	 */
	public IndexerResult end() {
		// Filtering waits until the whole document is read, so a reference to an id declared later
		// is still kept; a token such as "x9" that matches no id is dropped and getByIdRef never
		// finds it.
		ImmutableListMultimap.Builder<String, Reference> references = ImmutableListMultimap.builder();
		for (Map.Entry<String, Collection<Reference>> entry : referencesByToken.asMap().entrySet()) {
			if (elementsById.containsKey(entry.getKey())) {
				references.putAll(entry.getKey(), entry.getValue());
			}
		}
		Map<EventKind, ImmutableSetMultimap<Element, String>> eventIds = new EnumMap<EventKind, ImmutableSetMultimap<Element, String>>(
				EventKind.class);
		for (EventKind kind : EventKind.values()) {
			eventIds.put(kind, ImmutableSetMultimap.copyOf(pageEventIds.get(kind)));
		}
		Map<Category, ImmutableList<Element>> lists = new EnumMap<Category, ImmutableList<Element>>(Category.class);
		for (Category category : Category.values()) {
			lists.put(category, categories.get(category).build());
		}
		// Every mutable collection is copied into an immutable one, so the index does not depend
		// on this indexer's later state.
		Index index = new FrozenIndex(ImmutableMap.copyOf(elementsById), references.build(), lists,
				ImmutableSetMultimap.copyOf(subClassIds), ImmutableListMultimap.copyOf(panelFlows),
				ImmutableListMultimap.copyOf(panelNavigationFlows), eventIds);
		// The set is not copied, but the start() below replaces the field with a new set, so the
		// result's set stays as it is.
		IndexerResult result = new IndexerResult(index, duplicatedIds);
		start();
		return result;
	}

	/** The immutable index of a completed document. */
	private static final class FrozenIndex implements Index {

		private final ImmutableMap<String, Element> elementsById;
		private final ImmutableListMultimap<String, Reference> referencesByToken;
		private final Map<Category, ImmutableList<Element>> categories;
		private final ImmutableSetMultimap<String, String> subClassIds;
		private final ImmutableListMultimap<Element, Element> panelFlows;
		private final ImmutableListMultimap<Element, Element> panelNavigationFlows;
		private final Map<EventKind, ImmutableSetMultimap<Element, String>> pageEventIds;
		/**
		 * Computed once in the constructor from the frozen data, so each getter call returns the
		 * same list.
		 */
		private final ImmutableList<Element> ajaxPages;
		private final ImmutableList<Element> selectiveRefreshPages;

		FrozenIndex(ImmutableMap<String, Element> elementsById,
				ImmutableListMultimap<String, Reference> referencesByToken,
				Map<Category, ImmutableList<Element>> categories, ImmutableSetMultimap<String, String> subClassIds,
				ImmutableListMultimap<Element, Element> panelFlows,
				ImmutableListMultimap<Element, Element> panelNavigationFlows,
				Map<EventKind, ImmutableSetMultimap<Element, String>> pageEventIds) {
			this.elementsById = elementsById;
			this.referencesByToken = referencesByToken;
			this.categories = categories;
			this.subClassIds = subClassIds;
			this.panelFlows = panelFlows;
			this.panelNavigationFlows = panelNavigationFlows;
			this.pageEventIds = pageEventIds;
			this.ajaxPages = pagesHaving(EventKind.AJAX);
			this.selectiveRefreshPages = pagesHaving(EventKind.SELECTIVE_REFRESH);
		}

		/**
		 * Walks the top primary panels in document order and keeps those with at least one event
		 * of the kind; a page with event ids that is not a top primary panel is not listed.
		 */
		private ImmutableList<Element> pagesHaving(EventKind kind) {
			ImmutableList.Builder<Element> pages = ImmutableList.builder();
			for (Element panel : categories.get(Category.TOP_PRIMARY_PANELS)) {
				if (pageEventIds.get(kind).containsKey(panel)) {
					pages.add(panel);
				}
			}
			return pages.build();
		}

		@Override
		@Nullable
		public Element getById(String id) {
			// A null id fails with NullPointerException; an unknown id gives null. For a
			// duplicated id this is the first element read with it.
			return elementsById.get(Preconditions.checkNotNull(id));
		}

		@Override
		public Collection<Element> getByIdRef(String idref, QName attributeQName) {
			return getByIdRef(idref, attributeQName, null);
		}

		/**
		 * Returns the elements whose given attribute contains idref as a token; a null
		 * elementQName accepts any element, otherwise the element's qualified name must match as
		 * well.
		 */
		@Override
		public Collection<Element> getByIdRef(String idref, QName attributeQName, @Nullable QName elementQName) {
			Preconditions.checkNotNull(attributeQName);
			ImmutableList.Builder<Element> elements = ImmutableList.builder();
			for (Reference reference : referencesByToken.get(Preconditions.checkNotNull(idref))) {
				if (reference.attribute.equals(attributeQName)
						&& (elementQName == null || elementQName.equals(reference.element.getQName()))) {
					elements.add(reference.element);
				}
			}
			return elements.build();
		}

		/**
		 * Each getAll method returns an immutable list in the order startElement saw the elements.
		 */
		@Override
		public Collection<Element> getAllAreas() {
			return categories.get(Category.AREAS);
		}

		@Override
		public Collection<Element> getAllActionDefinitions() {
			return categories.get(Category.ACTION_DEFINITIONS);
		}

		@Override
		public Collection<Element> getAllActions() {
			return categories.get(Category.ACTIONS);
		}

		@Override
		public Collection<Element> getAllDomainClasses() {
			return categories.get(Category.DOMAIN_CLASSES);
		}

		@Override
		public Collection<Element> getAllFloatingEvents() {
			return categories.get(Category.FLOATING_EVENTS);
		}

		@Override
		public Collection<Element> getAllFlows() {
			return categories.get(Category.FLOWS);
		}

		@Override
		public Collection<Element> getAllModules() {
			return categories.get(Category.MODULES);
		}

		@Override
		public Collection<Element> getAllOperations() {
			return categories.get(Category.OPERATIONS);
		}

		@Override
		public Collection<Element> getAllPackages() {
			return categories.get(Category.PACKAGES);
		}

		@Override
		public Collection<Element> getAllPossibleEntranceElements() {
			return categories.get(Category.POSSIBLE_ENTRANCES);
		}

		@Override
		public Collection<Element> getAllProtectedElements() {
			return categories.get(Category.PROTECTED_ELEMENTS);
		}

		@Override
		public Collection<Element> getAllPortDefinitions() {
			return categories.get(Category.PORT_DEFINITIONS);
		}

		@Override
		public Collection<Element> getAllTopMasterPanels() {
			return categories.get(Category.TOP_MASTER_PANELS);
		}

		@Override
		public Collection<Element> getAllTopPrimaryPanels() {
			return categories.get(Category.TOP_PRIMARY_PANELS);
		}

		@Override
		public Collection<Element> getAllValidationRules() {
			return categories.get(Category.VALIDATION_RULES);
		}

		@Override
		public Collection<Element> getAllViewComponents() {
			return categories.get(Category.VIEW_COMPONENTS);
		}

		@Override
		public Collection<Element> getAllWRChainCollectors() {
			return categories.get(Category.WR_CHAIN_COLLECTORS);
		}

		@Override
		public Collection<Element> getAllWRPageCollectors() {
			return categories.get(Category.WR_PAGE_COLLECTORS);
		}

		@Override
		public Collection<Element> getAllXorPages() {
			return categories.get(Category.XOR_PAGES);
		}

		@Override
		public Collection<Element> getAjaxGenericPages() {
			return ajaxPages;
		}

		@Override
		public Collection<Element> getSelectiveRefreshGenericPages() {
			return selectiveRefreshPages;
		}

		/**
		 * Direct subclasses only; an id with none, or unknown, gives an empty set.
		 */
		@Override
		public Collection<String> getDomainClassSubClasseIds(String dclassId) {
			return subClassIds.get(Preconditions.checkNotNull(dclassId));
		}

		@Override
		public Collection<Element> getPanelFlows(Element topPanel) {
			// A panel that is not a top panel of this document, or has no flows, gives an empty
			// list.
			return panelFlows.get(Preconditions.checkNotNull(topPanel));
		}

		@Override
		public Collection<Element> getPanelNavigationFlows(Element topPanel) {
			return panelNavigationFlows.get(Preconditions.checkNotNull(topPanel));
		}

		@Override
		public Collection<String> getGenericPageAjaxEventIds(Element topGenericPage) {
			// Each event id appears once, in the order its event ended; a page with no such events
			// gives an empty set.
			return pageEventIds.get(EventKind.AJAX).get(Preconditions.checkNotNull(topGenericPage));
		}

		@Override
		public Collection<String> getGenericPageSelectiveRefreshEventIds(Element topGenericPage) {
			return pageEventIds.get(EventKind.SELECTIVE_REFRESH).get(Preconditions.checkNotNull(topGenericPage));
		}

		@Override
		public Collection<String> getGenericPageWaitingDialogEventIds(Element topGenericPage) {
			return pageEventIds.get(EventKind.WAITING_DIALOG).get(Preconditions.checkNotNull(topGenericPage));
		}

		@Override
		public Collection<String> getGenericPageClientLogicEventIds(Element topGenericPage) {
			return pageEventIds.get(EventKind.CLIENT_LOGIC).get(Preconditions.checkNotNull(topGenericPage));
		}
	}
}
