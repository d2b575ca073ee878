package com.cyderex.generator.runmodel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

/**
 * Builds one Plan for a single flow by propagating run levels and renewed or fresh data across all
 * nodes until no queue holds work. The queues and maps below exist only between initBuild and
 * finishBuild, and every build shares them, so one instance runs one build at a time.
 */
class DataPlanBuilder extends AbstractPlanBuilder {

    /**
     * Nodes whose outputs must be propagated. A node may appear more than once. It is a linked
     * list so that applyMetaConditions can remove a node by value.
     */
    private Queue<Node> renewQueue = null;

    /**
     * Nodes whose inputs must be checked against their producers.
     */
    private Queue<Node> cutQueue = null;

    /**
     * Producer node, then the requested datum, then the consumer nodes asking for it. Filled by
     * cutNodes and cleared by each satisfyRequests.
     */
    private Map<Node, Map<Datum, Set<Node>>> crossRequests = null;

    /**
     * Data that must come from outside the flow. Insertion order is kept and handed to the Plan as
     * is.
     */
    private Set<Datum> neededInputs = null;

    public DataPlanBuilder(Flow flow, Analyzer analyzer) {
        super(ImmutableList.of(flow), analyzer);
    }

    /**
     * Returns the only {@link Flow} that was provided at construction time.
     */
    public Flow getFlow() {
        // The constructor passes a one-element list, so this always returns that flow.
        return getFlows().iterator().next();
    }

    @Override
    protected PlanBuildState initBuild() {
        // Collections are created anew for each build so no queued node or request carries over
        // from an earlier build.
        PlanBuildState state = super.initBuild();
        renewQueue = Lists.newLinkedList();
        cutQueue = Lists.newLinkedList();
        crossRequests = Maps.newHashMap();
        neededInputs = Sets.newLinkedHashSet();
        return state;
    }

    @Override
    protected void finishBuild() {
        // Nulling the fields makes any use outside a build fail with a NullPointerException
        // instead of reading stale state.
        renewQueue = null;
        cutQueue = null;
        crossRequests = null;
        neededInputs = null;
        super.finishBuild();
    }

    @Override
    protected Collection<Plan> doBuild(Map<Datum, String> assumedMetaValues,
            PlanBuildState state) {
        // Meta bindings are applied before meta conditions are evaluated, so conditions see the
        // values set by initially renewed nodes.
        traceStep("Following data propagation order");

        // Special initialization for start gate
        state.setEntryGate(getFlow().getEntryGate());

        // Initialize all nodes
        for (Node node : getAnalyzer().getAllNodes()) {
            // Initially renewed nodes go into both queues: their outputs must be propagated and
            // their inputs checked.
            if (state.isLevelAtLeast(node, RunLevel.RENEWED)) {
                renewQueue.add(node);
                cutQueue.add(node);
                traceStep("Node %s is initially renewed", node);
            }
            if (state.isFresh(node)) {
                traceStep("Node %s is initially fresh", node);
            }
        }

        // Renew meta values
        renewMeta(state);

        // Apply meta conditions
        applyMetaConditions(state);

        // Process the graph until reaching a fixed point
        while (!renewQueue.isEmpty() || !cutQueue.isEmpty()) {
            // Each round runs renew, then cut, then request satisfaction. satisfyRequests may
            // refill renewQueue, which starts another round. The loop ends once a round leaves
            // both queues empty.
            renewNodes(state);
            cutNodes(state);
            satisfyRequests(state);
        }

        // Build output Plan objects
        ImmutableSet.Builder<Node> builder = ImmutableSet.builder();
        // cutNodes raises every non-skipped node it polls to EXECUTED, so this holds every renewed
        // node that was not skipped.
        for (Node node : getAnalyzer().getAllNodes()) {
            if (state.isLevelAtLeast(node, RunLevel.EXECUTED)) {
                builder.add(node);
            }
        }
        Set<Node> executedNodes = builder.build();
        traceStep("Executed nodes are: %s", executedNodes);

        // Note: use ImmutableMap to preserve given order!
        ImmutableMap.Builder<Datum, String> renewedMetaValues = ImmutableMap
                .builder();
        ImmutableMap.Builder<Datum, String> fixedMetaValues = ImmutableMap
                .builder();
        // Each meta value lands in at most one map. Renewed values go to the renewed map, and
        // values that were neither renewed nor assumed go to the fixed map. Assumed values that
        // were not renewed are left out of both. For example, values {a=1, b=2, c=3}, renewed {a}
        // and assumed {b} give renewed {a=1} and fixed {c=3}.
        for (Entry<Datum, String> entry : state.getMetaValues().entrySet()) {
            if (state.getRenewedMeta().contains(entry.getKey())) {
                renewedMetaValues.put(entry.getKey(), entry.getValue());
            } else if (!assumedMetaValues.containsKey(entry.getKey())) {
                fixedMetaValues.put(entry.getKey(), entry.getValue());
            }
        }

        Plan plan = new Plan(getFlow().getEntryGate(), getFlow().getExitGate(),
                createAssumedMetaValueSetsView(assumedMetaValues),
                fixedMetaValues.build(), renewedMetaValues.build(),
                state.getRenewedData(), state.getFreshData(),
                neededInputs, executedNodes, ImmutableList.of());
        return ImmutableList.of(plan);
    }

