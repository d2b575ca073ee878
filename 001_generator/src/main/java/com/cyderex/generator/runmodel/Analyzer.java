package com.cyderex.generator.runmodel;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.generator.runmodel.analysis.FlowAnalyzer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * An analyzer is used to compute properties and features of a model and of
 * its elements.
 */
public final class Analyzer {

	private final Model model;
	private final AnalyzeContext analyzeContext;
	private final FlowAnalyzer flowAnalyzer;
	private final Cache<Pair<Gate, Gate>, Collection<Flow>> flowsCache;
	
	private Set<Node> allNodes;
	private Set<Node> reachableNodes;
	private SetMultimap<Datum, Node> dataProducers;
	private SetMultimap<Datum, Node> dataConsumers;
	private SetMultimap<Datum, Node> metaProducers;
	private SetMultimap<Datum, Node> metaConsumers;
	private SetMultimap<Datum, String> metaValues;
	
	private final class StartNodesOrderFunction 
			implements Function<Node, Iterator<Node>> {
		@Override
		public Iterator<Node> apply(Node containerNode) {
			Preconditions.checkNotNull(containerNode);
			Collection<Node> startNodes = containerNode.getStartNodes();
			if(startNodes.isEmpty()) {
				// With no start nodes, the start-node trees are never requested and an empty
				// iterator is returned.
				return ImmutableSet.<Node> of().iterator();
			}
			List<? extends NodeTree> startNodeTrees = containerNode.getStartNodeTrees(
					Analyzer.this.getAnalyzeContext());
			// A null tree list means the context gives no ordering. The plain start nodes are then
			// returned in their own collection order.
			if(startNodeTrees != null) {
				// Each start tree is walked in pre-order, and the trees are chained one after
				// another in list order.
				return Iterators.concat(Iterables.transform(startNodeTrees,
						new Function<NodeTree, Iterator<Node>>() {
					@Override
					public Iterator<Node> apply(NodeTree tree) {
						return new NodeTreeIterator(tree);
					}
				}).iterator());
			}
			return startNodes.iterator();
		}
	}
	
	/**
	 * Walks a NodeTree depth-first in pre-order. Each node is returned before its children, and
	 * siblings keep their list order.
	 */
	private static final class NodeTreeIterator implements Iterator<Node> {
		private List<NodeTree> frontier = Lists.newLinkedList();
		
		NodeTreeIterator(NodeTree root) {
			frontier.add(0, root);
		}
		
		@Override
		public boolean hasNext() {
			return !frontier.isEmpty();
		}

