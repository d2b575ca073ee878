package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Node.Vector;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Navigable view of a model graph, either the whole graph or only the portion of it described
 * by a {@link Partition}.
 */
final class ModelSubgraph<E extends Node> {
	
	/**
	 * Interface that lists all the possible {@link Vector}s in a graph.
	 */
	static interface Partition {

		/**
		 * Adds the vector and the node or nodes it touches, so getNodes() always covers every
		 * vector's ends.
		 */
		void addVector(Vector vector);
		
		/**
		 * Adds only the outgoing vectors of the given node whose target is already in the
		 * partition. If none qualify, the node itself is not added.
		 */
		void addConnectingVectors(Node node);
		
		boolean isEmpty();
		
		/**
		 * @return an <em>immutable view</em> of all the vectors that are in the partition.
		 */
		Set<Vector> getVectors();
		
		/**
		 * Returns an <em>immutable view</em> of the nodes that are in the partition.
		 */
		Set<Node> getNodes();
	}

	/**
	 * Mutable {@link Partition} implementation.
	 */
	static final class DefaultPartition implements Partition {
		private final Set<Vector> vectors = Sets.newHashSet();
		private final Set<Node> nodes = Sets.newHashSet();
		
		/**
		 * Adds a vector to the partition. It also adds the vector's nodes to internal set of nodes.
		 */
		@Override
		public void addVector(Vector vector) {
			vectors.add(checkNotNull(vector));
			nodes.add(vector.getNode());
			Optional<Label> label = vector.getLabel();
			if (label.isPresent()) {
				// Only a labelled vector has a target node. A vector without a label contributes
				// just its own node.
				nodes.add(vector.getNode().getFollowingNode(label.get()));
			}
		}
		
		@Override
		public void addConnectingVectors(Node n) {
			checkNotNull(n);
			for (Map.Entry<Label, Node> entry : n.getFollowingNodes().entrySet()) {
				// The target must already be present. The source node n enters the partition
				// through addVector, not before.
				if (nodes.contains(entry.getValue())) {
					addVector(n.getVector(entry.getKey()));
				}
			}
		}

		@Override
		public boolean isEmpty() {
			return vectors.isEmpty();
		}

		@Override
		public Set<Vector> getVectors() {
			return Collections.unmodifiableSet(vectors);
		}

