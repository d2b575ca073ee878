package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.FlowCollection;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.ModelRef;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.elements.PanelElements;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.dom4j.Element;

class EnsembleComputer extends WebappModelComputer {

	private final Element element;
	
	/**
	 * Keeps far gates leading to a panel, or to a chain component that is an ensemble member; the
	 * later casts to WebappGate and the non-null asserts on getChainComponent rely on this filter.
	 */
	private final class ChainEnsembleGatePredicate implements Predicate<Gate> {
		@Override
		public boolean apply(Gate gate) {
			assert gate.getModel() instanceof ChainModel : "Gate must belong to a chain model";
			ModelRef<?> externalModelRef = gate.getExternalModelRef();
			if (externalModelRef instanceof PanelModel.Ref) {
				// Attach to panel
				return true;
			} else if (externalModelRef instanceof LandmarkModel.Ref) {
				if (getChainEnsembleGateComponent(gate) != null) {
					// Attach to chain, ensemble gate component
					return true;
				} else {
					// Attach to chain, but not an ensemble component
					return false;
				}
			} else {
				// Attach to other types of landmark models
				return false;
			}
		}
	}
	
	private final Predicate<Gate> chainEnsembleGatePredicate = new ChainEnsembleGatePredicate();
	
	/*
	 * Cache singletons
	 */
	
	private final Cache<Element, Collection<EnsembleGraph.PathInfo>> outgoingPathInfosCache;
	private final Cache<Element, Collection<EnsembleGraph.PathInfo>> incomingPathInfosCache;
	
	/*
	 * Structors
	 */
	
	EnsembleComputer(Element element, ModelProvider modelProvider) {
		super(modelProvider);
		
		Preconditions.checkNotNull(element);
		// Only ensemble members are accepted, matching the asserts in the path helpers.
		Preconditions.checkArgument(MElements.isEnsembleMember(element), "Not an ensemble member element");
		this.element = element;

		// Gather generation context
		final GenerationContext generationContext = modelProvider.getGenerationContext();

		// Singleton cache initialization
		Supplier<CacheBuilder<?, ?>> cachedPathsCount = new Supplier<CacheBuilder<?, ?>>() {
			@Override public CacheBuilder<?, ?> get() {
				// Sized to the estimated gate count with a floor of 10: 3 gates gives 10 entries,
				// 500 gates gives 500. Soft values let the collector drop entries, which are then
				// recomputed on the next lookup.
				final int maximumSize = Math.max(10, generationContext.getGlobalEstimates().getGatesCount());
				return CacheBuilder.newBuilder().maximumSize(maximumSize).softValues();
			}
		};
		// Both caches are looked up by name in the generation context, so computers built from the
		// same context share results for the same element.
		this.outgoingPathInfosCache = generationContext.createOrRetrieveCache("outgoingPathInfos", cachedPathsCount);
		this.incomingPathInfosCache = generationContext.createOrRetrieveCache("incomingPathInfos", cachedPathsCount);
	}

	/*
	 * Computation methods
	 */
	
	public <M, P> EnsembleGraph<M, P> computeGraph() {
		// 1) Compute paths
		Set<EnsembleGraph.PathInfo> pathInfos = Sets.newLinkedHashSet();
		// The explored set is fresh for every call, so repeated computeGraph calls rebuild the
		// graph; only the per-element path lists come from the shared caches.
		explorePaths(element, pathInfos, Sets.newHashSet());
		
		// 2) Initialize model
		EnsembleGraph<M, P> graph = new EnsembleGraph<M, P>();
		
		// 3) Propagate members and paths
		graph.addMember(element);
		// Paths are added in discovery order, which the linked set preserves.
		for (EnsembleGraph.PathInfo pathInfo : pathInfos) {
			graph.addPath(pathInfo);
		}
		
		// 4) Seal model
		graph.seal();
		return graph;
	}