    /**
     * Applies the meta bindings of the queued nodes and renews meta-data as
     * necessary. All nodes consuming renewed meta-data will also be renewed.
     *
     * @param state
     */
    private void renewMeta(PlanBuildState state) {
        traceStep("Meta renewal. Nodes: %s", renewQueue);
        // The queue is only read here, not polled, so the same nodes are still there for
        // renewNodes. Consumers are appended after this loop ends.
        for (Node node : renewQueue) {
            Map<Datum, String> nodeMetaBinds = node.getMetaBindings();
            for (Entry<Datum, String> metaBind : nodeMetaBinds
                    .entrySet()) {
                traceStep("Node %s meta-binding %s", node, metaBind);
                // setMetaValue returns the previous value. Null means the metum had no initial
                // value, which is an error. The new value has already been stored when the
                // exception is thrown.
                String prevValue = state.setMetaValue(metaBind.getKey(),
                        metaBind.getValue());
                if (prevValue == null) {
                    throw new UnboundMetaException(metaBind.getKey()
                            + " not bound to an initial value");
                }
                // Only a changed value counts as renewed. Binding the same value again leaves its
                // consumers untouched.
                if (!prevValue.equals(metaBind.getValue())) {
                    // Meta has been renewed
                    state.renewMetum(metaBind.getKey());
                }
            }
        }
        traceStep("Meta values are %s", state.getMetaValues());
        traceStep("Renewed meta: %s", state.getRenewedMeta());

        // Now propagate the changes
        for (Node consumerNode : getDataConsumers(state.getRenewedMeta(),
                state)) {
            // Nodes already at RENEWED are not queued again here.
            if (!state.isLevelAtLeast(consumerNode, RunLevel.RENEWED)) {
                renewQueue.add(consumerNode);
                cutQueue.add(consumerNode);
                traceStep("Will renew and cut meta consumer node %s",
                        consumerNode);
            }
        }
    }

    /**
     * Runs once, before the propagation loop, so each condition is checked against the meta values
     * left by renewMeta and is never re-evaluated. A node passes only if every condition matches;
     * otherwise it becomes SKIPPED.
     */
    private void applyMetaConditions(PlanBuildState state) {
        traceStep("Meta-condition application.");
        for (Node node : getAnalyzer().getAllNodes()) {
            Map<Datum, String> metaConds = node.getMetaConditions();
            if (metaConds.isEmpty()) {
                continue;
            }

            // Evaluate node conditions
            boolean pass = true;
            // A node that is already skipped stays skipped, and its conditions are not evaluated.
            if (!RunLevel.SKIPPED.equals(state.getLevel(node))) {
                for (Entry<Datum, String> metaCond : metaConds.entrySet()) {
                    String actualValue = state.getMetaValues().get(
                            metaCond.getKey());
                    // With assertions disabled, a missing value fails the condition, since
                    // equals(null) is false.
                    assert actualValue != null :
                        "Must be always available";
                    if (!metaCond.getValue().equals(actualValue)) {
                        pass = false;
                        break;
                    }
                }
                traceStep("Evaluated conditions of node %s - %s - %s",
                        node, metaConds, pass ? "Passed" : "Not passed");
            } else {
                pass = false;
                traceStep("Condition of node %s not evaluated, since node is already skipped",
                        node);
            }

            if (pass) {
                // Mark node as executed.
                boolean wasRenewed = state.isLevelAtLeast(node, RunLevel.RENEWED);
                // A passing node is raised to EXECUTED. It is queued only if it was not renewed,
                // because renewed nodes were already queued at startup or by renewMeta.
                if (!state.isLevelAtLeast(node, RunLevel.EXECUTED)) {
                    state.setLevel(node, RunLevel.EXECUTED);

                    // Enqueue node if not already processed
                    if (!wasRenewed) {
                        renewQueue.add(node);
                        cutQueue.add(node);
                    }
                    traceStep("Node %s is now executed and will be processed",
                            node);
                }
            } else {
                // Skip node
                if (state.isLevelAtLeast(node, RunLevel.IDLE)) {
                    state.setLevel(node, RunLevel.SKIPPED);

                    // Remove from ready sets if necessary.
                    renewQueue.remove(node);
                    cutQueue.remove(node);
                    traceStep("Node %s is now skipped and will not be processed",
                            node);
                }

            }
        }
    }