		@Override
		public Set<Node> getNodes() {
			return Collections.unmodifiableSet(nodes);
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this)
					.add("vectors", vectors)
					.toString();
		}
	}
	
	/**
	 * Snapshot of a partition. Both mutators throw UnsupportedOperationException.
	 */
	static final class ImmutablePartition implements Partition {
		private final Set<Vector> vectors;
		private final Set<Node> nodes;

		ImmutablePartition(Set<Vector> vectors, Set<Node> nodes) {
			// Copies are taken, so later changes to a DefaultPartition that was passed in do not
			// show here.
			this.vectors = ImmutableSet.copyOf(vectors);
			this.nodes = ImmutableSet.copyOf(nodes);
		}

		public static ImmutablePartition copyOf(Partition partition) {
			checkNotNull(partition);
			// Already immutable, so the same instance is returned instead of copying it again.
			if (partition instanceof ImmutablePartition) {
				return (ImmutablePartition) partition;
			}
			return new ImmutablePartition(partition.getVectors(), partition.getNodes());
		}

		@Override
		public void addVector(Vector vector) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addConnectingVectors(Node node) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isEmpty() {
			return vectors.isEmpty();
		}

		@Override
		public Set<Vector> getVectors() {
			return vectors;
		}

		@Override
		public Set<Node> getNodes() {
			return nodes;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this)
					.add("vectors", vectors)
					.toString();
		}
	}
	
	private final Model model;
	private final Partition partition;
	private final Set<E> entries;
	private final Set<E> exits;
	
	/**
	 * Special predicate: either there is no partition (that is, the whole graph is used), or a
	 * node is accepted iff it is contained in the partition's nodes.
	 */
	private final class NodeInGraphPredicate implements Predicate<Node> {
		@Override
		public boolean apply(Node n) {
			checkNotNull(n);
			// A null partition means the whole model, so every node is accepted.
			if (partition != null && !partition.getNodes().contains(n)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Special predicate: either there is no partition (that is, the whole graph is used), or a
	 * vector is accepted iff it is contained in the partition's vectors.
	 * 
	 */
	private final class VectorInGraphPredicate implements Predicate<Vector> {
		@Override
		public boolean apply(Vector v) {
			checkNotNull(v);
			if (partition != null && !partition.getVectors().contains(v)) {
				return false;
			}
			return true;
		}
	}
	
	private final Predicate<Node> nodeInGraph = new NodeInGraphPredicate();
	private final Predicate<Vector> vectorInGraph = new VectorInGraphPredicate();
	
	private final Supplier<Collection<Vector>> entryVectors;
	private final class EntryVectorsSupplier implements Supplier<Collection<Vector>> {
		@Override
		public Collection<Vector> get() {
			ImmutableSet.Builder<Vector> builder = ImmutableSet.builder();
			for (Node entry : entries) {				
				builder.addAll(doGetOutgoingVectors(entry, false));
			}
			return builder.build();
		}
	}

	private final Supplier<Collection<Vector>> exitVectors;
	private final class ExitVectorsSupplier implements Supplier<Collection<Vector>> {
		@Override
		public Collection<Vector> get() {
			ImmutableSet.Builder<Vector> builder = ImmutableSet.builder();
			for (Node exit : exits) {
				builder.add(exit.getStationaryVector());	
			}
			return builder.build();
		}
	}

	private final Supplier<SetMultimap<Node, Node>> precedingNodes;
	private final class PrecedingNodesSupplier implements Supplier<SetMultimap<Node, Node>> {
		@Override
		public SetMultimap<Node, Node> get() {
			ImmutableSetMultimap.Builder<Node, Node> builder = ImmutableSetMultimap.builder();
			Set<Node> visitedNodes = Sets.newHashSet();
			for (Node n : getEntries()) {
				visit(n, visitedNodes, builder);
			}
			return builder.build();
		}
		
		private void visit(Node n, Set<Node> visitedNodes, ImmutableSetMultimap.Builder<Node, Node> precedingNodes) {
			// Depth-first walk from the entries. The visited set stops cycles. Recursion depth
			// grows with the longest acyclic path.
			assert n != null && visitedNodes != null && precedingNodes != null;
			if (!visitedNodes.add(n)) {
				return;
			}
			for (Node fn : getFollowingNodes(n).values()) {
				// The edge is recorded before the visited check, so an edge into an already
				// visited node is still kept as a predecessor.
				precedingNodes.put(fn, n);
				visit(fn, visitedNodes, precedingNodes);
			}
		}
	}
	
	ModelSubgraph(Model model, Optional<Partition> partition, Set<? extends E> entries, Set<? extends E> exits) {
		// Checked against the caller's partition before the copy is taken. Entries and exits must
		// be partition nodes.
		checkArgument(!partition.isPresent() || partition.get().getNodes().containsAll(entries),
				"Entries must be in the partition");
		checkArgument(!partition.isPresent() || partition.get().getNodes().containsAll(exits),
				"Exits must be in the partition");
		this.model = checkNotNull(model);
		// The partition is copied, so later mutation of a DefaultPartition does not change this
		// view.
		this.partition = partition.isPresent() ? ImmutablePartition.copyOf(partition.get()) : null;
		this.entries = ImmutableSet.copyOf(entries);
		this.exits = ImmutableSet.copyOf(exits);
		// Each supplier runs once on first use and its result is reused afterwards.
		this.entryVectors = Suppliers.<Collection<Vector>>memoize(new EntryVectorsSupplier());
		this.exitVectors = Suppliers.<Collection<Vector>>memoize(new ExitVectorsSupplier());
		this.precedingNodes = Suppliers.<SetMultimap<Node, Node>>memoize(new PrecedingNodesSupplier());
	}
	
	/**
	 * Gets the graph's model.
	 */
	Model getModel() {
		return model;
	}
	
	/**
	 * Returns a view of all the nodes in the graph.
	 */
	Collection<Node> getNodes() {
		return partition != null ? partition.getNodes() : model.getNodes();
	}
	
	/**
	 * Gets the graph's entries.
	 */
	Collection<E> getEntries() {
		return entries;
	}
	
	/**
	 * Gets the outgoing vectors of the graph's entries.
	 */
	Collection<Vector> getEntryVectors() {
		return entryVectors.get();
	}
	
	/**
	 * Gets the graph's exits.
	 */
	Collection<E> getExits() {
		return exits;
	}
	
	/**
	 * Gets the vectors coming from the graph's exits.
	 */
	Collection<Vector> getExitVectors() {
		return exitVectors.get();
	}
	
	/**
	 * Filled lazily with one filtered map per node and never cleared.
	 */
	private Map<Node, Map<Label, Node>> followingNodesCache = Maps.newHashMap();
	
	/**
	 * Gets a map containing, for all the labels of node n, the corresponding following nodes.
	 */
	Map<Label, Node> getFollowingNodes(Node n) {
		checkArgument(nodeInGraph.apply(n), "Node not in the graph");
		Map<Label, Node> result = followingNodesCache.get(n);
		if (result == null) {
			// Maps.filterKeys returns a live view that re-runs the predicate on each access. The
			// copy fixes the result once.
			result = Maps.newHashMap(Maps.filterKeys(n.getFollowingNodes(), new LabelInGraphPredicate(n)));
			followingNodesCache.put(n, result);
		}
		return result;
	}
	
	/**
	 * Gets the only {@link Node} (if it exists) following the given node.
	 * @return The following node, or <code>null</code> if there is none or more than one.
	 */
	Node getOnlyFollowingNode(Node n) {
		// Returns null when there are no following nodes or when there is more than one.
		return getOnlyElement(getFollowingNodes(n).values());
	}

	/**
	 * A <em>sub-partition-aware</em> version of {@link Node#getFollowingNode(Label)}.
	 * @return The following node, or null if the given label is not in the node's outer labels or
	 * if this graph does not contain both the given node and the following one.
	 */
	Node getFollowingNode(Node n, Label l) {
		checkArgument(nodeInGraph.apply(n), "Node not in the graph");
		checkNotNull(l);
		if (new LabelInGraphPredicate(n).apply(l)) {
			Node followingNode = n.getFollowingNode(l);
			if (followingNode != null && nodeInGraph.apply(n)) {
				return followingNode;
			}
		}
		return null;
	}
	
	/**
	 * A <em>sub-partition-aware</em> version of {@link Node#getFollowingNodeLabels(Node)}.
	 * @return Empty set if the two nodes are not directly linked or if the sub-partition does
	 * not contain both the given nodes.
	 */
	Set<Label> getFollowingNodeLabels(Node n, Node followingNode) {
		checkArgument(nodeInGraph.apply(n), "Node not in the graph");
		checkNotNull(followingNode);
		// Returns no labels when the following node lies outside the graph.
		if (nodeInGraph.apply(followingNode)) {
			return Sets.filter(n.getFollowingNodeLabels(followingNode), new LabelInGraphPredicate(n));
		}
		return ImmutableSet.of();
		
	}
	
	private Map<Vector, Set<Vector>> followingVectorsCache = Maps.newHashMap();
	
	/**
	 * Gets the vectors following vector v, that is the outgoing vectors of the node it points to.
	 */
	Set<Vector> getFollowingVectors(Vector v) {
		checkArgument(vectorInGraph.apply(v), "Vector not in the graph");
		Set<Vector> result = followingVectorsCache.get(v);
		if (result == null) {
			// A vector without a label has no target node, so it has no following vectors.
			if (v.getLabel().isPresent()) {
				Node nextNode = v.getNode().getFollowingNode(v.getLabel().get());
				result = ImmutableSet.copyOf(doGetOutgoingVectors(nextNode, true));
			} else {
				result = ImmutableSet.of();
			}
			followingVectorsCache.put(v, result);
		}
		return result;
	}

	/**
	 * forceExit only matters for a node that is both an entry and an exit. With false it yields
	 * only the labelled outgoing vectors. With true it yields only the stationary vector. An
	 * exit-only node always yields both. Any other node yields only the labelled vectors.
	 */
	private Iterable<Vector> doGetOutgoingVectors(Node node, boolean forceExit) {
		assert nodeInGraph.apply(node) : "Node not in the graph";
		boolean isExit = exits.contains(node);
		boolean isEntryAndExit = isExit && entries.contains(node);
		List<Iterable<Vector>> resultParts = Lists.newArrayListWithCapacity(2);
		if (!(isEntryAndExit && forceExit)) {
			resultParts.add(Iterables.transform(
					Sets.filter(node.getFollowingNodes().keySet(), new LabelInGraphPredicate(node)),
					new Function<Label, Vector>() {
						@Override
						public Vector apply(Label input) {
							return node.getVector(input);
						}
					}));
		}
		if (isExit && (!isEntryAndExit || forceExit)) {
			resultParts.add(ImmutableList.of(node.getStationaryVector()));
		}
		// Lazy concatenated view. Callers copy it into immutable sets.
		return Iterables.concat(resultParts);
	}
	
	/**
	 * Gets the only {@link Vector} following the given vector.
	 */
	Vector getOnlyFollowingVector(Vector v) {
		return getOnlyElement(getFollowingVectors(v));
	}

	/**
	 * Gets the nodes preceding node n, as found visiting the graph from its entries.
	 */
	Collection<Node> getPrecedingNodes(Node n) {
		checkArgument(nodeInGraph.apply(n), "Node not in the graph");
		// Nodes not reachable from the entries get an empty collection, not null.
		return precedingNodes.get().get(n);
	}
	
	/**
	 * Gets the only preceding {@link Node} (if it exists) preceding the current node.
	 * @return The preceding node, or <code>null</code>.
	 */
	Node getOnlyPrecedingNode(Node n) {
		return getOnlyElement(getPrecedingNodes(n));
	}
	
	/**
	 * Gets the only vector leading to the node of the given vector.
	 * @return The preceding vector, or <code>null</code> if there is none or more than one.
	 */
	Vector getOnlyPrecedingVector(Vector v) {
		checkArgument(vectorInGraph.apply(v), "Vector not in the graph");
		Node n = v.getNode();
		// Returns null unless exactly one preceding node is linked to n by exactly one label.
		Node precedingNode = getOnlyElement(getPrecedingNodes(n));
		if (precedingNode != null) {
			Label precedingLabel = getOnlyElement(precedingNode.getFollowingNodeLabels(n));
			if (precedingLabel != null) {
				return precedingNode.getVector(precedingLabel);
			}
		}
		return null;
	}
	
	/**
	 * Attempts to find the <em>only</em> element of the given iterable, if it exists.
	 * @return The only element of the iterable, if there is one and only one element, or <code>null</code> otherwise.
	 */
	private <T> T getOnlyElement(Iterable<T> iterable) {
		assert iterable != null;
		// Returns on the first pass. The second hasNext() decides: [a] gives a, while [a, b] and
		// [] give null.
		for (Iterator<T> iter = iterable.iterator(); iter.hasNext(); ) {
			T only = iter.next();
			return !iter.hasNext() ? only : null; 
		}
		return null;
	}
	
	/**
	 * Special predicate: a label is accepted iff its corresponding outgoing vector is in the graph.
	 *
	 */
	private final class LabelInGraphPredicate implements Predicate<Label> {
		private final Node node; 
		
		LabelInGraphPredicate(Node node) {
			assert node != null;
			this.node = node;
		}
		
		@Override
		public boolean apply(Label l) {
			// Without a partition every label is accepted.
			if (partition != null) {
				Vector v = node.getVector(l);
				if (!partition.getVectors().contains(v)) {
					return false;
				}
			}
			return true;
		}
	}
	
	@Override
	public String toString() {
		if (partition == null) {
			return new StringBuilder().append("Graph of ")
									  .append(this.model)
									  .toString();
		} else {
			return new StringBuilder().append("Subgraph of ")
					                  .append(this.model)
									  .append(" ")
									  .append(partition.getVectors())
									  .toString();
		}
	}
}
