/*
 * Expands module instances (Module elements) of a dom4j project tree in place: each instance bound
 * to a content module, or to a hybrid module with a content page, is replaced by prefixed clones
 * of its definition's content, and the consumed definitions are then detached. The constructor
 * indexes the tree once (elements by id, flows by target, layout modules, definitions, instances
 * grouped by top-level page) and fills blank action names from their definitions, while the
 * cloner's postUpdate registers each clone it reports so these indexes keep up with the copying.
 * replaceModules drives the work through replacePageContentModules, replaceContentModule and
 * doReplaceContentModule, which recurse into nested instances, turn ports into page or chain
 * collectors, merge navigation flows and rewrite component computations. Problems that don't stop
 * expansion are collected as GenerationExceptions; the rest are thrown as wrapped exceptions.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.GenerationException;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;
import com.cyderex.model.query.layout.LayoutManagerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

/**
 * The helper mutates the tree it was built on, so its indexes are only updated through
 * registerElement and the explicit map edits below; elements detached along the way stay indexed.
 */
public final class ModulesHelper extends AbstractModulesHelper {

	public static final Namespace LAYOUT_NS = Constants.LAYOUT_NS;

	/**
	 * Attribute on a Module or Action instance that holds the id of its definition element.
	 */
	private static final String MODULE_REF_ATTR_NAME = "definition";

	private static final String CONTENT_MODULE_DEF_TAG = "ContentModuleDefinition";

	private static final String HYBRID_MODULE_DEF_TAG = "HybridModuleDefinition";

	private static final String ACTION_DEF_TAG = "ActionDefinition";

	private static final String INPUT_PORT_DEF_TAG = "InputPortDefinition";

	private static final String COMPONENT_COMPUTATION_TAG = "ComponentComputation";

	private static final String OUTPUT_PORT_DEF_TAG = "OutputPortDefinition";

	/**
	 * The ${id} placeholder is filled by plain string replace with a port definition id, so the
	 * XPath selects the instance's port bound to that definition.
	 */
	private static final String INPUT_PORT_XPATH = "InputPort[@definition='${id}']";

	private static final String OUTPUT_PORT_XPATH = "OutputPort[@definition='${id}']";

	/**
	 * Parent element names under which a panel counts as top-level in getAncestorTopLevelPage.
	 */
	private static final Set<String> PAGE_PARENT_CONTAINERS_NAMES;

	/**
	 * Grandparent names that make an element a page component in isPageComponent.
	 */
	private static final Set<String> PANEL_NAMES;

	static {
		ImmutableSet.Builder<String> pageParentBuilder = ImmutableSet.builder();
		pageParentBuilder.add("AppView");
		pageParentBuilder.add("Area");
		pageParentBuilder.add(HYBRID_MODULE_DEF_TAG);
		pageParentBuilder.add("ScreenSet");
		pageParentBuilder.add("SiteView");
		PAGE_PARENT_CONTAINERS_NAMES = pageParentBuilder.build();

		ImmutableSet.Builder<String> panelBuilder = ImmutableSet.builder();
		panelBuilder.add("Page");
		panelBuilder.add("MasterContainer");
		panelBuilder.add("Screen");
		panelBuilder.add("Toolbar");
		PANEL_NAMES = panelBuilder.build();
	}

	private static final String FLOW_PARAMETER_TAG = "ParameterBinding";

	private static final String NAVIGATION_FLOW_TAG = "NavigationFlow";

	private static final String DATA_FLOW_TAG = "DataFlow";

	private static final Set<String> FLOW_TAGS;

	private static final String FLOWS_XPATH;

	static {
		ImmutableSet.Builder<String> flowTagBuilder = ImmutableSet.builder();
		flowTagBuilder.add(NAVIGATION_FLOW_TAG);
		flowTagBuilder.add(DATA_FLOW_TAG);
		FLOW_TAGS = flowTagBuilder.build();
		// ImmutableSet keeps insertion order, so this yields the XPath union
		// NavigationFlow|DataFlow, used to select both flow kinds among an element's children.
		FLOWS_XPATH = Joiner.on("|").join(FLOW_TAGS);
	}

	/**
	 * Attributes describing the source side of a navigation flow; mergeNavigationFlows moves them
	 * from the flow leaving an instance's output port onto the flow that enters the collector.
	 */
	private static final Set<String> SOURCE_AWARE_NAVIGATION_FLOW_ATTRIBUTES;

	static {
		ImmutableSet.Builder<String> sourceAwareBuilder = ImmutableSet.builder();
		sourceAwareBuilder.add("newWindow");
		sourceAwareBuilder.add("ajaxEnabled");
		sourceAwareBuilder.add("ajaxOnFailureCallback");
		sourceAwareBuilder.add("ajaxOpenWaitingDialog");
		sourceAwareBuilder.add("ajaxWaitingDialogMessage");
		sourceAwareBuilder.add("ajaxWaitingDialogMinDuration");
		sourceAwareBuilder.add("ajaxWaitingDialogHeight");
		sourceAwareBuilder.add("ajaxWaitingDialogWidth");
		sourceAwareBuilder.add("ajaxWaitingDialogClassName");
		SOURCE_AWARE_NAVIGATION_FLOW_ATTRIBUTES = sourceAwareBuilder.build();
	}

	/**
	 * Snapshot of a Module instance's attributes taken when its expansion starts; its id is the
	 * prefix handed to the value converter for everything cloned for that instance.
	 */
	private final class ModuleComponentInfo {

		public final String id;

		public final String name;

		public final boolean ignoreMasterContainer;

		public ModuleComponentInfo(Element moduleComponent) {
			id = moduleComponent.attributeValue("id");
			// The name defaults to an empty string and serves only toString.
			name = moduleComponent.attributeValue("name", "");
			ignoreMasterContainer = "true".equals(moduleComponent
			    .attributeValue("ignoreMasterContainer"));
		}

		/**
		 * Only panels of the project's kind (Page or Screen) receive the flag, and only when the
		 * instance set ignoreMasterContainer to the exact string true; the flag is never removed.
		 */
		public void propagateFlags(Element element) {
			if (element.getName().equals(panelElem)
			    && ignoreMasterContainer) {
				element.addAttribute("ignoreMasterContainer", "true");
			}
		}

		@Override
		public String toString() {
			// Renders as name[id:x]; a missing id prints as null.
			return new StringBuilder(String.valueOf(name)).append("[id:")
			    .append(id).append("]").toString();
		}

	}

	/**
	 * Problems recorded during expansion without stopping it; processing continues after each one.
	 */
	private final List<GenerationException> generationExceptions;

	/**
	 * Passed to every ElementCloner created here, so id conversions from all expansions accumulate
	 * in one map, exposed read-only by getIdConversionMap.
	 */
	private final Map<String, String> idConversionMap;

	/**
	 * Content, hybrid and action definitions in registration order; later passes iterate it, and
	 * detaching a definition does not remove it from this set.
	 */
	private final Set<Element> moduleDefinitions;

	/**
	 * Every Module instance met by fillInfo, including those later detached or never expanded.
	 */
	private final Set<Element> moduleComponents;

	/**
	 * Ids of definitions whose instances get expanded: every ContentModuleDefinition and each
	 * HybridModuleDefinition with a non-blank contentPage. These definitions are also the ones
	 * detached at the end of replaceModules.
	 */
	private final Set<String> contentModuleDefIds;

	/**
	 * Lookup by id attribute for every registered element; a later element with the same id
	 * replaces the earlier one, and detaching an element does not remove its entry.
	 */
	private final Map<String, Element> elementIdMap;

	/**
	 * Flows keyed by the value of their to attribute, so the flows entering an element are found
	 * by its id.
	 */
	private final ListMultimap<String, Element> incomingFlowMap;