		@Override
		public Node next() {
			if(frontier.isEmpty()) {
				throw new NoSuchElementException();
			}
			NodeTree nextStep = frontier.remove(0);
			List<NodeTree> children = nextStep.getChildren();
			// Children are pushed to the front in reverse so the first child is taken next. With
			// root children A and B, and C under A, the order is root, A, C, B.
			for(int i = children.size() - 1; i >= 0; --i) {
				frontier.add(0, children.get(i));
			}
			return nextStep.getNode();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Creates a new analyzer for the specified model object, using a default
	 * {@link AnalyzeContext analyze context}.
	 *
	 * @param model The model object to decorate
	 * @see #getModel()
	 * @see #Analyzer(Model, AnalyzeContext)
	 */
	public Analyzer(Model model) {
		this(model, new DefaultAnalyzeContext());
	}

	/**
	 * Creates a new analyzer for the specified model object, using the provided
	 * analysis context.
	 *
	 * @param model The model object to decorate
	 * @param analyzeContext The analyze context which will be used to acquire services 
	 * 			necessary to the computations.
	 * @see #getModel()
	 */
	public Analyzer(Model model, AnalyzeContext analyzeContext) {
		this.model = Preconditions.checkNotNull(model);
		this.analyzeContext = Preconditions.checkNotNull(analyzeContext);
		this.flowAnalyzer = new FlowAnalyzer(model, new StartNodesOrderFunction());
		this.flowsCache = analyzeContext.createOrRetrieveCache("flows", 
				new Supplier<CacheBuilder<?, ?>>() {

					@Override
					public CacheBuilder<?, ?> get() {
						// Allows about one gate pair per 30 gates, but never fewer than 5. For
						// example, 300 gates give 10 pairs and 10,000 flows, while anything under
						// 180 gates gives 5 pairs and 5,000 flows.
						int gatePairsEstimate = Math.max(5, 
								Analyzer.this.analyzeContext.getGlobalEstimates().
									getGatesCount() / 30);
						int maxFlows = gatePairsEstimate * 1000;
						// An entry weighs its number of flows, not 1, so one large result can push
						// out many small ones. The cast holds because the cache only stores
						// Collection values.
						Weigher<Object, Object> flowsWeigher = 
								new Weigher<Object, Object>() {

							public int weigh(Object gates, Object flows) {
								return ((Collection<?>) flows).size();
							}
						};
						// Soft values also let the garbage collector drop entries before the
						// weight limit is reached. A dropped pair is recomputed on its next
						// request.
						return CacheBuilder.newBuilder().
								maximumWeight(maxFlows).
								weigher(flowsWeigher).
								softValues();
					}
		});
	}
	
	/**
	 * Retrieves the model object decorated by this analyzer.
	 *
	 * @return The model object decorated by this analyzer.
	 */
	public Model getModel() {
		return model;
	}
	
	/**
	 * Retrieves the {@link AnalyzeContext analyze context} which this analyzer is
	 * using for caching out the results of the analysis.
	 * 
	 * @return The {@link AnalyzeContext analyze context} which this analyzer is
	 * using.
	 */ 
	public AnalyzeContext getAnalyzeContext() {
		return analyzeContext;
	}
	
	/**
	 * Retrieves all nodes with the specified type tree which are contained
	 * in the model at some depth.
	 *
	 * @param nodeType The requested node type
	 * @return All node objects with the specified type tree which are contained
	 * in the model at some depth.
	 * @see #getReachableNodes()
	 */
	public <T extends Node> Set<T> getAllNodes(Class<T> nodeType) {
		Preconditions.checkNotNull(nodeType);
		// This is a live filtered view over the immutable node set. The unchecked cast holds
		// because the filter only admits instances of nodeType.
		@SuppressWarnings("unchecked") Set<T> result = (Set<T>) (Set<?>) Sets.filter(getAllNodes(), Predicates.instanceOf(nodeType));
		return result;
	}
	
	/**
	 * Retrieves all nodes contained in the model at some depth.
	 * 
	 * @return All node objects which are contained in the model
	 * at some depth.
	 * @see #getReachableNodes()
	 */
	public Set<Node> getAllNodes() {
		synchronized(this) {
			if(allNodes == null) {
				ImmutableSet.Builder<Node> builder = ImmutableSet.builder();
				_findDescendantNodes(model, builder);
				allNodes = builder.build();
			}
		}
		return allNodes;
	}
	
	/**
	 * Only descendants are added, never the starting node, so getAllNodes does not contain the
	 * model itself.
	 */
	private void _findDescendantNodes(Node node, ImmutableSet.Builder<Node> descendantNodes) {
		assert node != null;
		assert descendantNodes != null;
		for(Node subNode: node.getNodes()) {
			descendantNodes.add(subNode);
			_findDescendantNodes(subNode, descendantNodes);
		}
	}

	/**
	 * Computes and retrieves all nodes which are reachable from the model.
	 *
	 * @return All node objects which are reachable from the model.
	 * @see #getAllNodes()
	 */
	public Set<Node> getReachableNodes() {
		synchronized(this) {
			if(reachableNodes == null) {
				ImmutableSet.Builder<Node> builder = ImmutableSet.builder();
				_findReachableNodes(model, builder, Sets.<Node> newHashSet());
				reachableNodes = builder.build();
			}
		}
		return reachableNodes;
	}
	
	/**
	 * visitedNodes keeps cycles among following nodes from recursing forever. Unlike getAllNodes,
	 * the model itself is included.
	 */
	private void _findReachableNodes(Node node, ImmutableSet.Builder<Node> reachableNodes, Set<Node> visitedNodes) {
		assert node != null;
		assert reachableNodes != null;
		assert visitedNodes != null;
		// Start nodes are followed before following nodes. Each node enters the builder once, on
		// its first visit.
		if(visitedNodes.add(node)) {
			reachableNodes.add(node);
			for(Node subNode: node.getStartNodes()) {
				_findReachableNodes(subNode, reachableNodes, visitedNodes);
			}
			for(Node fNode: node.getFollowingNodes().values()) {
				_findReachableNodes(fNode, reachableNodes, visitedNodes);
			}
		}
	}
	
	/**
	 * Computes and retrieves all data which are used (that is, produced or consumed)
	 * by nodes of the model.
	 *
	 * @return All data which are used (that is, produced or consumed) by nodes of the model.
	 * @see #getAllNodes()
	 */
	public Set<Datum> getAllData() {
		// This is a union view of the two key sets, so a datum that is both produced and consumed
		// appears once.
		initDataUsage();
		return Sets.union(dataConsumers.keySet(), dataProducers.keySet());
	}
	
	/**
	 * Retrieves all nodes of the model which produce a {@link Datum datum}. 
	 * 
	 * @param datum The requested {@link Datum datum}.
	 * @return All nodes of the model which produce a {@link Datum datum}, or
	 * 			an empty set if no nodes were found.
	 */
	public Set<Node> getDataProducers(Datum datum) {
		Preconditions.checkNotNull(datum);
		initDataUsage();
		return dataProducers.get(datum);
	}
	
	/**
	 * Retrieves all nodes of the model which produce at least one of the supplied
	 * data.
	 * Note that the returned nodes are the same ones that would be found by
	 * invoking {@link #getDataProducers(Datum)} for each of the supplied data
	 * and returning their union.
	 * 
	 * @param data The requested {@link Datum data}.
	 * @return All nodes of the model which produce at least one of the supplied
	 * 			data.
	 */
	public Set<Node> getDataProducers(Collection<Datum> data) {
		Preconditions.checkNotNull(data);
		if(data.isEmpty()) {
			return ImmutableSet.of();
		}
		if(data.size() == 1) {
			return getDataProducers(data.iterator().next());
		}
		initDataUsage();
		CompositeViewSet<Node> producers = new CompositeViewSet<Node>();
		for(Datum d: data) {
			Set<Node> datumProducers = dataProducers.get(d);
			// Empty sets are skipped so that the union chain holds only sets that add something.
			if(!datumProducers.isEmpty()) {
				producers.composeAdding(datumProducers);
			}
		}
		return producers;
	}
	
	/**
	 * Retrieves all nodes of the model which consume a {@link Datum datum}.
	 * 
	 * @param datum The requested {@link Datum datum}.
	 * @return All nodes of the model which consume a {@link Datum datum}, or
	 * 			an empty set if no nodes were found.
	 */
	public Set<Node> getDataConsumers(Datum datum) {
		Preconditions.checkNotNull(datum);
		initDataUsage();
		return dataConsumers.get(datum);
	}

	/**
	 * Retrieves all nodes of the model which consume at least one of the supplied
	 * data.
	 * Note that the returned nodes are the same ones that would be found by
	 * invoking {@link #getDataConsumers(Datum)} for each of the supplied data
	 * and returning their union.
	 * 
	 * @param data The requested {@link Datum data}.
	 * @return All nodes of the model which consume at least one of the supplied
	 * 			data.
	 */
	public Set<Node> getDataConsumers(Collection<Datum> data) {
		Preconditions.checkNotNull(data);
		if(data.isEmpty()) {
			return ImmutableSet.of();
		}
		if(data.size() == 1) {
			return getDataConsumers(data.iterator().next());
		}
		initDataUsage();
		CompositeViewSet<Node> consumers = new CompositeViewSet<Node>();
		for(Datum d: data) {
			Set<Node> datumConsumers = dataConsumers.get(d);
			if(!datumConsumers.isEmpty()) {
				consumers.composeAdding(datumConsumers);
			}
		}
		return consumers;
	}
	
	private synchronized void initDataUsage() {
		// Both maps are built together, so a non-null pair means the index is complete. A datum
		// with no entry reads back as an empty set.
		if(dataProducers != null && dataConsumers != null) {
			return;
		}
		ImmutableSetMultimap.Builder<Datum, Node> dataProducersBuilder 
			= ImmutableSetMultimap.builder();
		ImmutableSetMultimap.Builder<Datum, Node> dataConsumersBuilder 
			= ImmutableSetMultimap.builder();
		// The walk starts at the model itself, so the model's own inputs and outputs are indexed
		// too.
		_findDataUsage(model, dataProducersBuilder, dataConsumersBuilder);
		dataProducers = dataProducersBuilder.build();
		dataConsumers = dataConsumersBuilder.build();
	}
	
	private void _findDataUsage(
			Node node, 
			ImmutableSetMultimap.Builder<Datum, Node> dataProducers,
			ImmutableSetMultimap.Builder<Datum, Node> dataConsumers) {
		assert node != null;
		assert dataProducers != null;
		assert dataConsumers != null;
		// A node that lists a datum as both input and output is both a consumer and a producer of
		// it.
		for(Datum d: node.getInputs()) {
			dataConsumers.put(d, node);
		}
		for(Datum d: node.getOutputs()) {
			dataProducers.put(d, node);
		}
		for(Node subNode: node.getNodes()) {
			_findDataUsage(subNode, dataProducers, dataConsumers);
		}
	}

	/**
	 * Computes and retrieves all meta data which are either asserted in condition
	 * tests by nodes of the model or bound as a result of the execution of nodes
	 * of the model.
	 *
	 * @return All meta data which are either asserted in condition tests by 
	 *			nodes of the model or bound as a result of the execution of nodes
	 *			of the model.
	 * @see #getAllNodes()
	 */
 	public Set<Datum> getAllMeta() {
		initMetaUsage();
		return Sets.union(metaConsumers.keySet(), metaProducers.keySet());
	}
 	
 	/**
 	 * Computes and retrieves all meta data values which are asserted in conditions
 	 * or bound within nodes of the model.
 	 * 
 	 * @return A multimap with all meta data values which are asserted or bound
 	 * 			for each meta data within nodes of the model, or an empty
 	 * 			multimap if no meta data value is found.
 	 */
 	public SetMultimap<Datum, String> getAllMetaValues() {
		synchronized(this) {
			if(metaValues == null) {
				ImmutableSetMultimap.Builder<Datum, String> builder = ImmutableSetMultimap.builder();
				_findMetaValues(model, builder);
				metaValues = builder.build();
			}
		}
		return metaValues;
 	}
	
	/**
	 * Retrieves all nodes of the model which bind a {@link Datum meta data}. 
	 * 
	 * @param datum The requested {@link Datum meta data}.
	 * @return All nodes of the model which bind a {@link Datum meta data}, or
	 * 			an empty set if no nodes were found.
	 */
	public Set<Node> getMetaProducers(Datum datum) {
		Preconditions.checkNotNull(datum);
		initMetaUsage();
		return metaProducers.get(datum);
	}
	
	/**
	 * Retrieves all nodes of the model which bind at least one of the supplied
	 * meta data.
	 * Note that the returned nodes are the same ones that would be found by
	 * invoking {@link #getMetaProducers(Datum)} for each of the supplied 
	 * meta data and returning their union.
	 * 
	 * @param data The requested {@link Datum meta data}.
	 * @return All nodes of the model which bind at least one of the supplied
	 * 			meta data.
	 */
	public Set<Node> getMetaProducers(Collection<Datum> data) {
		Preconditions.checkNotNull(data);
		if(data.isEmpty()) {
			return ImmutableSet.of();
		}
		if(data.size() == 1) {
			return getMetaProducers(data.iterator().next());
		}
		initMetaUsage();
		CompositeViewSet<Node> producers = new CompositeViewSet<Node>();
		for(Datum d: data) {
			Set<Node> metumProducers = metaProducers.get(d);
			if(!metumProducers.isEmpty()) {
				producers.composeAdding(metumProducers);
			}
		}
		return producers;
	}
	
	/**
	 * Retrieves all nodes of the model which consume a {@link Datum meta data}.
	 * 
	 * @param datum The requested {@link Datum meta data}.
	 * @return All nodes of the model which consume a {@link Datum meta data}, or
	 * 			an empty set if no nodes were found.
	 */
	public Set<Node> getMetaConsumers(Datum datum) {
		Preconditions.checkNotNull(datum);
		initMetaUsage();
		return metaConsumers.get(datum);
	}

	/**
	 * Retrieves all nodes of the model which consume at least one of the supplied
	 * meta data.
	 * Note that the returned nodes are the same ones that would be found by
	 * invoking {@link #getMetaConsumers(Datum)} for each of the supplied 
	 * meta data and returning their union.
	 * 
	 * @param data The requested {@link Datum meta data}.
	 * @return All nodes of the model which consume at least one of the supplied
	 * 			meta data.
	 */
	public Set<Node> getMetaConsumers(Collection<Datum> data) {
		Preconditions.checkNotNull(data);
		if(data.isEmpty()) {
			return ImmutableSet.of();
		}
		if(data.size() == 1) {
			return getMetaConsumers(data.iterator().next());
		}
		initMetaUsage();
		CompositeViewSet<Node> consumers = new CompositeViewSet<Node>();
		for(Datum d: data) {
			Set<Node> metumConsumers = metaConsumers.get(d);
			if(!metumConsumers.isEmpty()) {
				consumers.composeAdding(metumConsumers);
			}
		}
		return consumers;
	}
	
	private synchronized void initMetaUsage() {
		if(metaProducers != null && metaConsumers != null) {
			return;
		}
		ImmutableSetMultimap.Builder<Datum, Node> metaProducersBuilder 
			= ImmutableSetMultimap.builder();
		ImmutableSetMultimap.Builder<Datum, Node> metaConsumersBuilder 
			= ImmutableSetMultimap.builder();
		_findMetaUsage(model, metaProducersBuilder, metaConsumersBuilder);
		metaProducers = metaProducersBuilder.build();
		metaConsumers = metaConsumersBuilder.build();
	}
	
	private void _findMetaUsage(
			Node node, 
			ImmutableSetMultimap.Builder<Datum, Node> metaProducers,
			ImmutableSetMultimap.Builder<Datum, Node> metaConsumers) {
		assert node != null;
		assert metaProducers != null;
		assert metaConsumers != null;
		// Asserting a meta value in a condition counts as consuming it, and binding one counts as
		// producing it.
		for(Datum d: node.getMetaConditions().keySet()) {
			metaConsumers.put(d, node);
		}
		for(Datum d: node.getMetaBindings().keySet()) {
			metaProducers.put(d, node);
		}
		for(Node subNode: node.getNodes()) {
			_findMetaUsage(subNode, metaProducers, metaConsumers);
		}
	}

	/**
	 * Retrieves all asserted or bound values for a {@link Datum meta data}.
	 * 
	 * @param datum The requested meta data.
	 * @return All asserted or bound values for the meta data, or an empty set if no
	 * 			value is found.
	 */
	public Set<String> getMetaValues(Datum datum) {
		// A datum that has no values gets an empty set.
		return getAllMetaValues().get(datum);
	}

	private void _findMetaValues(Node node, ImmutableSetMultimap.Builder<Datum, String> metaValues) {
		assert node != null;
		assert metaValues != null;
		// Asserted and bound values share one set per meta datum, so a value that is both asserted
		// and bound appears once.
		for(Map.Entry<Datum, String> metaCond: node.getMetaConditions().entrySet()) {
			metaValues.put(metaCond.getKey(), metaCond.getValue());
		}
		for(Map.Entry<Datum, String> metaBind: node.getMetaBindings().entrySet()) {
			metaValues.put(metaBind.getKey(), metaBind.getValue());
		}
		for(Node subNode: node.getNodes()) {
			_findMetaValues(subNode, metaValues);
		}
	}
	
	/**
	 * Checks whether all nodes in the model are reachable from the model.
	 * That is, it checks that all nodes in a model have at least one path (or
	 * more) coming from model (start nodes + following nodes)
	 * that can lead to the node itself.
	 * 
	 * @return <code>null</code> if all nodes are reachable, or an explanatory
	 * 			message otherwise.
	 */
	public String checkNodeReachability() {
		// The copy is needed because getAllNodes returns an immutable set. The model is in the
		// reachable set but not in the full set, so removing it has no effect.
		Set<Node> nodes = Sets.newHashSet(getAllNodes());
		nodes.removeAll(getReachableNodes());
		if(!nodes.isEmpty()) {
			StringBuilder s = new StringBuilder("NODE REACHABILITY CHECK FAILED.");
			s.append(" Found unreachable nodes: ");
			s.append(nodes);
			s.append(".");
			return s.toString();
		}
		return null;
	}

	/**
	 * Checks that every datum which has at least one consumer node but neither
	 * data producer nor meta producer nodes has a storage which is either
	 * durable or non-business; otherwise the datum would not be computable
	 * by the model flow.
	 * 
	 * @return <code>null</code> if all data respects the criteria, or an
	 * 			explanatory message otherwise.
	 */
	public String checkDataIndependency() {
		Set<Datum> consumedOnly = Sets.newHashSet();
		for(Datum d: getAllData()) {
			Collection<Node> producers = getDataProducers(d);
			Collection<Node> metaProducers = getMetaProducers(d);
			Collection<Node> consumers = getDataConsumers(d);
			// Binding a datum as meta counts as producing it. Only data that are used as inputs or
			// outputs are examined here, not meta-only data.
			if(producers.isEmpty() // no data producers
				&& metaProducers.isEmpty() // no meta producers
				&& !consumers.isEmpty() // has data consumers
				&& !(d.getStorage().isDurable()
						|| d.getStorage().isNonBusiness())) { // is neither durable nor non-business
				consumedOnly.add(d);
			}
		}
		if(!consumedOnly.isEmpty()) {
			StringBuilder s = new StringBuilder("DATA INDEPENDENCY CHECK FAILED.");
			s.append(" Found data that are only consumed and never produced: ");
			s.append(consumedOnly);
			s.append(".");
			return s.toString();
		}
		return null;
	}
	
	/**
	 * Retrieves all {@link Flow flows} which can be traversed between 
	 * entries and exits of the model.
	 * 
	 * @return The (possibly empty) collection of all flows which can be found
	 * 			between entries and exits of the model.
	 * @see #getFlowsFromEntry(Gate)
	 * @see #getFlowsToExit(Gate)
	 * @see #getFlowsBetween(Gate, Gate)
	 */
	public FlowCollection getFlows() {
		return doGetFlowsBetween(model.getEntryGates(), model.getExitGates());
	}
	
	/**
	 * Retrieves all {@link Flow flows} which originate from the specified entry.
	 * 
	 * @param entryGate The {@link Gate gate} from which the flows should start.
	 * @return The (possibly empty) collection of all flows found originating
	 * 			from the {@link Gate entry} node.
	 * @see #getFlows()
	 * @see #getFlowsToExit(Gate)
	 * @see #getFlowsBetween(Gate, Gate)
	 */
	public FlowCollection getFlowsFromEntry(Gate entryGate) {
		Preconditions.checkNotNull(entryGate);
		// Exits are limited to those reachable from the entry, so no pairs are built that could
		// never connect.
		Set<Gate> reachableExits = flowAnalyzer.findReachableExits(entryGate);
		return doGetFlowsBetween(ImmutableList.of(entryGate), reachableExits);
	}
	
	/**
	 * Retrieves all {@link Flow flows} which end up to the specified exit.
	 * 
	 * @param exitGate The {@link Gate exit} in which the flows should end up.
	 * @return The (possibly empty) collection of all flows found directed
	 * 			to the {@link Gate exit} node.
	 * @see #getFlows()
	 * @see #getFlowsFromEntry(Gate)
	 * @see #getFlowsBetween(Gate, Gate)
	 */
	public FlowCollection getFlowsToExit(Gate exitGate) {
		Preconditions.checkNotNull(exitGate);
		Set<Gate> reachableEntries = flowAnalyzer.findReachableEntries(exitGate);
		return doGetFlowsBetween(reachableEntries, ImmutableList.of(exitGate));
	}

	/**
	 * Retrieves all {@link Flow flows} that can be traversed from the specified 
	 * entry to the specified exit.
	 * 
	 * @param entryGate The {@link Gate gate} from which the flows should start.
	 * @param exitGate The {@link Gate gate} in which the flows should end up.
	 * @return The (possibly empty) collection of all flows found originating
	 * 			from the {@link Gate entry} node and ending up in the
	 * 			{@link Gate exit} node.
	 * @see #getFlows()
	 * @see #getFlowsFromEntry(Gate)
	 * @see #getFlowsToExit(Gate)
	 */
	public FlowCollection getFlowsBetween(Gate entryGate, Gate exitGate) {
		Preconditions.checkNotNull(entryGate);
		Preconditions.checkNotNull(exitGate);
		return doGetFlowsBetween(entryGate, exitGate);
	}
 

	/**
	 * Retrieves all {@link Flow flows} that can be traversed from any of the specified 
	 * entries to any of the specified exits.
	 * 
	 * @param entryGates The entry gates of the model from which the flows should start.
	 * @param exitGates The exit gates of the model in which the flows should end up.
	 * @return The (possibly empty) collection of all flows found originating
	 * 			from the {@link Gate entry} nodes and ending up in the
	 * 			{@link Gate exit} nodes.
	 * @see #getFlowsFromEntry(Gate)
	 * @see #getFlowsToExit(Gate)
	 * @see #getFlowsBetween(Gate, Gate)
	 */
	public FlowCollection getFlowsBetween(Collection<Gate> entryGates, Collection<Gate> exitGates) {
		Preconditions.checkNotNull(entryGates);
		Preconditions.checkNotNull(exitGates);
		return doGetFlowsBetween(entryGates, exitGates);
	}

	/**
	 * Retrieves all reachable exit gates starting from a supplied node.
	 * 
	 * @param node The node that is the start for the flows
	 * @return The set of reachable exit gates
	 */
	public Set<Gate> getExitsFromNode(Node node) {
		Preconditions.checkNotNull(node);
		return flowAnalyzer.findReachableExits(node);
	}
	
	/**
	 * Retrieves all entry gates from which a supplied node can be reached.
	 * 
	 * @param node The node that is the final objective of the flows
	 * @return The set of reachable entry gates
	 */
	public Set<Gate> getEntriesToNode(Node node) {
		Preconditions.checkNotNull(node);
		return flowAnalyzer.findReachableEntries(node);
	}

	/**
	 * Checks whether every node following the supplied entry gate (other than
	 * gates) can also be reached from at least one of the entry gates in the
	 * supplied set.
	 * 
	 * @param entryGate The entry gate to perform the check with
	 * @param sourceEntryGates The set of alternative entry gates
	 * @return true if each non-gate node following entryGate is reachable from at least
	 * one of the entry gates in sourceEntryGates 
	 */
	public boolean isAvoidableEntry(Gate entryGate, Set<Gate> sourceEntryGates) {
		Preconditions.checkNotNull(entryGate);
		Preconditions.checkNotNull(sourceEntryGates);
		// A gate that follows the entry directly is not checked. If there are no non-gate
		// followers the result is true, and an empty source set fails as soon as any non-gate
		// follower exists.
		for(Node followingNode : getBorderNodes(entryGate)) {
			if(followingNode instanceof Gate) {
				continue;
			}
			Set<Gate> reachableEntries = flowAnalyzer.findReachableEntries(followingNode);
			if(Sets.intersection(reachableEntries, sourceEntryGates).isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Retrieves all decision nodes of the flow model.
	 *
	 * @return All decision nodes of the flow model.
	 */
	public Set<Node> getForkNodes() {
		return flowAnalyzer.findDecisionNodes();
	}
	

	/**
	 * Retrieves all nodes of the flow model that precede (in case of
	 * an exit gate) or follow (in case of an entry gate) the specified gate.
	 *
	 * @param gate The {@link Gate gate}
	 * @return All nodes in the flow model that precede (in case of
	 *		an exit gate) or follow (in case of an entry gate) the specified gate.
	 */
	public Collection<Node> getBorderNodes(Gate gate) {
		return getBorderNodes(gate, Node.class);
	}
	
	/**
	 * Retrieves all nodes of the flow model that precede (in case of
	 * an exit gate) or follow (in case of an entry gate) the specified gate,
	 * skipping over nodes that are not of the requested type.
	 *
	 * @param gate The {@link Gate gate}
	 * @param nodeType The class of the nodes to return
	 * @return All nodes in the flow model that precede (in case of
	 *		an exit gate) or follow (in case of an entry gate) the specified gate,
	 *		with the specified node type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Node> Collection<T> getBorderNodes(Gate gate, Class<T> nodeType) {
		Preconditions.checkNotNull(gate);
		Preconditions.checkNotNull(nodeType);
		// For plain Node the direct neighbours of the gate are returned as the gate's own live
		// collection. For a narrower type a fresh set is built by walking past non-matching nodes.
		if(Node.class.equals(nodeType)) {
			if(gate.isEntry()) {
				return (Collection<T>) gate.getFollowingNodes().values();
			} else {
				return (Collection<T>) flowAnalyzer.getPrecedingNodes(gate);
			}
		}
		Set<T> result = Sets.newHashSet();
		if(gate.isEntry()) {
			collectFollowingNodes(gate, Sets.<Node> newHashSet(), nodeType, result);
		} else {
			collectPrecedingNodes(gate, Sets.<Node> newHashSet(), nodeType, result);
		}
		return result;
	}
	
	private <T extends Node> void collectFollowingNodes(Node node, Set<Node> visitedNodes, 
			Class<T> nodeType, Set<T> foundNodes) {
		assert node != null;
		assert visitedNodes != null;
		assert nodeType != null;
		assert foundNodes != null;
		// The visited set stops the walk on cycles. The gate itself is marked visited first.
		if(!visitedNodes.add(node)) {
			return;
		}
		for(Node followingNode : node.getFollowingNodes().values()) {
			// A matching node ends the walk along its branch, so matching nodes that lie behind it
			// are not collected.
			if(nodeType.isInstance(followingNode)) {
				foundNodes.add(nodeType.cast(followingNode));
			} else {
				collectFollowingNodes(followingNode, visitedNodes, nodeType, foundNodes);
			}
		}
	}
	
	private <T extends Node> void collectPrecedingNodes(Node node, Set<Node> visitedNodes, 
			Class<T> nodeType, Set<T> foundNodes) {
		assert node != null;
		assert visitedNodes != null;
		assert nodeType != null;
		assert foundNodes != null;
		if(!visitedNodes.add(node)) {
			return;
		}
		// Same walk as collectFollowingNodes, but it goes backwards through the preceding nodes of
		// the flow analyzer.
		for(Node followingNode : flowAnalyzer.getPrecedingNodes(node)) {
			if(nodeType.isInstance(followingNode)) {
				foundNodes.add(nodeType.cast(followingNode));
			} else {
				collectPrecedingNodes(followingNode, visitedNodes, nodeType, foundNodes);
			}
		}
	}

	private FlowCollection doGetFlowsBetween(Gate entryGate, Gate exitGate) {
		assert entryGate != null;
		assert exitGate != null;
		return new FlowCollection(this, entryGate, exitGate);
	}

	private FlowCollection doGetFlowsBetween(
			Collection<Gate> entryGates, Collection<Gate> exitGates) {
		assert entryGates != null;
		assert exitGates != null;
		// An empty side gives an empty collection. A single entry and a single exit use the pair
		// constructor without building a list.
		if(entryGates.isEmpty() || exitGates.isEmpty()) {
			return new FlowCollection(this, ImmutableList.<Pair<Gate, Gate>> of());
		}
		if(entryGates.size() == 1 && exitGates.size() == 1) {
			return new FlowCollection(this, 
					Iterables.getOnlyElement(entryGates), Iterables.getOnlyElement(exitGates));
		}
		// This is the full cross product, so 2 entries and 3 exits give 6 pairs. A gate repeated
		// in either collection repeats its pairs.
		List<Pair<Gate, Gate>> gatePairs = Lists.newArrayListWithCapacity(
				entryGates.size() * exitGates.size());
		for(final Gate entryGate: entryGates) {
			for(final Gate exitGate: exitGates) {
				gatePairs.add(Pair.of(entryGate, exitGate));
			}
		}
		return new FlowCollection(this, gatePairs);
	}
	
	/**
	 * Synchronized so that at most one flow analysis runs at a time on this analyzer. Each valid
	 * gate pair is analysed once and then served from the cache while it stays there.
	 */
	synchronized Collection<Flow> computeFlows(final Gate entryGate, final Gate exitGate) {
		assert entryGate != null;
		assert exitGate != null;
		// Pairs that fail this check get an empty list without running the analyzer, and nothing
		// is stored in the cache for them.
		if(exitGate.isValidFlowExitGate(entryGate)) {
			try {
				return flowsCache.get(Pair.of(entryGate, exitGate), new Callable<Collection<Flow>>() {
					public Collection<Flow> call() {
						return flowAnalyzer.analyze(entryGate, exitGate);
					}
				});
			} catch (ExecutionException e) {
				// Only checked exceptions from the loader arrive here. Unchecked ones from analyze
				// come out of Guava as UncheckedExecutionException instead.
				throw new RuntimeException("Unexpected exception in flow computation", e);
			}
		} else {
			return ImmutableList.of();
		}
	}

	/**
	 * This is read only when a sequence plan builder is created. Builders made earlier keep the
	 * old setting, and data plan builders never receive it.
	 */
	private boolean keepPlanDebugInfo = false; 
	
	/**
	 * If set to true, sequence plans which are generated by this analyzer
	 * will report the nodes which are executed.
	 * 
	 * @param keepPlanDebugInfo the setting for keeping debug info.
	 */
	public void setKeepPlanDebugInfo(boolean keepPlanDebugInfo) {
		this.keepPlanDebugInfo = keepPlanDebugInfo; 
	}
	
	/**
	 * Creates a fresh data-driven planning builder customized for the provided flow.
	 * 
	 * @param flow the flow customizing this plan builder
	 * @return a fresh plan builder for the provided flow.
	 * @see PlanBuilder
	 */
	public PlanBuilder newDataPlanBuilder(Flow flow) {
		return new DataPlanBuilder(flow, this);
	}
	
	/**
	 * Creates a fresh flow-driven planning builder which is customized
	 * for the provided collection of flows.
	 * 
	 * @param flows a collection of flows
	 * @return a plan builder for the provided flows.
	 * @see PlanBuilder
	 */
	public PlanBuilder newSequencePlanBuilder(Collection<Flow> flows) {
		SequencePlanBuilder planBuilder = new SequencePlanBuilder(flows, this);
		planBuilder.setReportExecutedNodes(keepPlanDebugInfo);
		return planBuilder; 
	}
}