    /**
     * Process all renewed nodes:
     * <ul>
     * <li>Add renewed data to the set of renewed data,
     * (refreshed data only if the node is fresh)</li>
     * <li>Add consumer nodes of the renewed data in the renew queue</li>
     * <li>If the node is fresh, make the consumers of its refreshed outputs
     * fresh, unless their freshness is enforced</li>
     * </ul>
     *
     * @param state
     */
    private void renewNodes(PlanBuildState state) {
        traceStep("Renew phase. Queued nodes: %s", renewQueue);
        // Add newly renewed data to the sets of renewed and fresh data
        while (!renewQueue.isEmpty()) {
            // The same node may be polled several times. Each time its outputs are processed
            // again.
            Node node = renewQueue.poll();
            // Do not execute skipped nodes anymore.
            // Skipped nodes mark this check with a SKIPPED level
            if (RunLevel.SKIPPED.equals(state.getLevel(node))) {
                continue;
            }
            // Set the node as renewed
            if (!state.isLevelAtLeast(node, RunLevel.RENEWED)) {
                // A newly renewed node is queued for cutting so that its inputs get checked.
                state.setLevel(node, RunLevel.RENEWED);
                cutQueue.add(node);
                traceStep("Node %s is now renewed", node);
            }

            Set<Datum> renewedOutputs = getRenewedOutputs(node, state);
            Set<Datum> refreshedOutputs = filterRefreshingData(renewedOutputs,
                    state);

            // Determine if we make new data renewed/refreshed
            boolean foundNewRenewedData = state.renewData(renewedOutputs);
            boolean foundNewFreshData = false;
            // Only a fresh node refreshes data. refreshData is called only when there is something
            // to refresh.
            if (state.isFresh(node) && !refreshedOutputs.isEmpty()) {
                foundNewFreshData = state.refreshData(refreshedOutputs);
            }

            traceStep("Executing node %s - Renewed outputs are: %s - Refreshed outputs are: %s",
                    node, renewedOutputs, refreshedOutputs);

            // Now propagate:
            // Queue all new renewed and refreshed nodes for renew stage
            for (Node consumerNode : getDataConsumers(renewedOutputs,
                    state)) {
                // Consumers are requeued only if this pass added new data or they are not yet
                // renewed. Without this guard, a cycle of nodes would requeue itself forever.
                if (foundNewRenewedData || foundNewFreshData
                        || !state.isLevelAtLeast(consumerNode, RunLevel.RENEWED)) {
                    renewQueue.add(consumerNode);
                    traceStep("Will renew consumer node %s", consumerNode);
                }
            }

            if (state.isFresh(node) && !refreshedOutputs.isEmpty()) {
                // Determine all new fresh consumer nodes
                for (Node consumerNode : getDataConsumers(
                        refreshedOutputs, state)) {
                    // A node listed in the enforced map keeps its enforced freshness.
                    if (!state.getEnforcedFresh().containsKey(consumerNode)) {
                        state.setFresh(consumerNode, true);
                        traceStep("Consumer node %s made fresh", consumerNode);
                    }
                }
            }
        }
    }