	/**
	 * layout:module elements keyed by moduleId, which doReplaceContentModule matches against the
	 * Module instance id whose content grid replaces them.
	 */
	private final ListMultimap<String, Element> layoutModuleMap;

	/**
	 * Module instances grouped by the top-level container holding them; the linked map processes
	 * containers in the order they were first met.
	 */
	private final Map<Element, Set<Element>> moduleComponentByTopLevelPage;

	/**
	 * Panel tag of the project: Screen for mobile projects, Page otherwise.
	 */
	private final String panelElem;

	/**
	 * Action instances with blank names, filled from their definitions once the whole tree is
	 * indexed.
	 */
	private final List<Element> actionsWithBlankNames;

	private final Map<String, Element> actionDefinitionsById;

	/**
	 * Indexing must finish before names are fixed, because an action may appear before its
	 * ActionDefinition in the tree and fixBlankActionNames needs actionDefinitionsById complete.
	 */
	public ModulesHelper(Element projectElement, ProjectType projectType) {
		super();
		this.panelElem = projectType == ProjectType.MOBILE
		    ? "Screen" : "Page";
		generationExceptions = Lists.newArrayList();
		moduleComponentByTopLevelPage = Maps.newLinkedHashMap();
		elementIdMap = Maps.newHashMap();
		incomingFlowMap = ArrayListMultimap.create();
		moduleComponents = Sets.newHashSet();
		contentModuleDefIds = Sets.newHashSet();
		idConversionMap = Maps.newHashMap();
		layoutModuleMap = ArrayListMultimap.create();
		moduleDefinitions = Sets.newLinkedHashSet();
		actionsWithBlankNames = Lists.newArrayList();
		actionDefinitionsById = Maps.newHashMap();
		fillInfo(projectElement);
		fixBlankActionNames();
	}

	/**
	 * Depth-first walk in which each child element is registered before its own subtree is walked,
	 * so a parent is indexed before its descendants. The root passed in is walked but never
	 * registered itself.
	 */
	private void fillInfo(Element element) {
		if (element.getQualifiedName().equals("Action")) {
			if (StringUtils.isBlank(element.attributeValue("name"))) {
				actionsWithBlankNames.add(element);
			}
		} else if (element.getQualifiedName().equals("Module")) {
			// Instances outside any top-level container get null here; they are still kept in
			// moduleComponents but are never expanded.
			Element topLevelPage = getAncestorTopLevelPage(element);
			if ( topLevelPage != null ) {
				Set<Element> set = moduleComponentByTopLevelPage
				    .get(topLevelPage);
				if (set == null) {
					set = new LinkedHashSet<Element>();
					moduleComponentByTopLevelPage.put(topLevelPage, set);
				}
				set.add(element);
			}
			moduleComponents.add(element);
		}
		for (Iterator<?> iterator = element.content().iterator();
		    iterator.hasNext();) {
			Object obj = iterator.next();
			if (obj instanceof Element) {
				Element child = (Element) obj;
				registerElement(child);
				fillInfo(child);
			}
		}
	}

	/**
	 * Copies the definition's name onto each unnamed action; an action whose definition is missing
	 * or also unnamed keeps its blank name.
	 */
	private void fixBlankActionNames() {
		for (Element action : actionsWithBlankNames) {
			String definitionId = action.attributeValue(MODULE_REF_ATTR_NAME);
			if (!StringUtils.isBlank(definitionId)) {
				Element definition = actionDefinitionsById.get(definitionId);
				if (definition != null) {
					String definitionName = definition.attributeValue("name");
					if (!StringUtils.isBlank(definitionName)) {
						action.addAttribute("name", definitionName);
					}
				}
			}
		}
	}

	/**
	 * Called for each element at construction and for each clone made during expansion, so lookups
	 * by id and by flow target include copied content.
	 */
	protected void registerElement(Element element) {
		if ( element.getQName().equals(ElementNames.LAYOUT_MODULE)) {
			// Indexed before the id check, so a layout:module without an id is still found by its
			// moduleId.
			layoutModuleMap.put(element.attributeValue("moduleId"), element);
		}
		Attribute idAttribute = element.attribute("id");
		// Elements without an id go no further, so flows and definitions must carry an id to be
		// found.
		if (idAttribute == null) {
			return;
		}
		elementIdMap.put(idAttribute.getValue(), element);		
		String elementTagName = element.getName();
		if (FLOW_TAGS.contains(elementTagName)) {
			// A flow without a to attribute is stored under a null key.
			incomingFlowMap.put(element.attributeValue("to"), element);
		} else if (elementTagName.equals(CONTENT_MODULE_DEF_TAG)) {
			contentModuleDefIds.add(element.attributeValue("id"));
			moduleDefinitions.add(element);
		} else if (elementTagName.equals(HYBRID_MODULE_DEF_TAG)) {
			// A hybrid without contentPage is still a definition (freezeModuleLayout handles it)
			// but its instances are not expanded, since only ids in contentModuleDefIds are.
			if (!StringUtils
			    .isBlank(element.attributeValue("contentPage"))) {
				contentModuleDefIds.add(element.attributeValue("id"));
			}
			moduleDefinitions.add(element);
		} else if (elementTagName.equals(ACTION_DEF_TAG)) {
			moduleDefinitions.add(element);
			actionDefinitionsById.put(element.attributeValue("id"), element);
		}
	}

	/**
	 * Reads the layout manager the layout model reports and writes its type and parameters back
	 * explicitly: onto each top-level page of a hybrid, and, for a content module, onto its
	 * layout:Grid, which is the element cloned into every instance. Action definitions are
	 * skipped.
	 */
	public void freezeModuleLayout(AbstractLayoutModelExplorer<?> layoutModel)
	    throws Exception {
		for (Element module : moduleDefinitions) {
			if (module.getName().equals(HYBRID_MODULE_DEF_TAG)) {
				for (Element page : getTopLevelPages(module)) {
					LayoutManagerInfo layoutManager = 
							layoutModel.getLayoutManager(page);
					layoutModel.setLayoutManagerType(page,
					    layoutManager.getType());
					layoutModel.setLayoutManagerParameters(page,
					    layoutManager.getType(),
					    layoutManager.getParameters());
				}
			} else if (module.getName().equals(CONTENT_MODULE_DEF_TAG)) {
				Element moduleGrid = (Element) module
				    .selectSingleNode("layout:Grid");
				LayoutManagerInfo layoutManager = 
						layoutModel.getLayoutManager(module);
				layoutModel.setLayoutManagerType(moduleGrid,
				    layoutManager.getType());
				layoutModel.setLayoutManagerParameters(moduleGrid,
				    layoutManager.getType(),
				    layoutManager.getParameters());
			}
		}
	}

