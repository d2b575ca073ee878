/*
 * Wraps another Index so that the elements it returns are seen through the current zone's implied
 * context. On each call it asks the cache controller for the current Zone. If that zone has a
 * non-null context, element collections are wrapped in a view that virtualizes each element as it
 * is iterated, and element arguments are mapped back to real elements before they reach the
 * delegate. getById also accepts ids prefixed with an explicit module list, in the form built by
 * createContextualId, and that list takes precedence over the zone's context. Virtualization runs
 * inside an enabled expansion scope on the element's document.
 */
package com.cyderex.generator;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.generator.expand.ExpansionState;
import com.cyderex.generator.expand.GhostElement;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.generator.helpers.ModuleContextStep;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.index.Index;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ZoneAwareIndex implements Index {

	/**
	 * A live view over a delegate collection. Size and emptiness come straight from the delegate,
	 * iteration virtualizes lazily, and contains, add and remove translate virtual arguments back
	 * to real elements first.
	 */
	private class VirtualizingCollection
			extends AbstractCollection<Element> {
		private final List<ContextStep> implicitContext;

		private final Collection<Element> delegate;

		VirtualizingCollection(Collection<Element> delegate,
				List<ContextStep> implicitContext) {
			this.delegate = Preconditions.checkNotNull(delegate);
			// The context is copied, so the view keeps the zone context that was current when it
			// was created, even if the zone changes later.
			this.implicitContext = ImmutableList.copyOf(implicitContext);
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		@Override
		public boolean contains(Object o) {
			o = o instanceof Element ? realize((Element) o) : o;
			return delegate.contains(o);
		}

		@Override
		public Iterator<Element> iterator() {
			return Iterators.transform(delegate.iterator(),
					new Function<Element, Element>() {
						@Override
						public Element apply(Element input) {
							// Elements that cannot be virtualized are returned unchanged instead
							// of failing the iteration.
							return virtualize(input);
						}
					});
		}

		@Override
		public boolean add(Element e) {
			e = realize(e);
			return delegate.add(e);
		}

		@Override
		public boolean remove(Object o) {
			o = o instanceof Element ? realize((Element) o) : o;
			return delegate.remove(o);
		}

		private Element virtualize(Element element) {
			Element virtualEleement = virtualizeElement(element, implicitContext,
					true);
			if (virtualEleement != null)
				return virtualEleement;
			return element;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof VirtualizingCollection)) {
				return false;
			} else {
				VirtualizingCollection that = (VirtualizingCollection) obj;
				if (!this.delegate.equals(that.delegate)
						|| !this.implicitContext.equals(that.implicitContext)) {
					return false;
				}
				return true;
			}
		}

		@Override
		public int hashCode() {
			// Hashes the delegate only. Equal views also have equal delegates, so this agrees with
			// equals.
			return delegate.hashCode();
		}

		@Override
		public String toString() {
			return Iterators.toString(iterator());
		}
	}

	/**
	 * Matches "[steps]id": group 1 is everything between the brackets and cannot contain ']', and
	 * group 2 is the rest, which must be non-empty and free of whitespace. For "[a,b]X", group 1
	 * is "a,b" and group 2 is "X".
	 */
	private static final Pattern CONTEXTUAL_ID_PATTERN = Pattern.compile("^\\[([^\\]]*)](\\S+)$");

	private final Index delegate;

	private final Cache cache;

	public ZoneAwareIndex(Index delegate, Context wr) {
		this.delegate = Preconditions.checkNotNull(delegate);
		// Only the cache is kept. Its controller is looked up again on every call, so a change of
		// zone takes effect at once.
		this.cache = wr.getCache();
	}

	@Override
	@Nullable
	public Element getById(String id) {
		Preconditions.checkNotNull(id);
		String realId;
		List<ContextStep> contextSteps;
		Matcher m = CONTEXTUAL_ID_PATTERN.matcher(id);
		if (m.matches()) {
			realId = m.group(2);
			contextSteps = Lists.newArrayList();
			// Each comma-separated entry becomes one ModuleContextStep, in order, so "a,b" gives a
			// step for a and then one for b.
			for (String moduleId : Splitter.on(",").split(m.group(1))) {
				contextSteps.add(new ModuleContextStep(moduleId));
			}
		} else {
			realId = id;
			contextSteps = null;
		}
		Element baseElement = delegate.getById(realId);
		if (baseElement == null)
			return null;
		// Explicit steps win over the zone context. With neither, the base element is returned as
		// found.
		List<ContextStep> usedContext = contextSteps != null ? contextSteps
				: getImplicitContext();
		if (usedContext == null)
			return baseElement;
		// Virtualization is mandatory for explicit steps, so a failure throws. It is optional for
		// the zone context, where a failure falls back to the base element.
		Element virtaulElement = virtualizeElement(baseElement, usedContext,
				contextSteps == null);
		if (virtaulElement != null)
			return virtaulElement;
		return baseElement;
	}

	/**
	 * Reverses the parsing in getById: module ids are joined with commas inside brackets before
	 * the id, so steps for a and b with id X give "[a,b]X". An empty context returns the id
	 * unchanged. Every step must be a ModuleContextStep, or the cast throws ClassCastException.
	 */
	public static String createContextualId(String id,
			com.cyderex.generator.expand.Context expandContext) {
		Preconditions.checkNotNull(id);
		if (expandContext.isEmpty())
			return id;
		StringBuilder s = new StringBuilder("[");
		boolean first = true;
		for (ContextStep step : expandContext.steps()) {
			String moduleId = ((ModuleContextStep) step).moduleId;
			if (first) {
				first = false;
			} else {
				s.append(",");
			}
			s.append(moduleId);
		}
		s.append("]");
		s.append(id);
		return s.toString();
	}

	@Override
	public Collection<Element> getByIdRef(String idref,
			QName attributeQName) {
		return virtualize(delegate.getByIdRef(idref, attributeQName));
	}

	@Override
	public Collection<Element> getByIdRef(String idref,
			QName attributeQName, QName elementQName) {
		return virtualize(
				delegate.getByIdRef(idref, attributeQName, elementQName));
	}

	@Override
	public Collection<Element> getAllAreas() {
		return virtualize(delegate.getAllAreas());
	}

	@Override
	public Collection<Element> getAllActionDefinitions() {
		return virtualize(delegate.getAllActionDefinitions());
	}

	@Override
	public Collection<Element> getAllActions() {
		return virtualize(delegate.getAllActions());
	}

	@Override
	public Collection<Element> getAllDomainClasses() {
		return virtualize(delegate.getAllDomainClasses());
	}

	@Override
	public Collection<Element> getAllFloatingEvents() {
		return virtualize(delegate.getAllFloatingEvents());
	}

	@Override
	public Collection<Element> getAllFlows() {
		return virtualize(delegate.getAllFlows());
	}

	@Override
	public Collection<Element> getAllModules() {
		return virtualize(delegate.getAllModules());
	}

	@Override
	public Collection<Element> getAllOperations() {
		return virtualize(delegate.getAllOperations());
	}

	@Override
	public Collection<Element> getAllPackages() {
		return virtualize(delegate.getAllPackages());
	}

	@Override
	public Collection<Element> getAllPossibleEntranceElements() {
		return virtualize(delegate.getAllPossibleEntranceElements());
	}

	@Override
	public Collection<Element> getAllProtectedElements() {
		return virtualize(delegate.getAllProtectedElements());
	}

	@Override
	public Collection<Element> getAllPortDefinitions() {
		return virtualize(delegate.getAllPortDefinitions());
	}

	@Override
	public Collection<Element> getAllTopMasterPanels() {
		return virtualize(delegate.getAllTopMasterPanels());
	}

	@Override
	public Collection<Element> getAllTopPrimaryPanels() {
		return virtualize(delegate.getAllTopPrimaryPanels());
	}

	@Override
	public Collection<Element> getAllValidationRules() {
		return virtualize(delegate.getAllValidationRules());
	}

	@Override
	public Collection<Element> getAllViewComponents() {
		return virtualize(delegate.getAllViewComponents());
	}

	@Override
	public Collection<Element> getAllWRChainCollectors() {
		return virtualize(delegate.getAllWRChainCollectors());
	}

	@Override
	public Collection<Element> getAllWRPageCollectors() {
		return virtualize(delegate.getAllWRPageCollectors());
	}

	@Override
	public Collection<Element> getAllXorPages() {
		return virtualize(delegate.getAllXorPages());
	}

	@Override
	public Collection<Element> getAjaxGenericPages() {
		return virtualize(delegate.getAjaxGenericPages());
	}

	@Override
	public Collection<Element> getSelectiveRefreshGenericPages() {
		return virtualize(delegate.getSelectiveRefreshGenericPages());
	}

	/**
	 * Returns ids only, so nothing is virtualized and the argument is passed through as is.
	 */
	@Override
	public Collection<String> getDomainClassSubClasseIds(String dclassId) {
		return delegate.getDomainClassSubClasseIds(dclassId);
	}

	@Override
	public Collection<Element> getPanelFlows(Element topPanel) {
		// The delegate indexes real elements, so a virtual panel is unwrapped before the lookup.
		topPanel = realize(topPanel);
		return virtualize(delegate.getPanelFlows(topPanel));
	}

	@Override
	public Collection<Element> getPanelNavigationFlows(Element topPanel) {
		topPanel = realize(topPanel);
		return virtualize(delegate.getPanelNavigationFlows(topPanel));
	}

	@Override
	public Collection<String> getGenericPageAjaxEventIds(Element topGenricPage) {
		// The results are strings, so only the argument needs translating.
		topGenricPage = realize(topGenricPage);
		return delegate.getGenericPageAjaxEventIds(topGenricPage);
	}

	@Override
	public Collection<String> getGenericPageSelectiveRefreshEventIds(
			Element topGenricPage) {
		topGenricPage = realize(topGenricPage);
		return delegate.getGenericPageSelectiveRefreshEventIds(topGenricPage);
	}

	@Override
	public Collection<String> getGenericPageWaitingDialogEventIds(
			Element topGenricPage) {
		topGenricPage = realize(topGenricPage);
		return delegate.getGenericPageWaitingDialogEventIds(topGenricPage);
	}

	@Override
	public Collection<String> getGenericPageClientLogicEventIds(
			Element topGenricPage) {
		topGenricPage = realize(topGenricPage);
		return delegate.getGenericPageClientLogicEventIds(topGenricPage);
	}

	/**
	 * Unwraps a VirtualElement to its real element and passes other elements through. Ghost
	 * elements are rejected with IllegalArgumentException.
	 */
	private Element realize(Element element) {
		Preconditions.checkArgument(!(element instanceof GhostElement),
				"Ghost elements are not supported");
		if (element instanceof VirtualElement) {
			return ((VirtualElement) element).getRealElement();
		} else {
			return element;
		}
	}

	/**
	 * Without a current zone context, the delegate's collection is returned unwrapped.
	 */
	private Collection<Element> virtualize(Collection<Element> elements) {
		List<ContextStep> implicitContext = getImplicitContext();
		if (implicitContext == null)
			return elements;
		return new VirtualizingCollection(elements, implicitContext);
	}

	@Nullable
	private List<ContextStep> getImplicitContext() {
		// Returns null when the cache controller is not zone aware, when no zone is current, and
		// for a plain zone, whose context is null. An expanded zone yields a list, possibly empty,
		// and even an empty list still triggers virtualization.
		if (!(cache.getController() instanceof ZoneAwareCache.Controller))
			return null;
		ZoneAwareCache.Controller controller = (ZoneAwareCache.Controller) cache
				.getController();
		Zone currentZone = controller.getCurrentZone().orNull();
		return currentZone != null ? currentZone.getImpliedContext() : null;
	}

	/**
	 * optional decides whether to return null or throw IllegalArgumentException when the element
	 * is not a RealElement or its virtualize call rejects the context.
	 */
	private Element virtualizeElement(Element baseElement,
			List<ContextStep> contextSteps, boolean optional) {
		if (!(baseElement instanceof RealElement)) {
			if (optional)
				return null;
			throw new IllegalArgumentException(
					"Element " + baseElement + " cannot be virtualized");
		}
		RealElement realElement = (RealElement) baseElement;
		ExpandDocument document = realElement.getDocument();
		com.cyderex.generator.expand.Context context = document
				.getContextProvider().provide(contextSteps);
		// The scope is entered before virtualizing and always exited in finally, so the document's
		// scopes stay balanced even when virtualization throws.
		document.enterExpansionScope(ExpansionState.ENABLED);
		try {
			return realElement.virtualize(context);
		} catch (IllegalArgumentException e) {
			if (optional)
				return null;
			throw new IllegalArgumentException(
					"Element " + realElement
							+ " cannot be virtualized using " + context,
					e);
		} finally {
			document.exitExpansionScope();
		}
	}

}
