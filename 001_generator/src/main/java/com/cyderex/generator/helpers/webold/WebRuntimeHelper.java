/*
 * Answers generator queries about the old web runtime: whether pages and events run through Ajax,
 * how the view changes between two pages, which propagation mode applies and which project
 * properties steer Ajax output. Most page-level answers first resolve the closest top panel, then
 * read a page property and fall back to the same project property. getPageRunInfo builds
 * PageRunInfo objects for top pages through a run-info cache sized from the model's top page
 * count. getVisibilityExpression builds a boolean expression string from XOR sub-page ids and
 * visibility condition ids, and caches it per element.
 */
package com.cyderex.generator.helpers.webold;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.RunInfoCache;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.logic.AbstractPanelRunInfo;
import com.cyderex.generator.logic.ModelProvider;
import com.cyderex.generator.logic.PageRunInfo;
import com.cyderex.model.elements.BoundaryEventElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.LayoutComponentElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.webold.LayoutModelExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Runtime helper for web client code.
 */
public final class WebRuntimeHelper extends RuntimeHelper<OldWebExplorer, OldWebHelpersBean> {

	public static final String WR_LOGIC_NS_URI = "http://www.cyderex.com/2013/WebML/Logic";
	/**
	 * Marks variable conditions in generated ids; getConditionId prepends the same text.
	 */
	private static final String VARIABLE_CONDITION_PREFIX = "cexpr_";

	/**
	 * Parsed from the upper-cased project property "ajaxDebug"; MINIMAL applies when the property
	 * is absent.
	 */
	public static enum AjaxDebugLevel {
		NONE, MINIMAL, FULL;
	}

	WebRuntimeHelper(OldWebHelpersBean helpers) {
		super(helpers);
	}
	
	
	@Override
	public boolean useUniqueInputParameters() {
		return true;
	}
	
	@Override
	public boolean useIndependentLayoutViews() {
		return false;
	}
	
	@Override
	public boolean useLendableMasterPanelResultBeans() {
		return false;
	}
	
	@Override
	public RuntimeViewChange getRuntimeViewChange(Element startPage, Element endPage) {
		// Both ends are normalised to their top panels, and the checks below reject elements
		// outside any page. Going from a master container to a page that uses it gives
		// MAYBE_CHANGED, while going from that page back to the master container gives SAME.
		startPage = MElements.getClosestTopPanel(startPage).orNull();
		endPage = MElements.getClosestTopPanel(endPage).orNull();
		Preconditions.checkArgument(startPage != null, "Start generic page is invalid");
		Preconditions.checkArgument(endPage != null, "End generic page is invalid");
		// Elements are compared by identity, not by content.
		if (startPage == endPage) {
			return RuntimeViewChange.SAME;
		} else if ("MasterContainer".equals(startPage.getName())
				&& explorer.webModel().getEffectiveMasterContainer(endPage).orNull() == startPage) {
			return RuntimeViewChange.MAYBE_CHANGED;
		} else if ("MasterContainer".equals(endPage.getName())
				&& explorer.webModel().getEffectiveMasterContainer(startPage).orNull() == endPage) {
			return RuntimeViewChange.SAME;
		}
		return RuntimeViewChange.CHANGED;
	}

	@Override
	@MixinMethod
	public PropagationMode getPropagationMode(Element element) {
		Optional<Element> topGenericPage = MElements.getClosestTopPanel(element);
		Preconditions.checkArgument(topGenericPage.isPresent(), "Not part of a page - %s", element);
		// Master containers are always MIXED and non-Ajax pages always SERVER. Only Ajax pages
		// read "propagationMode", taking the page's value before the project's: "server" becomes
		// SERVER, and a value matching no constant makes valueOf throw IllegalArgumentException.
		if ("MasterContainer".equals(topGenericPage.get().getName())) {
			return PropagationMode.MIXED;
		} else if (!isAjaxGenericPage(topGenericPage.get())) {
			return PropagationMode.SERVER;
		} else {
			Optional<String> value = MElements.getPropertyValue(topGenericPage.get(), "propagationMode");
			if (!value.isPresent())
				value = MElements.getPropertyValue(wr.getProject(), "propagationMode");
			if (value.isPresent()) {
				return PropagationMode.valueOf(value.get().toUpperCase());
			} else {
				return PropagationMode.MIXED;
			}
		}
	}