	/**
	 * Runs the expansion in four steps: prune dead instances, expand per container, detach
	 * consumed definitions, then align the _sel marker between instances and definitions.
	 */
	public void replaceModules() throws Exception {
		if (!moduleComponentByTopLevelPage.isEmpty()) {
			for (Iterator<Map.Entry<Element, Set<Element>>> entryIterator = moduleComponentByTopLevelPage
			    .entrySet().iterator(); entryIterator.hasNext();) {
				Map.Entry<Element, Set<Element>> entry = entryIterator.next();
				Set<Element> pageModuleComponents = entry.getValue();
				for (Iterator<Element> componentIterator = pageModuleComponents
				    .iterator(); componentIterator.hasNext();) {
					Element moduleComponent = componentIterator.next();
					// An instance is dropped only when its definition id resolves to nothing and
					// no flow enters it; an instance with incoming flows is kept even without a
					// definition.
					if (getById(moduleComponent
					    .attributeValue(MODULE_REF_ATTR_NAME)) == null
					    && getIncomingFlowsAllTypes(moduleComponent
					        .attributeValue("id")).isEmpty()) {
						moduleComponent.detach();
						// Removing through both iterators keeps empty sets out of the map, so only
						// containers with live instances reach replacePageContentModules.
						componentIterator.remove();
					}
				}
				if (pageModuleComponents.isEmpty()) {
					entryIterator.remove();
				}
			}
		}
		// With no definitions nothing can be expanded, and the _sel alignment below is skipped as
		// well.
		if (moduleDefinitions.isEmpty()) {
			return;
		}
		for (Element topLevelPage : moduleComponentByTopLevelPage.keySet()) {
			replacePageContentModules(topLevelPage);
		}
		// Sostituite tutte le istanze con il contenuto dei moduli rimangono
		// solo i content modules che dovranno essere eliminati.
		for (Element module : moduleDefinitions) {
			// A definition flagged bpm:activityInfo="true" is kept even when its instances were
			// expanded.
			if (!"true"
					.equals(module.valueOf("@bpm:activityInfo"))){
				String moduleId = module.attributeValue("id");
				if (contentModuleDefIds.contains(moduleId)) {
					module.detach();
				}
			}
		}
		for (Element moduleComponent : moduleComponents) {
			Element module = getById(moduleComponent
			    .attributeValue(MODULE_REF_ATTR_NAME));
			if (module != null) {
				// The marker flows from definition to instance first; only when the definition is
				// unmarked does a marked instance mark its definition. Nothing is ever unmarked.
				if ("t".equals(module.attributeValue("_sel"))) {
					moduleComponent.addAttribute("_sel", "t");
				} else if ("t".equals(moduleComponent
				    .attributeValue("_sel"))) {
					module.addAttribute("_sel", "t");
				}
			}
		}		
	}

	/**
	 * Two passes over the container's instances: every content module is expanded first, and only
	 * then are flows into the container rewritten, so the second pass scans a tree that already
	 * holds every instance's clones.
	 */
	private void replacePageContentModules(Element topLevelPage)
	    throws Exception {
		Set<Element> moduleComponents = moduleComponentByTopLevelPage
		    .get(topLevelPage);
		Map<Element, Set<Element>> expandedElements = 
				new HashMap<Element, Set<Element>>();
		// replace modules
		for (Element moduleComponent : moduleComponents) {
			String moduleId = moduleComponent
			    .attributeValue(MODULE_REF_ATTR_NAME);
			if (contentModuleDefIds.contains(moduleId)) {
				// Each top-level instance starts a fresh, empty recursion chain.
				Set<Element> expanded = replaceContentModule(
				    moduleComponent, Sets.<String> newLinkedHashSet());
				expandedElements.put(moduleComponent, expanded);
			}
		}

		//update references to module components with moved contents (i.e. view components) 
		//from module component outgoing flows
		for (Element moduleComponent : moduleComponents) {
			String moduleId = moduleComponent
			    .attributeValue(MODULE_REF_ATTR_NAME);
			if (contentModuleDefIds.contains(moduleId)) {
				// Every instance handled in the first pass has an entry, possibly an empty set
				// when its expansion produced nothing.
				updateFlowComponentComputations(topLevelPage,
				    moduleComponent,
				    expandedElements.get(moduleComponent));
			}
		}
	}

	/**
	 * Wraps one expansion: detects cycles through definitions, rethrows failures with the module
	 * and instance names, and treats moduleDefIds as the stack of definition ids on the current
	 * expansion path.
	 */
	private Set<Element> replaceContentModule(@Nullable Element moduleComponent,
	    Set<String> moduleDefIds) throws Exception {
		// A null instance, or one already detached (a finished expansion ends by detaching it),
		// yields no clones.
		if (moduleComponent == null || moduleComponent.getParent() == null) {
			return Collections.emptySet();
		}
		String moduleId = moduleComponent.attributeValue(MODULE_REF_ATTR_NAME);
		// Example: with chain [A, B] and this instance referencing A, add fails and the message
		// reads "Recursion found in modules: A -> B -> A"; the linked set keeps that order. A
		// blank definition id is not tracked.
		if (!StringUtils.isBlank(moduleId) && !moduleDefIds.add(moduleId)) {
			throw new Exception("Recursion found in modules: " +
			    StringUtils.join(moduleDefIds, " -> ") + " -> "
			        + moduleId);
		}
		try {
			return doReplaceContentModule(moduleComponent, moduleDefIds);
		} catch (Exception e) {
			Element module = getById(moduleComponent
			    .attributeValue(MODULE_REF_ATTR_NAME, ""));
			String msg = new StringBuilder("Unable to replace content module '")
			    .append(getNameAndId(module)).append("' for module '")
			    .append(getNameAndId(moduleComponent)).append("'").
			    toString();
			throw new Exception(msg, e);
		} finally {
			// Popping in finally lets sibling instances reuse the same definition; only a
			// definition reappearing on its own path counts as recursion.
			if (!StringUtils.isBlank(moduleId)) {
				moduleDefIds.remove(moduleId);
			}
		}
	}