    /**
     * Marks each queued node as executed. For every input not fully covered by available
     * producers, it records cross-requests to the producers that the node names.
     */
    private void cutNodes(PlanBuildState state) {
        traceStep("Cut phase. Queued nodes: %s", cutQueue);
        while (!cutQueue.isEmpty()) {
            Node node = cutQueue.poll();
            // Do not execute skipped nodes anymore.
            if (RunLevel.SKIPPED.equals(state.getLevel(node))) {
                continue;
            }
            // Set the node as executed
            if (!state.isLevelAtLeast(node, RunLevel.EXECUTED)) {
                state.setLevel(node, RunLevel.EXECUTED);
                traceStep("Node %s is now executed", node);
            }

            traceStep("Cutting node %s", node);
            for (Datum input : node.getInputs()) {
                NodeSpurs spurs = state.getSpurs(node);
                Set<Node> availableProducers = spurs
                        .getAvailableInputProducers(input);
                Set<Node> unavailableProducers = spurs
                        .getUnavailableInputProducers(input);
                // Verify if the input is supported
                if (availableProducers.isEmpty()
                        || !unavailableProducers.isEmpty()) {
                    traceStep("Input %s is only partly provided - Available producers: %s - Unavailable producers: %s",
                            input,
                            availableProducers,
                            unavailableProducers);
                    // Ask the current node which of the unavailable
                    // producers should additionally provide the input
                    Set<Node> additionalProducers = node
                            .getAdditionalInputProducers(input, spurs,
                                    getAnalyzer().getAnalyzeContext());
                    // The node's answer is combined with unavailableProducers through
                    // composeRetaining. Null means no extra producer is requested.
                    if (additionalProducers != null) {
                        additionalProducers = new CompositeViewSet<Node>(
                                additionalProducers);
                        ((CompositeViewSet<Node>) additionalProducers)
                                .composeRetaining(unavailableProducers);
                    } else {
                        additionalProducers = ImmutableSet.of();
                    }
                    traceStep("Additional producers requested: %s",
                            additionalProducers);
                    for (Node producerNode : additionalProducers) {
                        Map<Datum, Set<Node>> requests = crossRequests
                                .get(producerNode);
                        // Requests build up over the whole cut phase, so one producer and datum
                        // collect every consumer that asked for them.
                        if (requests == null) {
                            crossRequests.put(producerNode,
                                    requests = Maps.newHashMap());
                        }
                        Set<Node> consumers = requests.get(input);
                        if (consumers == null) {
                            requests.put(input, consumers = Sets.newHashSet());
                        }
                        consumers.add(node);
                        traceStep("Added cross-request to producer node %s for %s",
                                producerNode, input);
                    }
                }
            }
        }
    }

    /**
     * Now finish the process by deciding if we can provide required inputs by
     * re-running some node, or if the inputs should be demanded to the
     * predecessors
     * <p>
     * When a computed value becomes available, the producer node is inserted
     * in the renew queue and its outputs are no longer needed inputs.
     * <p>
     * When the value will not become available, the corresponding input is
     * added to the set of needed inputs.
     * <p>
     *
     * @param state
     */
    private void satisfyRequests(PlanBuildState state) {
        // Turns each cross-request into one of three outcomes: the datum is needed from outside,
        // the producer re-runs, or nothing happens.
        traceStep("Request satisfaction phase.");
        Set<Node> newRenewedNodes = Sets.newHashSet();

        // Process data requests filling neededInputs accordingly
        for (Entry<Node, Map<Datum, Set<Node>>> entry : crossRequests
                .entrySet()) {
            Node producerNode = entry.getKey();
            for (Entry<Datum, Set<Node>> request : entry.getValue()
                    .entrySet()) {
                Datum output = request.getKey();
                Set<Node> consumers = request.getValue();
                NodeSpurs spurs = state.getSpurs(producerNode);
                OutputPolicy policy = producerNode.getUnavailableOutputPolicy(
                        output, consumers, spurs,
                        getAnalyzer().getAnalyzeContext());
                traceStep("Policy of %s about %s: %s", producerNode, output,
                        policy);

                // A null policy has the same effect as DO_NOT_PROVIDE.
                if (policy != null) {
                    switch (policy) {
                    case PROVIDE_OLD_VALUE:
                        neededInputs.add(output);
                        break;
                    case PROVIDE_COMPUTED_VALUE:
                        // If node can be executed, it will be renewed, else
                        // consumer should have the requested input
                        if (!RunLevel.SKIPPED.equals(state
                                .getLevel(producerNode))) {
                            newRenewedNodes.add(producerNode);
                        } else {
                            neededInputs.add(output);
                        }
                        break;
                    case DO_NOT_PROVIDE:
                        // do nothing
                        break;
                    default:
                        assert false : "Unknown output policy " + policy;
                    }
                }
            }
        }
        // Reset cross requests
        crossRequests.clear();
        // Since the requests were just cleared, each one is handled in exactly one round.
        traceStep("Needed inputs are now: %s", neededInputs);

        // Prepare the renew queue for the renewal step if necessary
        for (Node node : newRenewedNodes) {
            // This node outputs would satisfy some input
            Set<Datum> outputs = node.getOutputs();
            // This runs after all requests are processed. An output marked as needed earlier in
            // this round, even one requested from another producer, is removed here if a re-run
            // node produces it.
            neededInputs.removeAll(outputs);
            // Refilling renewQueue keeps the main loop running for another round.
            renewQueue.add(node);
            traceStep("Will renew node %s to provide outputs", node);
            traceStep("Newly available outputs are: %s", outputs);
        }
        traceStep("Needed inputs are now: %s", neededInputs);
    }
}
