package com.cyderex.model.query.webold;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.web.elements.XorPageElements;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;

/**
 * Queries on the web model: the pages, areas and master containers, and the ajax settings of
 * pages and events.
 */
public class WebModelExplorer {

	/** The containers that delegate calls to their default page or area. */
	private static final Set<String> DELEGATING_CONTAINERS = ImmutableSet.of("SiteView", "Area");

	private final OldWebExplorer explorer;

	public WebModelExplorer(OldWebExplorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns the element that really handles a call to an element: a site view or area
	 * delegates to its default element, recursively; an event to the navigation flow it
	 * follows, if any; any other element handles its calls itself.
	 * 
	 * @throws MalformedModelException if default elements are cyclic
	 */
	public Element getCallDelegate(Element element) {
		if (EventElements.is(element)) {
			return EventElements.getFollowedFlow(element).or(element);
		}
		Set<Element> visited = Sets.newIdentityHashSet();
		while (DELEGATING_CONTAINERS.contains(element.getName()) && element.getNamespaceURI().isEmpty()) {
			if (!visited.add(element)) {
				throw new MalformedModelException(String.format("Cyclic default elements - %s", element));
			}
			element = getDefaultElement(element);
		}
		return element;
	}

	/**
	 * Returns the default element of a site view or area (its {@code @default}, else its
	 * {@code @home}, else its first page or area), or of an XOR page (its {@code @default},
	 * else its first sub-page).
	 * 
	 * @throws IllegalArgumentException if the element is none of those
	 * @throws MalformedModelException if it has no default element
	 */
	public Element getDefaultElement(Element areaOrPage) {
		boolean xorPage = XorPageElements.is(areaOrPage);
		Preconditions.checkArgument(xorPage || DELEGATING_CONTAINERS.contains(areaOrPage.getName()),
				"Not an area, site view or XOR page - %s", areaOrPage);
		String defaultId = areaOrPage.attributeValue("default");
		if (Strings.isNullOrEmpty(defaultId) && !xorPage) {
			defaultId = areaOrPage.attributeValue("home");
		}
		if (!Strings.isNullOrEmpty(defaultId)) {
			return explorer.getById(defaultId);
		}
		for (Object child : areaOrPage.elements()) {
			Element e = (Element) child;
			if (PageElements.is(e) || (!xorPage && "Area".equals(e.getName()))) {
				return e;
			}
		}
		throw new MalformedModelException(String.format("No default element - %s", areaOrPage));
	}

	/**
	 * Returns the master container that applies to a page: the one of its closest enclosing
	 * container that has one, unless the page ignores master containers.
	 */
	public Optional<Element> getEffectiveMasterContainer(Element page) {
		if ("true".equals(page.attributeValue("ignoreMasterContainer"))) {
			return Optional.absent();
		}
		for (Element container = page.getParent(); container != null; container = container.getParent()) {
			Element masterContainer = container.element("MasterContainer");
			if (masterContainer != null && masterContainer != page) {
				return Optional.of(masterContainer);
			}
		}
		return Optional.absent();
	}

	/**
	 * Returns all the top pages.
	 */
	public Collection<Element> getAllTopPages() {
		ImmutableList.Builder<Element> pages = ImmutableList.builder();
		for (Element panel : explorer.getIndex().getAllTopPrimaryPanels()) {
			if (PageElements.is(panel)) {
				pages.add(panel);
			}
		}
		return pages.build();
	}

	/**
	 * Returns the XOR pages inside a panel, in document order.
	 */
	public Collection<Element> getXorPages(Element panel) {
		ImmutableList.Builder<Element> xorPages = ImmutableList.builder();
		collectXorPages(panel, xorPages);
		return xorPages.build();
	}

	private static void collectXorPages(Element element, ImmutableList.Builder<Element> xorPages) {
		for (Object child : element.elements()) {
			Element e = (Element) child;
			if (XorPageElements.is(e)) {
				xorPages.add(e);
			}
			collectXorPages(e, xorPages);
		}
	}

	/**
	 * Returns whether a page has ajax events.
	 */
	public boolean isAjaxGenericPage(Element page) {
		return explorer.getIndex().getAjaxGenericPages().contains(page);
	}

	/**
	 * Returns whether an event follows an ajax flow.
	 */
	public boolean isAjaxEvent(Element event) {
		Element topPanel = MElements.getClosestTopPanel(event).orNull();
		return topPanel != null
				&& explorer.getIndex().getGenericPageAjaxEventIds(topPanel).contains(MElements.getId(event));
	}

	/**
	 * Returns whether an event follows a flow that refreshes its page selectively.
	 */
	public boolean isSelectiveRefreshEvent(Element event) {
		Element topPanel = MElements.getClosestTopPanel(event).orNull();
		return topPanel != null
				&& explorer.getIndex().getGenericPageSelectiveRefreshEventIds(topPanel).contains(MElements.getId(event));
	}

	/**
	 * Returns whether an event is an ajax drag event ({@code OnDragEvent}).
	 */
	public boolean isAjaxDragEvent(Element event) {
		return "OnDragEvent".equals(event.getName()) && isAjaxEvent(event);
	}

	/**
	 * Returns whether an event is an ajax drop event ({@code OnDropEvent}).
	 */
	public boolean isAjaxDropEvent(Element event) {
		return "OnDropEvent".equals(event.getName()) && isAjaxEvent(event);
	}
}