	/**
	 * Expands one instance: nested instances inside the definition first, then clones of the
	 * content into the instance's container, layout grids, extra hybrid pages, ports turned into
	 * collectors and variable rewrites. The instance is detached last and the set of clones is
	 * returned.
	 */
	private Set<Element> doReplaceContentModule(Element moduleComponent,
			Set<String> visitedModuleIds) throws Exception{
		Element moduleDefinition = getById(moduleComponent
		    .attributeValue(MODULE_REF_ATTR_NAME));
		// Action definitions are never expanded.
		if (moduleDefinition == null
		    || moduleDefinition.getName().equals(ACTION_DEF_TAG)) {
			return Collections.emptySet();
		}
		moduleDefinition.addAttribute("visited", "true");
		ModuleComponentInfo modCompInfo = 
				new ModuleComponentInfo(moduleComponent);
		String moduleIdPrefix = modCompInfo.id;
		// The top-level container is marked selected when either the instance or its definition
		// carries _sel=t.
		boolean select = "t".equals(moduleComponent
		    .attributeValue("_sel"))
		    || "t".equals(moduleDefinition.attributeValue("_sel"));
		Element topLevelPage = getAncestorTopLevelPage(moduleComponent);
		markAsSelected(topLevelPage, select);
		// The nearest enclosing panel, MasterContainer or ContentModuleDefinition receives cloned
		// sub-panels, actions and collectors, and its ViewComponents child receives cloned view
		// components.
		Element page = Elements.selectSingleElement(
		        moduleComponent, new StringBuilder("ancestor::")
		            .append(panelElem)
		            .append("[1]|ancestor::").append("MasterContainer")
		            .append("|ancestor::")
		            .append("ContentModuleDefinition")
		            .toString());
		Element contentUnits = (Element) page.selectSingleNode("ViewComponents");
		Set<Element> nestedModuleComponents = 
				new HashSet<Element>();
		// Nested instances are expanded in place inside the definition before it is cloned, so the
		// clones made below already hold their content. Marking them visited keeps
		// collectComponent from picking them again, and passing the same chain reports cycles
		// across definitions.
		collectComponent(moduleDefinition, "Module", nestedModuleComponents);
		Map<Element, Set<Element>> nestedExpandedElements =
				new HashMap<Element, Set<Element>>();
		for (Element nestedModuleComponent : nestedModuleComponents) {
			nestedModuleComponent.addAttribute("visited", "true");
			Set<Element> expanded = replaceContentModule(
			        nestedModuleComponent, visitedModuleIds);
			nestedExpandedElements.put(nestedModuleComponent, expanded);
		}
		Element moduleContentPage = moduleDefinition;
		// se e' un hybrid trovo subito la contentpage
		if (moduleDefinition.getName().equals(HYBRID_MODULE_DEF_TAG)) {
			moduleContentPage = getById(moduleDefinition
			    .attributeValue("contentPage"));
			// A hybrid whose contentPage id is unknown is recorded as a GenerationException and
			// left unexpanded; the instance stays attached.
			if ( moduleContentPage == null ) {
				String msg = new StringBuilder("The Module ")
				.append(getNameAndId(moduleComponent))
				.append(" references an invalid hybrid module.").toString();
				GenerationException exc = new GenerationException(
						msg, msg, null, new Exception());
				exc.setTargetId(moduleIdPrefix);
				generationExceptions.add(exc);
				return Collections.emptySet();
			}
			
			// elimino i navigation flow della contentpage
			for (Element _element : Elements.elementIterable(
			    moduleContentPage, NAVIGATION_FLOW_TAG)) {
				_element.detach();
			}
		}
		// Nested instances of the content page are resolved against the content page as their
		// top-level container, before it is cloned.
		for (Element _activity : nestedModuleComponents) {
			updateFlowComponentComputations(moduleContentPage, _activity,
			    nestedExpandedElements.get(_activity));
		}
		// clona e piazza la contentpage al posto della componente
		AbstractModulesHelper.ValueConverter valueConverter = 
				getValueConverter(moduleIdPrefix, moduleDefinition);
		final Set<Element> expandedElements = new HashSet<Element>();
		// Each clone is recorded as content of this instance and registered, so its id and its
		// flows are found by the steps that follow.
		AbstractModulesHelper.ElementCloner cloner = 
				new AbstractModulesHelper.ElementCloner(
				valueConverter, idConversionMap) {
			@Override
			protected void postUpdate(Element newElement) {
				expandedElements.add(newElement);
				ModulesHelper.this.registerElement(newElement);
			}
		};
		// Variables and condition expressions go to the top-level container, view components to
		// the ViewComponents child, and sub-panels, alternatives, actions and page collectors to
		// the enclosing container found above.
		for (Element elem : Elements.selectElements(
		    moduleContentPage, "Variable|ConditionExpression")) {
			cloner.clone(elem, topLevelPage);
		}
		for (Element component : Elements.selectElements(
		    moduleContentPage, "ViewComponents/*")) {
			cloner.clone(component, contentUnits);
		}
		for (Element subPage : Elements.selectElements(
		    moduleContentPage, panelElem)) {
			cloner.clone(subPage, page);
		}
		for (Element xorPage : Elements.selectElements(
		    moduleContentPage, "Alternative")) {
			cloner.clone(xorPage, page);
		}
		for (Element component : Elements.selectElements(
		    moduleContentPage, "Action")) {
			cloner.clone(component, page);
		}
		for (Element component : Elements.selectElements(
		    moduleContentPage, "WRPageCollector")) {
			cloner.clone(component, page);
		}		
		
		// The content page's layout:Grid is copied once for each layout:module naming this
		// instance; with no grid, or no such layout:module, the layout is left as it is.
		Element moduleGrid = (Element) moduleContentPage.selectSingleNode(
				ElementNames.LAYOUT_GRID.getQualifiedName());
		if ( moduleGrid != null ) {
			if (layoutModuleMap.containsKey(moduleIdPrefix) ) {
				for ( Element layoutModule : 
							layoutModuleMap.get(moduleIdPrefix) ) {
					Element parentCell = layoutModule.getParent();
					//clone grid
					Element clonedGrid = cloner.clone(moduleGrid, parentCell);
					//copy layout attributes
					for ( Attribute attribute : 
								Elements.attributeIterable(moduleContentPage)) {
						// Only layout-namespace attributes of the content page are copied; adding
						// a null value first removes any same-named attribute on the clone, so the
						// copy added next does not duplicate it.
						if ( LAYOUT_NS.getURI().equals(
								attribute.getNamespaceURI()) ) {
							clonedGrid.addAttribute(attribute.getQName(), null);
							clonedGrid.add((Attribute) attribute.clone());
						}
					}
					//update sub-units references
					updateLayoutSubUnitIds(clonedGrid, "event", 
							ElementNames.LAYOUT_EVENT, modCompInfo.id);
					updateLayoutSubUnitIds(clonedGrid, "attribute", 
							ElementNames.LAYOUT_ATTRIBUTE, modCompInfo.id);
					updateLayoutSubUnitIds(clonedGrid, "field", 
							ElementNames.LAYOUT_FIELD, modCompInfo.id);
					//replace layout:module with the cloned layout:Grid
					clonedGrid.detach();
					//copy layout:module attributes
					for ( Attribute attribute : 
								Elements.attributeIterable(layoutModule) ) {
						// Attributes of the layout:module are copied by local name onto the grid,
						// overwriting same-named ones, so the grid keeps the settings given on the
						// layout:module.
						clonedGrid.addAttribute(attribute.getName(), 
								attribute.getValue());
					}
					//copy layout:parameter children
					for ( Element layoutParameter : 
								Elements.elements(layoutModule,
										ElementNames.LAYOUT_PARAMETER)) {
						clonedGrid.add((Element) layoutParameter.clone());
					}
					replace(layoutModule, clonedGrid);
				}
			}
		}
		if ( moduleDefinition.getName().equals(HYBRID_MODULE_DEF_TAG)) {
			Element targetContainer = topLevelPage;
			// When the instance sits in a ContentModuleDefinition, that definition is turned in
			// place into a HybridModuleDefinition whose content page is a new panel holding all
			// its former children except port definitions. Example: instance id mc1 and content
			// page id p7 give the new panel the id mc1p7. The hybrid's extra pages are then cloned
			// into this converted definition.
			if ( topLevelPage.getName().equals(CONTENT_MODULE_DEF_TAG)) {
				// now I'll change the ContentModuleDefinition which is
				// top-level page (including its incoming flows) into an
				// HybridModuleDefinition
				String origTopLevelPageId = topLevelPage
						.attributeValue("id");
				// Copied first because getIncomingFlowsAllTypes returns a live view of
				// incomingFlowMap, which the loop below edits.
				Collection<Element> incomingFlows = Lists.newArrayList(
						getIncomingFlowsAllTypes(origTopLevelPageId));
				// The child list is taken before the new panel is added, so the panel is not moved
				// into itself.
				List<?> children = topLevelPage.selectNodes("*");
				// Mutating the module definition
				topLevelPage.setName(HYBRID_MODULE_DEF_TAG);
				Element newContentPage = topLevelPage.addElement(
						panelElem);
				String newContentPageId = new StringBuilder(
						String.valueOf(moduleComponent.valueOf("@id")))
					.append(moduleContentPage.valueOf("@id"))
					.toString();
				newContentPage.addAttribute("id",
						newContentPageId);
				newContentPage.addAttribute("name",
						topLevelPage.valueOf("@name"));
				topLevelPage.addAttribute("contentPage", newContentPageId);
				for (Iterator<?> pageChildIterator = children.iterator();
				    pageChildIterator.hasNext();) {					
					Element topLevelChild = (Element) pageChildIterator.next();
					if (!INPUT_PORT_DEF_TAG.equals(topLevelChild.getName()) && 
							!OUTPUT_PORT_DEF_TAG.equals(
							topLevelChild.getName())) {
						newContentPage.add((Node) topLevelChild.detach());
					}
				}
				registerElement(newContentPage);
				// Spostare tutti i flussi in ingresso su questa pagina
				for (Element incomingFlow : incomingFlows) {
					incomingFlow.addAttribute("to", 
							newContentPageId);
					//update incoming flow map
					incomingFlowMap.removeAll(origTopLevelPageId);
					incomingFlowMap.put(newContentPageId, incomingFlow);
				}
				targetContainer = topLevelPage;
				topLevelPage = newContentPage;
			} else {
				// Otherwise the hybrid's extra pages, actions, events, areas and chain collectors
				// are cloned next to the top-level container, into its parent.
				targetContainer = topLevelPage.getParent();
			}
			cloneAllPages(moduleDefinition, targetContainer, cloner, modCompInfo);
			cloneAllActions(moduleDefinition, targetContainer, cloner, modCompInfo);
			cloneAllEvents(moduleDefinition, targetContainer, cloner, modCompInfo);
			cloneAllAreas(moduleDefinition, targetContainer, cloner, modCompInfo);
			cloneAllChainCollectors(moduleDefinition, 
					targetContainer, cloner, modCompInfo);
		}
		String topLevelPageId = topLevelPage.attributeValue("id");
		// Flows that entered the content page inside the definition are retargeted to the
		// top-level container. Their clones are found by instance id followed by the original id;
		// for instance mc1 and flow f3 that is mc1f3.
		Collection<Element> contentPageIncomingFlows = 
				getIncomingFlowsAllTypes(moduleContentPage.attributeValue("id"));
		for (Iterator<Element> incomingFlowIterator = contentPageIncomingFlows
		    .iterator(); incomingFlowIterator.hasNext();) {
			Element incomingFlow = incomingFlowIterator.next();
			incomingFlow = getById(new StringBuilder(String
			        .valueOf(moduleIdPrefix)).append(incomingFlow
			            .attributeValue("id")).toString());
			// sposto l'incoming flow sotto la top level page della
			// page generale
			incomingFlow.addAttribute("to", topLevelPageId);
			incomingFlowMap.put(topLevelPageId, incomingFlow);
		}
		
		Map<String, Element> pageCollectorsByPortId = Maps.newHashMap();
		// Each input port bound on the instance becomes a page collector under the top-level
		// container; the map, keyed by port definition id, feeds the variable rewrites at the end.
		// Input port definitions without a bound port are ignored.
		for (Element inputPortDefinition : Elements.selectElements(
		    moduleDefinition, INPUT_PORT_DEF_TAG)) {
			Element inputPort = Elements.selectSingleElement(
			    moduleComponent,
			    INPUT_PORT_XPATH.replace("${id}",
			        inputPortDefinition.attributeValue("id")));
			if (inputPort != null) {
				try {
					//creo il PageCollector sotto la page
					pageCollectorsByPortId.put(inputPortDefinition.
						attributeValue("id"),
						createPageCollector(inputPort, inputPortDefinition, 
						topLevelPage, cloner));
				} catch (Exception e) {
					throw new Exception("Unable to expand input-port: "
							+ getNameAndId(inputPort), e);
				}
			}
		}
			
		//raccogliamo i parametri degli output port in modo da  
		//aggiornare i riferimenti delle variabili della page
		Map<String, String> parametersByOutputPort = 
				new HashMap<String, String>();
		for (Element outputPortDefinition : Elements.selectElements(
		    moduleDefinition, OUTPUT_PORT_DEF_TAG)) {
			String outputPortDefinitionId = outputPortDefinition
			    .attributeValue("id");
			Element outputPort = Elements.selectSingleElement(
			    moduleComponent,
			    OUTPUT_PORT_XPATH.replace("${id}",
			        outputPortDefinitionId));
			// Unlike input ports, a missing output port is recorded as a GenerationException and
			// its definition is skipped.
			if (outputPort == null) {				
				String msg = new StringBuilder("The Module ")
				.append(getNameAndId(moduleComponent))
				.append(" has port for the output-port definition ")
				.append(getNameAndId(outputPortDefinition)).toString();
				GenerationException exc = new GenerationException(
						msg, msg, null, new Exception());
				exc.setTargetId(moduleIdPrefix);
				generationExceptions.add(exc);
				continue;
			}
			// Parameter ids are mapped to their port definition id for the variable rewrite below.
			for (Element portParameter : Elements
			    .selectChildElements(outputPortDefinition,
			        "PortDefinitionParameter")) {
				parametersByOutputPort.put(
				    portParameter.attributeValue("id"),
				    outputPortDefinitionId);
			}
			
			// decido se creare un PageCollector o un ChainCollector
			// a seconda dei flussi partenti dall'output port:
			// se almeno uno punta a un elemento che non e' componente
			// di pagina, allora creo il ChainCollector
			boolean createPageCollector = true;
			// The default is a page collector, also when the port has no flows; a flow whose
			// target id is unknown does not count toward a chain collector.
			for ( Element flow : 
					Elements.selectElements(outputPort, FLOWS_XPATH) ) {
				Element target = getById(flow
					    .attributeValue("to"));
				if ( target != null &&
					!isPageComponent(target)) {
					createPageCollector = false;
					break;
				}
			}
			
			// Failures from either collector are rethrown with the port's name, and
			// replaceContentModule wraps them again with the module names.
			try {
				if ( createPageCollector ) {
					createPageCollector(outputPort, outputPortDefinition, 
							topLevelPage, cloner);
				} else {
					createChainCollector(outputPort, outputPortDefinition, 
							cloner);
				}
			} catch ( Exception e ) {
				throw new Exception("Unable to expand output-port: "
						+ getNameAndId(outputPort), e);
			}
		}
		// discover variables without a matching page collector (e.g. referencing a hierarchical module's page collector variable)
		for( Element variable : Elements.selectChildElements(
		    topLevelPage,
		    "Variable") ) {
			// Two rewrites apply to variables directly under the top-level container. A variable
			// naming the instance and an output-port parameter gets prefixed ids: instance mc1 and
			// parameter pp2 of port definition op5 give componentId mc1op5 and parameter mc1pp2. A
			// componentId that merely starts with the instance id is looked up, by the part
			// Strings2.substringAfterLast takes after that id, among the input-port collectors;
			// for mc1ip4 with a collector for ip4 it becomes that collector's id, which is the
			// moved input port's own id.
			String componentId = variable.attributeValue("componentId");
			if ( moduleIdPrefix.equals(componentId) ) {
				String parameterId = variable.attributeValue("parameter");
				String outputPortDefinitionId = 
						parametersByOutputPort.get(parameterId);
				if ( outputPortDefinitionId != null ) {
					variable.addAttribute("componentId", 
						new StringBuilder(String.valueOf(moduleIdPrefix))
						.append(outputPortDefinitionId).toString());
					variable.addAttribute("parameter", 
							new StringBuilder(String.valueOf(moduleIdPrefix))
							.append(parameterId).toString());
				}
			} else if( componentId != null && componentId.startsWith(moduleIdPrefix) ) {
				Element pageCollector = pageCollectorsByPortId.get(
		        Strings2.substringAfterLast(componentId, moduleIdPrefix));						
				if ( pageCollector != null ) {
					variable.addAttribute("componentId", 
							pageCollector.attributeValue("id") );
				}					
			}
		}
		// Detaching last marks the instance as done, since replaceContentModule returns nothing
		// for an instance without a parent.
		moduleComponent.detach();
		return expandedElements;
	}