	private void explorePaths(Element element, Set<EnsembleGraph.PathInfo> pathInfos, Set<Element> exploredElements) {
		// Marks the element before any recursion so cycles between members end; each element is
		// expanded at most once per computeGraph call.
		if (!exploredElements.add(element)) {
			// Element already explored
			return;
		}
		
		// Collected across every incoming path, including ones skipped below as already added,
		// because the outgoing loop decides implicit rediscovery from this flag; the incoming loop
		// must therefore run first.
		boolean openedOrReplaced = false;
		
		// Check paths to this component
		for (EnsembleGraph.PathInfo pathInfo : computeIncomingPathInfos(element)) {
			if (!openedOrReplaced && (pathInfo.type == EnsembleGraph.PathType.OPEN || pathInfo.type == EnsembleGraph.PathType.REPLACE)) {
				openedOrReplaced = true;
			}
			if (pathInfos.contains(pathInfo)) {
				// Path already added
				continue;
			}
			
			boolean exploreSource;
			if (pathInfo.type == EnsembleGraph.PathType.OPEN || pathInfo.type == EnsembleGraph.PathType.REPLACE) {
				// Explicit open or replace, rediscover
				exploreSource = true;
			} else {
				// Self-loops never trigger recursion; the element is already marked as explored,
				// so the explored check below still keeps the path.
				if (pathInfo.sourceElement == element) {
					// Single element self-loop
					exploreSource = false;
				} else {
					// Implicit open or replace require check between path source element
					// and ensemble opened or replaced roots before rediscovery
					boolean sourceOpenedOrReplaced = false;
					// A NORMAL path is followed back only when its source is itself entered by an
					// OPEN or REPLACE path, so rediscovery spreads only from opened or replaced
					// roots.
					for (EnsembleGraph.PathInfo sourcePathInfo : computeIncomingPathInfos(pathInfo.sourceElement)) {
						if (sourcePathInfo.type == EnsembleGraph.PathType.OPEN || sourcePathInfo.type == EnsembleGraph.PathType.REPLACE) {
							sourceOpenedOrReplaced = true;
							break;
						}
					}
					exploreSource = sourceOpenedOrReplaced;
				}
			}
			
			if (exploreSource) {
				// Add and rediscover from explicit path or transitively from path
				pathInfos.add(pathInfo);
				explorePaths(pathInfo.sourceElement, pathInfos, exploredElements);
			} else {
				// A path whose far end is not yet expanded is dropped here; if that element gets
				// explored later, its own scan of the other direction finds the same path again.
				if (exploredElements.contains(pathInfo.sourceElement)) {
					// Source already explored
					pathInfos.add(pathInfo);
				}
			}
		}
		
		// Check paths from this component
		for (EnsembleGraph.PathInfo pathInfo : computeOutgoingPathInfos(element)) {
			if (pathInfos.contains(pathInfo)) {
				// Path already added
				continue;
			}
			
			boolean exploreTarget;
			if (pathInfo.type == EnsembleGraph.PathType.OPEN || pathInfo.type == EnsembleGraph.PathType.REPLACE) {
				// Explicit open or replace, rediscover
				exploreTarget = true;
			} else {
				if (pathInfo.targetElement == element) {
					// Single element self-loop
					exploreTarget = false;
				} else {
					// Implicit open or replace: rediscover only if this element
					// is reached by an opening or replacing path
					exploreTarget = openedOrReplaced;
				}
			}
			
			if (exploreTarget) {
				// Add and rediscover from explicit path or transitively from path
				pathInfos.add(pathInfo);
				explorePaths(pathInfo.targetElement, pathInfos, exploredElements);
			} else {
				if (exploredElements.contains(pathInfo.targetElement)) {
					// Target already explored
					pathInfos.add(pathInfo);
				}
			}
		}
	}

	private Collection<EnsembleGraph.PathInfo> computeOutgoingPathInfos(final Element startElement) {
		assert startElement != null;
		try {
			// The cached collection is handed out as is on later hits; callers only iterate it and
			// must not modify it.
			return outgoingPathInfosCache.get(startElement, new Callable<Collection<EnsembleGraph.PathInfo>>() {
				@Override public Collection<EnsembleGraph.PathInfo> call() {
					return doComputeOutgoingPathInfos(startElement);
				}
			});
		} catch (ExecutionException e) {
			// Only checked failures from the loader reach here; unchecked ones such as
			// AnalyzeException arrive wrapped in Guava's UncheckedExecutionException instead.
			throw new RuntimeException(e);
		}
	}
	