	@MixinMethod(documented = true)
	public boolean isAjaxGenericPage(Element genericPage) {
		Preconditions.checkNotNull(genericPage);
		// A page is Ajax when the model marks it so, when it is an ensemble-acting panel, or when
		// its effective master container is Ajax. The name test stops the recursion at the master
		// container itself.
		if (explorer.webModel().isAjaxGenericPage(genericPage)) {
			return true;
		} else if (isEnsembleActingPanel(genericPage)) {
			return true;
		}
		Optional<Element> masterContainer = !"MasterContainer".equals(genericPage.getName()) ? explorer.webModel().getEffectiveMasterContainer(genericPage) : Optional.<Element> absent();
		if (masterContainer.isPresent() && isAjaxGenericPage(masterContainer.get())) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the event is to be executed asynchronously (Ajax), otherwise false
	 * 
	 */
	public boolean isAjaxEvent(Element event) {
		BoundaryEventElements.checkArgument(event);
		if (explorer.webModel().isAjaxEvent(event)) {
			return true;
		} else {
			// An event not marked Ajax still counts as Ajax when the flow it follows is
			// ensemble-acting.
			final Element navFlow = EventElements.getFollowedFlow(event).orNull();
			if (navFlow != null) {
				return isEnsembleActingFlow(navFlow);
			}
		}
		return false;
	}

	public PageRunInfo getPageRunInfo(Element topGenericPage) {

		RunInfoCache<Element, PageRunInfo> runInfoCache = cache.get(new Cache.Initializer0<RunInfoCache<Element, PageRunInfo>>() {
			@Override
			public RunInfoCache<Element, PageRunInfo> init() {
				Collection<Element> topPages = explorer.webModel().getAllTopPages();
				// The initial capacity is a quarter of the top page count, so 40 pages give 10.
				return new RunInfoCache<Element, PageRunInfo>(topPages.size() / 4);
			}
		});
		return retrieveRunInfo(topGenericPage, runInfoCache, new RunInfoInit<PageRunInfo>() {
			@Override
			public PageRunInfo init(Element topGenericPage) {
				ModelProvider modelProvider = getModelProvider();
				PageRunInfo runInfo = new PageRunInfo(topGenericPage, modelProvider);
				dumpRunInfoDebugInfo(runInfo);
				return runInfo;
			}
		});
	}

	@Override
	protected AbstractPanelRunInfo doGetPanelRunInfo(Element topPanel) {
		return getPageRunInfo(topPanel);
	}

	@MixinMethod
	public boolean useAjaxPseudoXML() {
		// Only an absent property or the exact text "false" disables this, so "true", "yes" or
		// "False" all enable it.
		return !"false".equals(MElements.getPropertyValue(wr.getProject(), "ajaxPseudoXML").or("false"));
	}
	
	@MixinMethod
	public boolean useAjaxLazyRemove(Element genericPage) {
		// Guava's Optional.get throws IllegalStateException when the element has no top panel.
		Element topPanel = PanelElements.getClosestTopPanel(genericPage).get();
		Optional<String> value = MElements.getPropertyValue(topPanel, "ajaxLazyRemove");
		if (!value.isPresent()) {
			value = MElements.getPropertyValue(wr.getProject(), "ajaxLazyRemove");
		}
		if (value.isPresent()) {
			// The page value overrides the project value, and only the exact text "true" enables
			// lazy removal.
			return "true".equals(value.get());
		} else {
			return false;
		}
	}
	
	@MixinMethod
	public AjaxDebugLevel getAjaxDebugLevel() {
		Optional<String> value = MElements.getPropertyValue(wr.getProject(), "ajaxDebug");
		if (value.isPresent()) {
			return AjaxDebugLevel.valueOf(value.get().toUpperCase());
		} else {
			return AjaxDebugLevel.MINIMAL;
		}
	}

	public String getConditionId(ConditionInfo condInfo) {
		Preconditions.checkArgument(condInfo.isPresent(), "Condition is not present");
		String id = condInfo.getConditionId().get();
		// A variable condition with id "c1" becomes "cexpr_c1", and other conditions keep their
		// bare id.
		return condInfo.isVariable() ? "cexpr_"+id : id;
	}
	
	/**
	 * Fetches the XOR sub-pages id and all the logic conditions of the components in the page
	 * 
	 * @param element the element
	 * @return the visibility expression
	 */
	@MixinMethod
	public String getVisibilityExpression(Element element) {
		MElements.checkArgument(element);
		// Cached per element, so the walk below runs on the first request for an element.
		return wr.getCache().get(element, new Cache.Initializer1<Element, String>() {
			@Override
			public String init(Element element) {
				final LayoutModelExplorer explorer = WebRuntimeHelper.this.explorer.layoutModel();
				List<String> xorSubPageIds = Lists.newArrayList();
				// collect the ids of the enclosing XOR sub-pages
				for (Element xorSubPage : MElements.getAncestorXorSubPages(element)) {
					xorSubPageIds.add(MElements.getId(xorSubPage));
				}
				Set<String> conds = Sets.newLinkedHashSet();
				// Each layout element adds one "*"-joined term of its own and its ancestors'
				// visibility conditions followed by the XOR sub-page ids. The terms are joined
				// with "|".
				layoutElements:
				for (Element layoutElement : explorer.getLayoutElements(element)) {
					Set<String> subConds = Sets.newLinkedHashSet();
					// walk up the hierarchy
					do {
						// The upward walk stops at the first panel, so conditions above the panel
						// are not collected.
						if (PanelElements.is(layoutElement))
							break;
						// A hidden-fields component contributes no term at all.
						if (LayoutComponentElements.is(layoutElement) // exclude technical components
								&& "WRDefault/HiddenFields".equals(explorer.getLayout(layoutElement, LayoutType.COMPONENT).getPath()))
							continue layoutElements;
						// Only element kinds that have a layout type can carry a visibility
						// condition.
						if (!LayoutType.forTargetElement(layoutElement.getQName()).isEmpty()) {
							ConditionInfo condition = explorer.getCondition(layoutElement, ConditionType.VISIBILITY);
							if (condition.isPresent()) {
								if (condition.isNegated()) {
									subConds.add("not(" + getConditionId(condition) + ")");
								} else {
									subConds.add(getConditionId(condition));
								}
							}
						}
						layoutElement = layoutElement.getParent();
					} while (layoutElement != null);
					// A layout element without conditions makes the whole result just the XOR ids,
					// and terms gathered for earlier elements are dropped. For example, x1 with no
					// condition gives "x1", or "" when there are no XOR ancestors.
					if (subConds.isEmpty()) {
						return Joiner.on("*").join(xorSubPageIds);
					}
					subConds.addAll(xorSubPageIds);
					conds.add(Joiner.on("*").join(subConds));
				}
				if (!conds.isEmpty()) {
					// With x1 as the XOR id, element A under condition c1 and element B under
					// negated c2 give "c1*x1|not(c2)*x1".
					return Joiner.on("|").join(conds);
				}
				return "";
			}
		});
	}

}