	/**
	 * Only adds the marker; false leaves the element unchanged.
	 */
	private void markAsSelected(Element element, boolean select) {
		if (select) {
			element.addAttribute("_sel", "t");
		}
	}

	/**
	 * Turns a bound port into a WRPageCollector under page: an input port is itself moved and
	 * renamed, while for an output port the definition is cloned and receives the children of the
	 * instance's port. Any other kind of port definition is rejected with
	 * IllegalArgumentException.
	 */
	private Element createPageCollector(Element port, Element portDefinition,
	    Element page, AbstractModulesHelper.ElementCloner cloner) {
		Element moduleComponent = port.getParent();
		if (portDefinition.getName().equals(INPUT_PORT_DEF_TAG)) {
			//the input port itself becomes the page collector
			Element pageCollector = (Element) port.detach();
			page.add(pageCollector);
			pageCollector.setName("WRPageCollector");
			// The port was found by its definition attribute, so that attribute is present here.
			pageCollector.attribute("definition").detach();
			pageCollector.addAttribute("type", "input");
			
			// Children of the definition are cloned in, so flows that leave the input port inside
			// the module now leave the collector, as data flows.
			for (Element portDefChild : Elements
			    .elementIterable(portDefinition)) {
				Element portChild = cloner.clone(portDefChild,
				    pageCollector);
				if ( "PortDefinitionParameter".equals(portChild.getName()) ) {
					portChild.setName("Parameter");
				} else if ( "NavigationFlow".equals(portChild.getName())) { 
					//tutti i flussi partenti da input-port diventano dataflow 
					portChild.setName("DataFlow");
				}
			}
			
			// Flows entering the collector are the ones that entered the input port, whose id is
			// unchanged; their binding targets are converted to the instance's cloned ids.
			for ( Element flow : 
				getIncomingFlowsAllTypes(pageCollector.attributeValue("id")) ) {
				for ( Element flowParameter : 
							Elements.selectElements(flow, FLOW_PARAMETER_TAG)) {
					Attribute target = flowParameter.attribute("target");
					if ( target != null ) {
						target.setValue(cloner.getValueConverter().
								convert(target.getValue()));
					}
				}
			}			
			return pageCollector;
		} else if (portDefinition.getName().equals(OUTPUT_PORT_DEF_TAG)) {
			// The cloned definition supplies the collector's id and parameters; the flows leaving
			// the instance's port are then moved in.
			Element pageCollector = cloner.clone(portDefinition, page);
			pageCollector.setName("WRPageCollector");
			pageCollector.addAttribute("type", "output");
			//rinomina i portDefinitionParameter
			for (Element portChild : Elements
			    .elementIterable(pageCollector)) {
				if ("PortDefinitionParameter".equals(portChild
				    .getName())) {
					portChild.setName("Parameter");
				}
			}
			//sposto i children del port nel page collector
			for (Element portDefChild : Elements
			    .elementIterable(port)) {
				pageCollector.add((Element) portDefChild.detach());
			}
			List<Element> pageCollectorNavFlows = 
					new ArrayList<Element>();
			for (Element flow : Elements.selectElements(
					pageCollector, FLOWS_XPATH)) {
				if ( NAVIGATION_FLOW_TAG.equals(flow.getName()) ) {
					pageCollectorNavFlows.add(flow);
				}
				// Binding sources are converted to the instance's ids; targets are left as they
				// are.
				for ( Element flowParameter : 
							Elements.selectElements(flow, FLOW_PARAMETER_TAG)) {
					Attribute target = flowParameter.attribute("source");
					if ( target != null ) {
						target.setValue(
								cloner.getValueConverter().
								convert(target.getValue()));
					}
				}
			}
			// More than one outgoing navigation flow is recorded as an error, not thrown; with
			// none, nothing needs merging.
			if ( pageCollectorNavFlows.size() > 1 ) {
				String msg = new StringBuilder(
						"Found multiple navigation flows outgoing port ")
				.append(getNameAndId(port)).append(" of module ")
				.append(getNameAndId(moduleComponent)).toString();
				GenerationException exc = new GenerationException(
						msg, msg, null, new Exception());
				exc.setTargetId(port.attributeValue("id"));
				generationExceptions.add(exc);
			} else if ( pageCollectorNavFlows.size() == 1 ) {
				// With exactly one outgoing navigation flow, each navigation flow entering the
				// collector takes over its source-side attributes, and its computations when
				// targeting a page component, and the outgoing flow becomes a data flow. If no
				// navigation flow enters the collector, an error is recorded.
				boolean incomingPageCollectorNavFlowFound = false; 
				//assicuro la presenza di incoming navigation flow
				for ( Element flow : getIncomingFlowsAllTypes(
						pageCollector.valueOf("@id")) ) {
					if ( NAVIGATION_FLOW_TAG.equals(flow.getName()) ) {
						Element navigationFlow = pageCollectorNavFlows.get(0);
						mergeNavigationFlows(flow, navigationFlow);
						navigationFlow.setName(DATA_FLOW_TAG);
						incomingPageCollectorNavFlowFound = true;
					}
				}
				if ( !incomingPageCollectorNavFlowFound) {
					String msg = new StringBuilder("Missing navigation flow outgoing port ")
					.append(getNameAndId(port)).append(" of module ")
					.append(getNameAndId(moduleComponent)).toString();
					GenerationException exc = new GenerationException(
							msg, msg, null, new Exception());
					exc.setTargetId(port.attributeValue("id"));
					generationExceptions.add(exc);
				}				
			}
			return pageCollector;
		}
		throw new IllegalArgumentException("Unrecognized port defintion type "
		    + getNameAndId(portDefinition));
	}

