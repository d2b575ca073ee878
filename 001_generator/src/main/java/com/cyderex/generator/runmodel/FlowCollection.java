package com.cyderex.generator.runmodel;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Represents a collection of {@link Flow}s. It offers lazy load of these
 * objects, although this class is not {@link Iterable}.
 */
public final class FlowCollection {

    /**
     * The analyzer responsible for analyzing this collection.
     */
    private final Analyzer analyzer;

    /**
     * Pairs of entry and exit gates on which the flows are based.
     */
    private final Set<Pair<Gate, Gate>> gatePairs;

    /**
     * Constructs a collection based on a single pair of gates.
     *
     * @param analyzer
     *            Used to analyze the flow collection.
     * @param entryGate
     *            entry gate of the flow
     * @param exitGate
     *            exit gate of the flow
     */
    FlowCollection(Analyzer analyzer, Gate entryGate, Gate exitGate) {
        this(analyzer, ImmutableList.of(Pair.of(entryGate, exitGate)));
    }

    /**
     * Constructs a collection based upon pairs of gates, represented by
     * {@link Pair}s objects.
     *
     * @param analyzer
     *            Used to analyze the flow collection.
     * @param gatePairs
     *            pairs of entry and exit gates.
     */
    FlowCollection(Analyzer analyzer, Collection<Pair<Gate, Gate>> gatePairs) {
        Preconditions.checkNotNull(analyzer);
        Preconditions.checkNotNull(gatePairs);
        this.analyzer = analyzer;
        this.gatePairs = normalizeGates(analyzer, gatePairs);
    }

    /**
     * Normalizes the given pairs of gates by ensuring that each correspond to a
     * valid flow. If a pair does not correspond to a valid flow, it will be
     * discarded from the collection.
     *
     * @param gatePairs
     *            pairs of entry and exit gates.
     * @return gate pairs that can constitute valid flows.
     */
    private static Set<Pair<Gate, Gate>> normalizeGates(Analyzer analyzer,
        Collection<Pair<Gate, Gate>> gatePairs) {
        Model model = analyzer.getModel();
        ImmutableSet.Builder<Pair<Gate, Gate>> normalizedPairs =
            ImmutableSet.builder();
        for (Pair<Gate, Gate> pair : gatePairs) {
            Gate entry = pair.first, exit = pair.second;
            Preconditions.checkArgument(entry.isEntry(),
                "The first of each pair must be an entry gate");
            Preconditions.checkArgument(exit.isExit(),
                "The second of each pair must be an exit gate");
            Preconditions.checkArgument(entry.getModel() == model,
                "Gates must all belong to the same model");
            Preconditions.checkArgument(exit.getModel() == model,
                "Gates must all belong to the same model");
            if (!exit.isValidFlowExitGate(entry)
                || !analyzer.getExitsFromNode(entry).contains(exit)) {
                continue;
            }
            normalizedPairs.add(pair);
        }
        return normalizedPairs.build();
    }

    /**
     * Gets the model to which this collection belongs.
     */
    public Model getModel() {
        return analyzer.getModel();
    }

    /**
     * Gets nodes that border some entry gate of this flow collection and that
     * lie inside the corresponding flows.
     */
    public Set<Node> getEntryBorderedNodes() {
        return this.doGetGateBorderedNodes(false, Node.class);
    }

    /**
     * Gets nodes of the given type that border some entry gate of this flow
     * collection and that lie inside the corresponding flows.
     */
    public <T extends Node> Set<T> getEntryBorderedNodes(Class<T> nodeType) {
        return this.doGetGateBorderedNodes(false, nodeType);
    }

    /**
     * Gets nodes that border some exit gate of this flow collection and that
     * lie inside the corresponding flows.
     */
    public Set<Node> getExitBorderedNodes() {
        return this.doGetGateBorderedNodes(true, Node.class);
    }

    /**
     * Gets nodes of the given type that border some exit gate of this flow
     * collection and that lie inside the corresponding flows.
     */
    public <T extends Node> Set<T> getExitBorderedNodes(Class<T> nodeType) {
        return this.doGetGateBorderedNodes(true, nodeType);
    }

    private <T extends Node> Set<T> doGetGateBorderedNodes(boolean exit,
        Class<T> nodeType) {
        Preconditions.checkNotNull(nodeType);
        ImmutableSet.Builder<T> result = ImmutableSet.builder();
        for (Pair<Gate, Gate> gatePair : this.gatePairs) {
            Gate gate = exit ? gatePair.second : gatePair.first;
            Gate farGate = exit ? gatePair.first : gatePair.second;
            for (T borderedNode : this.analyzer.getBorderNodes(gate, nodeType)) {
                if (isInternalNode(borderedNode, gate, farGate)) {
                    result.add(borderedNode);
                }
            }
        }
        return result.build();
    }

    /**
     * Determines whether a node is <em>internal</em> to a flow. A node is
     * internal if the opposite gate of the flow can be reached from it (when
     * the gate is an entry) or reaches it (when the gate is an exit).
     *
     * @param node
     *            node.
     * @param gate
     *            gate bordering the provided node.
     * @param farGate
     *            the opposite gate of the flow.
     * @return node is <em>internal</em> to a flow
     */
    private boolean isInternalNode(Node node, Gate gate, Gate farGate) {
        assert gate != null;
        assert farGate != null;
        assert gate.isEntry() != farGate.isEntry() : "Gates must be of opposite type";
        if (gate.isEntry()) {
            return this.analyzer.getExitsFromNode(node).contains(farGate);
        } else {
            return this.analyzer.getEntriesToNode(node).contains(farGate);
        }
    }