	private Collection<EnsembleGraph.PathInfo> doComputeOutgoingPathInfos(Element startElement) {
		assert startElement != null;
		
		// Initialize paths
		Collection<EnsembleGraph.PathInfo> pathInfos = Sets.newLinkedHashSet();
		
		if (PanelElements.is(startElement)) {
			
			// Compute outgoing paths from start panel
			PanelModel panelModel = modelProvider.getPanelModel(startElement);
			
			// Compute outgoing paths for each exit gate
			Analyzer panelAnalyzer = getAnalyzer(panelModel);
			for (Gate panelExitGate : panelModel.getExitGates()) {
				// Get explicit link flows involved in the outgoing path
				FlowCollection linkFlows = panelAnalyzer.getFlowsToExit(panelExitGate);
				// Get the model acting as the path end
				WebappModel outgoingModel = getExternalModel(panelExitGate);
				if (outgoingModel instanceof PanelModel) {
					// Panel-to-panel path (intra-panel or general panel-to-panel)
					Element endPanel = ((PanelModel)outgoingModel).getPanel();
					addPathInfos(pathInfos, startElement, linkFlows, null, endPanel);
				} else if (outgoingModel instanceof ChainModel) {
					// Panel-to-chain path (panel-to-unit or panel-to-module)
					for (Map.Entry<Gate, FlowCollection> entry : getMatchingFlowsByFarGate(panelExitGate, chainEnsembleGatePredicate).entrySet()) {
						Gate chainExitGate = entry.getKey();
						FlowCollection chainFlows = entry.getValue();
						// Get the model acting as the path end
						WebappModel exitModel = getExternalModel(chainExitGate);
						// Chain exits to any other model type are skipped without error, unlike
						// unknown outgoing model types at panel exits.
						if (exitModel instanceof LandmarkModel) {
							// Chain-to-chain path (unit-to-unit or unit-to-module)
							Element endComp = ((WebappGate)chainExitGate).getChainComponent();
							assert endComp != null : "Must be present since filtered by the predicate";
							addPathInfos(pathInfos, startElement, linkFlows, chainFlows, endComp);
						} else if (exitModel instanceof PanelModel) {
							// Chain-to-panel path (module-to-panel)
							Element endPanel = ((PanelModel)exitModel).getPanel();
							addPathInfos(pathInfos, startElement, linkFlows, chainFlows, endPanel);
						}
					}
				} else if (outgoingModel instanceof LandmarkModel) {
					// Panel-to-action paths are not tracked
				} else {
					// Panel, chain and landmark are the only accepted model types; a landmark exit
					// produces no path.
					throw new AnalyzeException("Unknown outgoing model type " + outgoingModel.getClass());
				}
			}
			
		} else {
			
			// Compute outgoing paths from start chain component, be it a unit or a module
			Gate chainEntryGate = WebappGate.ofChainEntryDirect(startElement, modelProvider);
			// Compute outgoing paths for each exit gate
			for (Map.Entry<Gate, FlowCollection> entry : getConnectedFlowsByFarGate(chainEntryGate, chainEnsembleGatePredicate).entrySet()) {
				Gate chainExitGate = entry.getKey();
				FlowCollection chainFlows = entry.getValue();
				// Get the model acting as the path end
				WebappModel exitModel = getExternalModel(chainExitGate);
				if (exitModel instanceof LandmarkModel) {
					// Chain-internal path (unit internal or unit-to-module)
					Element endComp = ((WebappGate)chainExitGate).getChainComponent();
					assert endComp != null : "Must be present since filtered by the predicate";
					addPathInfos(pathInfos, startElement, null, chainFlows, endComp);
				} else if (exitModel instanceof PanelModel) {
					// Chain-to-panel path (unit-to-panel or module-to-panel)
					Element endPanel = ((PanelModel)exitModel).getPanel();
					addPathInfos(pathInfos, startElement, null, chainFlows, endPanel);
				}
			}
			
		}
		
		return pathInfos;
	}
	