	/**
	 * Follows the output branch of createPageCollector, but the collector is cloned next to the
	 * top-level container, into its parent, as a WRChainCollector, and the single outgoing
	 * navigation flow keeps its NavigationFlow name after merging.
	 */
	private void createChainCollector(Element outputPort,
	    Element outputPortDefinition, AbstractModulesHelper.ElementCloner cloner) {
		Element moduleComponent = outputPort.getParent();
		Element page = getAncestorTopLevelPage(outputPort);
		Element chainCollector = cloner.clone(outputPortDefinition,
		        page.getParent());
		chainCollector.setName("WRChainCollector");
		for (Element child : Elements.elementIterable(chainCollector)) {
			if ("PortDefinitionParameter".equals(child.getName())) {
				child.setName("Parameter");
			}
		}
		List<Element> chainCollectorNavFlows = 
				new ArrayList<Element>();
		for (Element flow : Elements.selectElements(
				outputPort, FLOWS_XPATH)) {
			if ( NAVIGATION_FLOW_TAG.equals(flow.getName()) ) {
				chainCollectorNavFlows.add(flow);
			}
			// Flows are moved rather than cloned, so the instance's port loses them before the
			// instance itself is detached.
			chainCollector.add((Element) flow.detach());
			for ( Element flowParameter : 
						Elements.selectElements(flow, FLOW_PARAMETER_TAG)) {
				Attribute source = flowParameter.attribute("source");
				if ( source != null ) {
					source.setValue(cloner.getValueConverter().
							convert(source.getValue()));
				}
			}
		}
		if ( chainCollectorNavFlows.size() > 1 ) {
			String msg = new StringBuilder(
					"Found multiple navigation flows outgoing port ")
			.append(getNameAndId(outputPort)).append(" of module ")
			.append(getNameAndId(moduleComponent)).toString();
			GenerationException exc = new GenerationException(msg, msg, null, new Exception());
			exc.setTargetId(outputPort.attributeValue("id"));
			generationExceptions.add(exc);
		} else if ( chainCollectorNavFlows.size() == 1 ) {
			boolean incomingChainCollectorNavFlowFound = false; 
			//assicuro la presenza di incoming navigation flow
			for ( Element flow : getIncomingFlowsAllTypes(
					chainCollector.valueOf("@id")) ) {
				if ( NAVIGATION_FLOW_TAG.equals(flow.getName()) ) {
					mergeNavigationFlows(flow, chainCollectorNavFlows.get(0));
					incomingChainCollectorNavFlowFound = true;
				}
			}
			if ( !incomingChainCollectorNavFlowFound ) {
				//missing navigation flow outgoing port of module
				String msg = new StringBuilder("Missing navigation flow outgoing port ")
				.append(getNameAndId(outputPort)).append(" of module ")
				.append(getNameAndId(moduleComponent)).toString();
				GenerationException exc = new GenerationException(msg, msg, null, new Exception());
				exc.setTargetId(outputPort.attributeValue("id"));
				generationExceptions.add(exc);
			}
		}
	}