    /**
     * Determines whether this collection is empty (contains no elements).
     */
    public boolean isEmpty() {
        return this.gatePairs.isEmpty();
    }

    /**
     * Partitions this collection by the entry gate of the {@link Flow}s.
     *
     * @return a {@link Map} having entry gate as key and a {@link FlowCollection}
     *         which includes partitioned {@link Flow}s.
     */
    public Map<Gate, FlowCollection> byEntry() {
        return this.byGate(TO_PAIR_ENTRY);
    }

    /**
     * Partitions this collection by the exit gate of the {@link Flow}s.
     *
     * @return a {@link Map} having exit gate as key and a
     *         {@link FlowCollection} which includes partitioned {@link Flow}s.
     */
    public Map<Gate, FlowCollection> byExit() {
        return this.byGate(TO_PAIR_EXIT);
    }

    /**
     * Indexes pairs of gates by a given gate function. This effectively
     * partitions the basic {@link Flow}s which correspond to given pairs of
     * gates.
     *
     * @param gateIndexingFunction
     *            Function indexing pairs of gate by a given gate.
     * @return a {@link Map} having gate as key and a {@link FlowCollection}
     *         which includes partitioned {@link Flow}s.
     */
    private Map<Gate, FlowCollection> byGate(
            final Function<Pair<Gate, Gate>, Gate> gateIndexingFunction) {
        assert gateIndexingFunction != null;
        Function<Collection<Pair<Gate, Gate>>, FlowCollection> gatePairsToFlowCollectionTransform =
            new Function<Collection<Pair<Gate, Gate>>, FlowCollection>() {
                @Override
                public FlowCollection apply(
                    Collection<Pair<Gate, Gate>> gatePairs) {
                    return new FlowCollection(FlowCollection.this.analyzer,
                        gatePairs);
                }
            };
        return Maps.transformValues(Multimaps.index(
            this.gatePairs, gateIndexingFunction).asMap(),
            gatePairsToFlowCollectionTransform);
    }

    /** Returns the entry gate of a pair. */
    private static final Function<Pair<Gate, Gate>, Gate> TO_PAIR_ENTRY =
        new Function<Pair<Gate, Gate>, Gate>() {
            @Override
            public Gate apply(final Pair<Gate, Gate> gates) {
                return gates.first;
            }
        };

    /** Returns the exit gate of a pair. */
    private static final Function<Pair<Gate, Gate>, Gate> TO_PAIR_EXIT =
        new Function<Pair<Gate, Gate>, Gate>() {
            @Override
            public Gate apply(final Pair<Gate, Gate> gates) {
                return gates.second;
            }
        };

    /**
     * Lazily loaded flows
     */
    public Iterable<Flow> get() {
        return this.computeFlows();
    }

    /**
     * Returns a sample Flow of this FlowCollection
     * 
     * @return A flow of this {@link FlowCollection}
     */
    public Flow getSample() {
        return this.computeFlows().iterator().next();
    }

    /**
     * Returns a collection of the {@link Flow}s represented by this object,
     * loading all of them. This operation can be expensive for huge
     * collections.
     */
    public Collection<Flow> asCollection() {
        Iterable<Flow> flows = this.computeFlows();
        if (!(flows instanceof Collection<?>)) {
            flows = ImmutableList.copyOf(flows);
        }
        return (Collection<Flow>) flows;
    }

    /**
     * Computes and returns flows.
     */
    private Iterable<Flow> computeFlows() {
        if (this.gatePairs.isEmpty()) {
            return ImmutableList.of();
        }
        Iterable<Flow> flows;
        if (this.gatePairs.size() == 1) {
            Pair<Gate, Gate> gates = this.gatePairs.iterator().next();
            flows = this.analyzer.computeFlows(gates.first, gates.second);
        } else {
            flows =
                    Iterables.concat(Iterables.transform(this.gatePairs,
                        new Function<Pair<Gate, Gate>, Iterable<Flow>>() {
                            @Override
                            public Iterable<Flow> apply(Pair<Gate, Gate> gates) {
                                return analyzer.computeFlows(gates.first,
                                    gates.second);
                            }
                        }));
        }
        return flows;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FlowCollection)) {
            return false;
        }

        FlowCollection that = (FlowCollection) obj;
        if (   this.analyzer == that.analyzer
            && Objects.equal(this.gatePairs, that.gatePairs)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.gatePairs.hashCode();
    }

    @Override
    public String toString() {
        if (this.gatePairs.isEmpty()) {
            return "No flows";
        }

        StringBuilder s = new StringBuilder("Flows between: ");
        boolean first = true;
        for (Pair<Gate, Gate> gates : this.gatePairs) {
            if (first) {
                first = false;
            } else {
                s.append(", ");
            }
            s.append("(").append(gates.first).append(",").append(gates.second).append(")");
        }

        return s.toString();
    }
}