	private Collection<EnsembleGraph.PathInfo> computeIncomingPathInfos(final Element endElement) {
		assert endElement != null;
		try {
			return incomingPathInfosCache.get(endElement, new Callable<Collection<EnsembleGraph.PathInfo>>() {
				@Override public Collection<EnsembleGraph.PathInfo> call() {
					return doComputeIncomingPathInfos(endElement);
				}
			});
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
	
	private Collection<EnsembleGraph.PathInfo> doComputeIncomingPathInfos(Element endElement) {
		assert endElement != null;
		
		// Initialize paths
		Collection<EnsembleGraph.PathInfo> pathInfos = Sets.newLinkedHashSet();
		
		if (PanelElements.is(endElement)) {
			
			// Compute incoming paths to end panel
			PanelModel panelModel = modelProvider.getPanelModel(endElement);
			
			// Compute incoming paths for each entry gate
			for (Gate panelEntryGate : panelModel.getEntryGates()) {
				// Get the model acting as the path start
				WebappModel incomingModel = getExternalModel(panelEntryGate);
				if (incomingModel instanceof PanelModel) {
					// Panel-to-panel path (intra-panel or general panel-to-panel)
					Element startPanel = ((PanelModel)incomingModel).getPanel();
					FlowCollection linkFlows = getMatchingFlows(panelEntryGate);
					addPathInfos(pathInfos, startPanel, linkFlows, null, endElement);
				} else if (incomingModel instanceof ChainModel) {
					// Chain-to-panel path (unit-to-panel or module-to-panel)
					for (Map.Entry<Gate, FlowCollection> entry : getMatchingFlowsByFarGate(panelEntryGate, chainEnsembleGatePredicate).entrySet()) {
						Gate chainEntryGate = entry.getKey();
						FlowCollection chainFlows = entry.getValue();
						// Get the model acting as the path start
						WebappModel activationModel = getExternalModel(chainEntryGate);
						if (activationModel instanceof LandmarkModel) {
							// Chain-to-chain path (unit-to-unit or module-to-unit)
							Element startComp = ((WebappGate)chainEntryGate).getChainComponent();
							assert startComp != null : "Must be present since filtered by the predicate";
							addPathInfos(pathInfos, startComp, null, chainFlows, endElement);
						} else if (activationModel instanceof PanelModel) {
							// Panel-to-chain path (panel-to-unit)
							Element startPanel = ((PanelModel)activationModel).getPanel();
							FlowCollection linkFlows = getMatchingFlows(chainEntryGate);
							addPathInfos(pathInfos, startPanel, linkFlows, chainFlows, endElement);
						}
					}
				} else if (incomingModel instanceof LandmarkModel) {
					// Action-to-panel
				} else {
					// As for outgoing paths, only panel, chain and landmark models are accepted;
					// landmark entries add nothing.
					throw new AnalyzeException("Unknown incoming model type " + incomingModel.getClass());
				}
			}
			
		} else {
			
			// Compute incoming paths to end chain component, be it a unit or a module
			Gate chainExitGate = WebappGate.ofChainExitDirect(endElement, modelProvider);
			// Compute incoming paths for each entry gate
			for (Map.Entry<Gate, FlowCollection> entry : getConnectedFlowsByFarGate(chainExitGate, chainEnsembleGatePredicate).entrySet()) {
				Gate chainEntryGate = entry.getKey();
				FlowCollection chainFlows = entry.getValue();
				// Get the model acting as the path start
				WebappModel activationModel = getExternalModel(chainEntryGate);
				if (activationModel instanceof LandmarkModel) {
					// Chain-internal path (unit internal or module-to-unit)
					Element startComp = ((WebappGate)chainEntryGate).getChainComponent();
					assert startComp != null : "Must be present since filtered by the predicate";
					addPathInfos(pathInfos, startComp, null, chainFlows, endElement);
				} else if (activationModel instanceof PanelModel) {
					// Panel-to-chain path (panel-to-unit or panel-to-module)
					Element startPanel = ((PanelModel)activationModel).getPanel();
					FlowCollection linkFlows = getMatchingFlows(chainEntryGate);
					addPathInfos(pathInfos, startPanel, linkFlows, chainFlows, endElement);
				}
			}
			
		}
		
		return pathInfos;
	}

	private void addPathInfos(Collection<EnsembleGraph.PathInfo> pathInfos, Element sourceElement, FlowCollection linkFlows, FlowCollection chainFlows, Element targetElement) {
		// Adds nothing unless the source or the target is an opened or replaced member, so a
		// member may end up with an empty path collection.
		assert sourceElement != null && MElements.isEnsembleMember(sourceElement);
		assert targetElement != null && MElements.isEnsembleMember(targetElement);
		assert (linkFlows != null && !linkFlows.isEmpty()) || (chainFlows != null && !chainFlows.isEmpty()) : "At least one flow collection is required";
		
		// Check if start or end of the path is an opened or replaced ensemble member
		if (!xp.ensembles().isOpenedOrReplacedMember(sourceElement) && !xp.ensembles().isOpenedOrReplacedMember(targetElement)) {
			// No path relevant to ensembles, stop here
			return;
		}
		
		// Get link flow
		Flow linkFlow = linkFlows != null ? linkFlows.getSample() : null;

		// Only one sample link flow is used, so every path built here carries that single link
		// flow's links. A member linked to itself goes through the intra helper, which may yield
		// several paths or none.
		if (sourceElement == targetElement) {
			
			pathInfos.addAll(computeIntraPathInfo(sourceElement, linkFlow, chainFlows));
			
		} else {
		
			// Without chain flows, the link flow alone forms one path; the assert above guarantees
			// link flows are present in that case.
			if (chainFlows != null) {
				// Add path info for each chain flow
				for (Flow chainFlow : chainFlows.get()) {
					// Skip spurious paths
					if (isSpuriousPath(sourceElement, linkFlow, chainFlow, targetElement)) {
						continue;
					}
					// Add proper path info
					pathInfos.add(computeInterPathInfo(sourceElement, linkFlow, chainFlow, targetElement));
				}
			} else {
				// Add path info
				pathInfos.add(computeInterPathInfo(sourceElement, linkFlow, null, targetElement));
			}
			
		}
	}

	/**
	 * Checks whether a path is spurious. A path is spurious when, without a link flow, its chain
	 * flow enters and leaves through gates of the same ensemble component and only crosses data
	 * flows, or when any operation of the chain flow involves an ensemble member other than the
	 * path source and target.
	 * 
	 * @param chainFlow the chain flow to be used to initialize the path
	 * @return <code>true</code> if a spurious path is detected, <code>false</code> otherwise
	 */
	private boolean isSpuriousPath(Element sourceElement, Flow linkFlow, Flow chainFlow, Element targetElement) {
		assert sourceElement != null && MElements.isEnsembleMember(sourceElement);
		assert targetElement != null && MElements.isEnsembleMember(targetElement);
		assert chainFlow != null;
		assert targetElement != null;

		// The same-component check applies only to pure chain paths; any path with a link flow
		// skips it.
		if (linkFlow == null) {
			Gate entryGate = chainFlow.getEntryGate();
			Gate exitGate = chainFlow.getExitGate();
			// Check if flow starts and ends on gates of the same ensemble component
			if (entryGate.getExternalModelRef() instanceof LandmarkModel.Ref
					&& exitGate.getExternalModelRef() instanceof LandmarkModel.Ref
					&& getChainEnsembleGateComponent(entryGate) == getChainEnsembleGateComponent(exitGate)) {
				boolean modelFlowFound = false;
				for (PropagationNode node : chainFlow.nodes(PropagationNode.class)) {
					Element modelFlowElem = node.getFlow();
					// A node without a model flow element counts as a non-data flow, so the cycle
					// is kept.
					if (modelFlowElem == null || !"DataFlow".equals(modelFlowElem.getName())) {
						// Any flow other than a data flow makes the cycle legitimate
						modelFlowFound = true;
						break;
					}
				}
				if (!modelFlowFound) {
					return true;
				}
			}
		}
		
		// An operation that touches a third ensemble member makes the path spurious even when the
		// check above let it through.
		for (OperationNode node : chainFlow.nodes(OperationNode.class)) {
			Element ifComp = node.getIFComponent();
			if (ifComp != null && ifComp != sourceElement && ifComp != targetElement && MElements.isEnsembleMember(ifComp)) {
				// Exchanging ensemble data
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Helper method to compute intra-peer paths.
	 */
	private List<EnsembleGraph.PathInfo> computeIntraPathInfo(Element element, Flow linkFlow, FlowCollection chainFlows) {
		assert element != null && MElements.isEnsembleMember(element);
		assert linkFlow != null || (chainFlows != null && !chainFlows.isEmpty()) : "At least one flow collection is required";
		
		// Check for outgoing flow to model
		Element linkPanel = linkFlow != null ? ((PanelModel)linkFlow.getModel()).getPanel() : null;
		
		// Initialize links
		PanelFlowsHelper flowHelper = new PanelFlowsHelper(linkPanel, xp);
		List<Link> links = Lists.newArrayList();
		
		if (linkFlow != null) {
			// Add the normal links of the link flow
			links.addAll(flowHelper.getFlowNormalLinks(linkFlow));
		}
		
		if (chainFlows != null) {
			// One path for each chain exit link
			ImmutableList.Builder<EnsembleGraph.PathInfo> paths = ImmutableList.builder();
			// Each chain exit link gets its own path that starts with the shared link flow links;
			// copying the list keeps those paths from sharing one list. With no exit links, the
			// result is empty.
			for (Link chainExitLink : flowHelper.getExitFlowLinks(chainFlows)) {
				List<Link> links2 = Lists.newArrayList(links);
				links2.add(chainExitLink);
				paths.add(computePathInfo(element, links2, element));
			}
			return paths.build();
		} else {
			return ImmutableList.of(computePathInfo(element, links, element));
		}
	}

	/**
	 * Helper method to compute inter-peer paths.
	 */
	private EnsembleGraph.PathInfo computeInterPathInfo(Element sourceElement, Flow linkFlow, Flow chainFlow, Element targetElement) {
		assert sourceElement != null && MElements.isEnsembleMember(sourceElement);
		assert targetElement != null && MElements.isEnsembleMember(targetElement);
		assert linkFlow != null || chainFlow != null : "At least one flow is required";
		
		// Check for outgoing flow to model
		Element linkPanel = linkFlow != null ? ((PanelModel)linkFlow.getModel()).getPanel() : null;
		
		// Initialize links
		PanelFlowsHelper flowHelper = new PanelFlowsHelper(linkPanel, xp);
		List<Link> links = Lists.newArrayList();
		
		if (linkFlow != null) {
			// Add the normal links of the link flow
			links.addAll(flowHelper.getFlowNormalLinks(linkFlow));
		}

		if (chainFlow != null) {
			// Add chain flow links
			flowHelper.addFlowLinks(chainFlow, links, null, null);
		}
		
		// Return the computed path info
		return computePathInfo(sourceElement, links, targetElement);
	}
	
	private EnsembleGraph.PathInfo computePathInfo(Element sourceElement, List<Link> links, Element targetElement) {
		assert sourceElement != null && MElements.isEnsembleMember(sourceElement);
		assert targetElement != null && MElements.isEnsembleMember(targetElement);
		assert links != null;

		Element firstModelFlow = links.isEmpty() ? null : links.get(0).getElemOrImplicit();
		Element lastModelFlow = links.isEmpty() ? null : links.get(links.size() - 1).getElemOrImplicit();
		// Relevance is judged from the first link only, and special flows are never checked for
		// autocomplete or tooltip. An empty link list yields a relevant NORMAL path.
		EnsembleGraph.PathType pathType;
		// Paths starting with autocomplete or tooltip flows are irrelevant
		boolean irrelevant = firstModelFlow != null && !ModelDOM.isSpecialFlow(firstModelFlow)
						&& (isAutocompleteFlow(firstModelFlow) || isTooltipFlow(firstModelFlow));
		boolean opens;
		boolean replaces;
		if (irrelevant) {
			// Autocomplete and tooltip flows are not considered
			pathType = EnsembleGraph.PathType.NORMAL;
		} else {
			// The type comes from the last link only, and a self-loop is never OPEN or REPLACE.
			if (lastModelFlow != null && sourceElement != targetElement) {
				opens = "true".equals(lastModelFlow.attributeValue("ajaxOpenWindow"));
				// ajaxReplaceWindow counts only together with ajaxOpenWindow; on its own it yields
				// NORMAL.
				replaces = opens && "true".equals(lastModelFlow.attributeValue("ajaxReplaceWindow"));
			} else {
				opens = false;
				replaces = false;
			}
			if (opens) {
				pathType = replaces ? EnsembleGraph.PathType.REPLACE : EnsembleGraph.PathType.OPEN;
			} else {
				pathType = EnsembleGraph.PathType.NORMAL;
			}
		}
		
		// Build the tuple
		return new EnsembleGraph.PathInfo(sourceElement, targetElement,
				links, pathType, irrelevant);
	}

	/**
	 * Helper method to get ensemble component from gate.
	 */
	private Element getChainEnsembleGateComponent(Gate gate) {
		if (gate instanceof WebappGate) {
			Element chainComp = ((WebappGate)gate).getChainComponent();
			// Returns null for gates that are not a WebappGate or whose chain component is not an
			// ensemble member; callers treat null as "not an ensemble gate".
			return MElements.isEnsembleMember(chainComp) ? chainComp : null;
		} else {
			return null;
		}
	}

	/**
	 * Check if flow is an autocomplete flow, that is, a navigation flow from a
	 * panel component having a field with autocomplete enabled on the flow
	 * source event.
	 * 
	 * @param flow the navigation flow to check
	 * @return <code>true</code> if flow is an autocomplete flow, <code>false</code>
	 * otherwise
	 */
	private boolean isAutocompleteFlow(Element flow) {
		assert flow != null;
		if (!"NavigationFlow".equals(flow.getName())) {
			return false;
		}
		Element source = FlowElements.getSourceFloating(flow);
		if (PanelComponentElements.is(source)) {
			Element sourceEvent = FlowElements.getSource(flow);
			String eventId = sourceEvent.attributeValue("id");
			// Autocomplete is configured on each Field child of the component, whereas
			// isTooltipFlow reads the tooltip attributes from the component itself.
			for (Element field : Elements.elementIterable(source, "Field")) {
				if ("true".equals(field.attributeValue("ajaxAutocompleteEnabled"))
						&& eventId.equals(field.attributeValue("ajaxAutocompleteEvent"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if flow is a tooltip flow, that is, a navigation flow from a
	 * panel component with tooltip enabled on the flow source event.
	 * 
	 * @param flow the navigation flow to check
	 * @return <code>true</code> if flow is a tooltip flow, <code>false</code>
	 * otherwise
	 */
	private boolean isTooltipFlow(Element flow) {
		assert flow != null;
		if (!"NavigationFlow".equals(flow.getName())) {
			return false;
		}
		Element source = FlowElements.getSourceFloating(flow);
		if (PanelComponentElements.is(source)) {
			Element sourceEvent = FlowElements.getSource(flow);
			String eventId = sourceEvent.attributeValue("id");
			if ("true".equals(source.attributeValue("ajaxTooltipEnabled")) 
					&& eventId.equals(source.attributeValue("ajaxTooltipEvent"))) {
				return true;
			}
		}
		return false;
	}

}