    /**
     * internal is a flow entering the collector and external the flow leaving the port. The
     * source-aware attributes always move to internal, overwriting its own; component computations
     * move only when internal targets a page component.
     */
    private void mergeNavigationFlows(Element internal, Element external) {
    	moveAttributes(external, internal, SOURCE_AWARE_NAVIGATION_FLOW_ATTRIBUTES);
    	Element target = getById(internal.attributeValue("to"));
    	if ( isPageComponent( target )) {
    		//move the component computations of the external flow
    		//to the internal one
	    	for ( Element componentComputation : 
				Elements.selectElements(external, 
						COMPONENT_COMPUTATION_TAG)) {
	    		internal.add((Element) componentComputation.detach());
			}
	    }
    }

    /**
     * Attributes are re-added by local name and value and then removed from the source; names
     * missing on the source are skipped.
     */
    private void moveAttributes(Element from, Element to, Set<String> attributeNames) {
    	for( String attrName : attributeNames ) {
    		Attribute attribute = from.attribute(attrName);
			if ( attribute != null ) {
				to.addAttribute(attribute.getName(), attribute.getValue());
				attribute.detach();
			}
    	}
	}

	/**
	 * Prefixes sub-unit ids in a cloned grid so they match the cloned components. The componentId
	 * of the enclosing layout component has idPrefix removed if present, and an id starting with
	 * that bare component id gets idPrefix in front. Example: idPrefix mc1, componentId mc1vc2,
	 * event vc2e1 becomes mc1vc2e1. Ids already starting with idPrefix are skipped, so a second
	 * run changes nothing.
	 */
	private void updateLayoutSubUnitIds( Element grid, 
			String attrName, QName elemQName, String idPrefix ) {
		String xPath = new StringBuilder(".//").append(
				elemQName.getQualifiedName()).toString();
		for (Iterator<?> iterator = grid.selectNodes(xPath).iterator();
		    iterator.hasNext();) {
			Element element = (Element) iterator.next();
			String id = element.attributeValue(attrName);
			if (!StringUtils.isBlank(id)
			    && !id.startsWith(idPrefix)) {
				String componentId = StringUtils.removeStart(
						element.valueOf(new StringBuilder("ancestor::")
				            .append(ElementNames.LAYOUT_COMPONENT.
				            		getQualifiedName())
	                        .append("/@componentId")
	                        .toString()), 
	                idPrefix);
				// With no enclosing layout component the componentId is blank, and every id would
				// match startsWith on it, hence the blank check.
				if (id.startsWith(componentId)
						&& !StringUtils.isBlank(componentId)) {
					element.addAttribute(attrName, new StringBuilder(String
				            .valueOf(idPrefix)).append(id).toString());
				}
			}
		}
	}

	/**
	 * Clones each panel child of the hybrid definition except its content page, whose children
	 * were already cloned into the instance's container, prefixes the sub-unit ids in each clone's
	 * layout:Grid and applies the instance's ignoreMasterContainer flag.
	 */
	private void cloneAllPages(Element module, Element targetContainer,
	    AbstractModulesHelper.ElementCloner cloner,
	    ModuleComponentInfo miuInfo) {
		String contentPage = module.attributeValue(
	    		"contentPage", "");
		for (Element page : Elements.elementIterable(module,
	    panelElem)) {
			if (contentPage.equals(page.attributeValue("id"))) {
				continue;
			}
			Element clonedPage = cloner
			    .clone(page, targetContainer);
			Element clonedGrid = clonedPage.element(ElementNames.LAYOUT_GRID);
			updateLayoutSubUnitIds(clonedGrid, "event", ElementNames.LAYOUT_EVENT,
					miuInfo.id);
			updateLayoutSubUnitIds(clonedGrid, "attribute", ElementNames.LAYOUT_ATTRIBUTE,
					miuInfo.id);
			updateLayoutSubUnitIds(clonedGrid, "field", ElementNames.LAYOUT_FIELD,
					miuInfo.id);
			miuInfo.propagateFlags(clonedPage);
		}
	}

	private void cloneAllActions(Element moduleDef, Element targetContainer,
	    AbstractModulesHelper.ElementCloner cloner,
	    ModuleComponentInfo miuInfo) {
		for (Element action : Elements.selectElements(
	    moduleDef, "Action")) {
			action = cloner.clone(action, targetContainer);
		}
	}

	private void cloneAllEvents(Element moduleDef, Element targetContainer,
	    AbstractModulesHelper.ElementCloner cloner,
	    ModuleComponentInfo miuInfo) {
		// Events are added to the target's existing Events element, which is created only when
		// there is at least one event to add.
		List<Element> events = Elements.selectElements(
	    moduleDef, "Events/*");
		if (!events.isEmpty()) {
			Element eventsElement = targetContainer
			    .element("Events");
			if (eventsElement == null) {
				eventsElement = targetContainer
				    .addElement("Events");
			}
			for (Element event : events) {
				cloner.clone(event, eventsElement);
			}
		}
	}

	private void cloneAllAreas(Element moduleDef, Element targetContainer,
	    AbstractModulesHelper.ElementCloner cloner,
	    ModuleComponentInfo miuInfo) {
		for (Element area : Elements.selectElements(
	    moduleDef, "Area")) {
			cloner.clone(area, targetContainer);
		}
	}

	private void cloneAllChainCollectors(Element moduleDef, 
			Element targetContainer,
			AbstractModulesHelper.ElementCloner cloner, 
			ModuleComponentInfo modCompInfo ) {
		for (Element portDef : 
				Elements.selectElements(moduleDef, "WRChainCollector")) {
			portDef = cloner.clone(portDef, targetContainer);
		}
	}

	/**
	 * Rewrites component computations on flows into a container after an instance was expanded: a
	 * computation that named the instance is spread over the view components and actions cloned
	 * from it.
	 */
	private void updateFlowComponentComputations(Element topLevelPage, 
			Element moduleComponent, Set<Element> moduleExpandedElements) {
		String moduleIntanceId = moduleComponent.attributeValue("id");
		// A null set is treated as empty.
		if ( moduleExpandedElements == null ) {
			moduleExpandedElements = ImmutableSet.of();
		}
		List<Element> relatedFlows = Lists.newArrayList();
		//all components of any page
		Set<Element> targetElements = Sets.newLinkedHashSet();
		//collect parent top level page: it may directly be targeted
		targetElements.add(topLevelPage);
		collectPageTargetElements(topLevelPage, targetElements);
		// Flows entering the instance's own clones are skipped; every other NavigationFlow
		// entering the container or one of its targets is considered, and DataFlows are never
		// changed.
		for ( Element targetElement : targetElements ) {
			if (moduleExpandedElements.contains(targetElement)){
				continue;
			}
			String targetElementId = targetElement.attributeValue("id");
			Collection<Element> incomingFlows = 
					getIncomingFlowsAllTypes(targetElementId);
			for( Element flow : incomingFlows ) {
				if (!DATA_FLOW_TAG.equals(flow.getName())){
					relatedFlows.add(flow);
				}
			}
		}
		//prepare an optional component computation generated from the
		//computation mode attribute on the module instance
		Element defaultComputation = null;
		String computationMode = moduleComponent.
				attributeValue("computationMode");
		// A blank computationMode gives no default, so flows without a computation naming the
		// instance are left alone.
		if (!StringUtils.isBlank(computationMode)) {
			// The default element is built detached and is never added to any flow.
			defaultComputation = new DefaultElement(COMPONENT_COMPUTATION_TAG);
			defaultComputation.addAttribute("componentId",
			    moduleIntanceId);
			defaultComputation.addAttribute("mode", computationMode);
		}
		List<Element> expandedPageComps = 
				Lists.newArrayList();
		// Only clones that are view components (parent ViewComponents) or actions receive
		// computations.
		for (Element elem : moduleExpandedElements) {
			if (elem.getParent() != null
			    && "ViewComponents"
			        .equals(elem.getParent().getName())) {
				expandedPageComps.add(elem);
			} else if ("Action".equals(elem.getName())) {
				expandedPageComps.add(elem);
			}
		}
		//foreach flows related to the module instance 
		for ( Element flows : relatedFlows ) {
			//if there is a specific component computation for the 
			//module instance in the flow
			Element computation = (Element) flows.selectSingleNode(
					new StringBuilder(COMPONENT_COMPUTATION_TAG)
				    .append("[@componentId='")
				    .append(moduleIntanceId)
				    .append("']")
				    .toString());
			// A computation naming the instance takes precedence over the default.
			if ( computation == null ) {
				computation = defaultComputation;
			}
			//if something obtained from the instance and the previous
			//default value
			if ( computation != null ) {
				String flowComputationMode = 
						computation.attributeValue("mode");
				//for all components expanded in the instance
				for (Element pageComp : expandedPageComps) {
					//if the component has no attribute
					String mode = StringUtils.defaultIfEmpty(
							pageComp
					        .attributeValue("computationMode"), null);
					// Example: a flow computation for instance mc1 with mode M, and clones c1
					// without computationMode and c2 with one: the flow gains a
					// ComponentComputation for c1 with mode M only, unless M is skip, in which
					// case both get one.
					if (mode == null || "skip".equals(flowComputationMode)) {
						Element comp = flows.addElement(
						    "ComponentComputation");
						comp.addAttribute("componentId",
						    pageComp.attributeValue("id"));
						comp.addAttribute("mode",
						    computation.attributeValue("mode"));
					}
				}
				// The computation naming the instance is removed since the instance is gone; the
				// default was never attached, so it is left alone.
				if ( computation != defaultComputation ) {
					computation.detach();
				}
			}
		}
	}

	/**
	 * Returns null for unknown ids, while ids of detached elements still resolve.
	 */
	@Nullable
	private Element getById(@Nullable String id) {
		return elementIdMap.get(id);
	}

	/**
	 * Returns a live read-only view of the flows whose to equals id, or an empty list; callers
	 * that edit incomingFlowMap while iterating copy it first.
	 */
	private Collection<Element> getIncomingFlowsAllTypes(@Nullable String id) {
		if ( !incomingFlowMap.containsKey(id)) {
			return ImmutableList.of();
		}
		return Collections.unmodifiableCollection(
				incomingFlowMap.get(id));
	}

	/**
	 * Ritorna il primo container che si trova andando verso l'alto,
	 * a partire dall'elemento indicato (incluso), il quale e' una page
	 * di primo livello, un ContentModuleDefinition o un MasterContainer
	 * 
	 * @param element
	 * an element of the project tree
	 * @return the container element, or null if none is found
	 */
	@Nullable
	private Element getAncestorTopLevelPage(@Nullable Element element) {
		if ( element == null ) {
			return null;
		}
		// Example: a Page inside a Page inside a SiteView climbs past the inner Page, whose parent
		// is not a listed container, and returns the outer one. Climbing past the root returns
		// null.
		if (element.getName().equals(panelElem)) {
			if (PAGE_PARENT_CONTAINERS_NAMES
			    .contains(element.getParent().getName())) {
				return element;
			}
			return getAncestorTopLevelPage(element.getParent());
		} else if (element.getName().equals(CONTENT_MODULE_DEF_TAG) ||
				element.getName().equals("MasterContainer")) {
			return element;
		}
		return getAncestorTopLevelPage(element.getParent());
	}

	/**
	 * For an Area or a HybridModuleDefinition, returns its panel and MasterContainer children
	 * except the content page of the nearest hybrid at or above it, followed depth first by the
	 * same for its nested Areas; any other element gives an empty list.
	 */
	private List<Element> getTopLevelPages(@Nullable Element element) {
		if (element == null) {
			return Collections.emptyList();
		}
		List<Element> pages = Lists.newArrayList();
		if ("Area".equals(element.getName()) || 
				HYBRID_MODULE_DEF_TAG.equals(element.getName())) {
			String contentPageId = element.valueOf("ancestor-or-self::"
			    + HYBRID_MODULE_DEF_TAG + "[1]/@contentPage");
			for (Element page : Elements.selectElements(element, 
					new StringBuilder(String.valueOf(panelElem)).
					append("|").append("MasterContainer").toString() )) {
				if (!contentPageId.equals(page.attributeValue("id"))) {
					pages.add(page);
				}
			}
			for (Element area : Elements.elementIterable(element,
			    "Area")) {
				pages.addAll(getTopLevelPages(area));
			}
			return pages;
		}

		return pages;
	}

	/**
	 * Port definitions count as page components when they belong to a ContentModuleDefinition or
	 * to a hybrid with a content page; any other element counts when its parent is ViewComponents
	 * or its grandparent is a Page, MasterContainer, Screen or Toolbar.
	 */
	private boolean isPageComponent(Element element) {
		Element parent = element.getParent();
		String elementName = element.getName();
		if (OUTPUT_PORT_DEF_TAG.equals(elementName) || INPUT_PORT_DEF_TAG.equals(elementName)){
			if ("ContentModuleDefinition".equals(parent.getName()) ) {
				return true;
			} else if ( HYBRID_MODULE_DEF_TAG.equals(parent.getName()) ) {
				return !StringUtils.isBlank(parent.attributeValue("contentPage"));
			}
			return false;
		}
		if ("ViewComponents"
		    .equals(parent.getName())) {
			return true;
		} else if (PANEL_NAMES.contains(parent.getParent().getName())){
			return true;
		}
		return false;
	}

	/**
	 * Read-only view of the problems recorded so far; read it after replaceModules to see all of
	 * them.
	 */
	public List<GenerationException> getGenerationExceptions() {
		return Collections.unmodifiableList(generationExceptions);
	}

	/**
	 * Read-only view of the conversions recorded by the cloners created during expansion.
	 */
	public Map<String, String> getIdConversionMap() {
		return Collections.unmodifiableMap(idConversionMap);
	}

	/**
	 * Gathers unvisited elements matching tagNames under parent, walking through panels,
	 * alternatives, areas, ViewComponents and Operations; inside ViewComponents and Operations it
	 * takes direct matches only and goes no deeper.
	 */
	private void collectComponent(Element parent, String tagNames,
	    Set<Element> result) {
		for (Iterator<?> iterator = parent
		    .selectNodes(tagNames).iterator(); iterator
		    .hasNext();) {
			Element elem = (Element) iterator.next();
			if (!"true"
			    .equals(elem.attributeValue("visited"))) {
				result.add(elem);
			}
		}
		if (parent.getName().equals("Operations")
		    || parent.getName().equals("ViewComponents")) {
			return;
		}		
		for (Element child : Elements.selectElements(parent,
				new StringBuilder(String.valueOf(panelElem)).append("|")
				.append("Alternative").append("|").append("Area")
				.append("|").append("ViewComponents").append("|")
		        .append("Operations").toString())) {
			collectComponent(child, tagNames, result);
		}
	}
	
	/**
	 * Collects every panel at any depth and every direct child of a ViewComponents element; other
	 * elements are walked through but not collected.
	 */
	private void collectPageTargetElements( Element parent, Set<Element> result) {
		for (Element elem : Elements.elements(parent)) {
			if ( "ViewComponents".equals(parent.getName()) ) {
				result.add(elem);
				continue;
			} else if( panelElem.equals(elem.getName())) {
				result.add(elem);
				collectPageTargetElements(elem, result);
				continue;
			} 
			collectPageTargetElements(elem, result);
		}
	}

}
