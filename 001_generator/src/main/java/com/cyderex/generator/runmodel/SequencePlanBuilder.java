package com.cyderex.generator.runmodel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Flow-driven plan builder: the steps of the given {@link Flow}s are followed
 * in order, as they would run. Flows sharing their first steps share one
 * {@link PlanBuildState}, which is {@link PlanBuildState#fork() forked} where
 * they take different steps; the labelled vectors taken at the fork nodes of
 * the model are kept as the fork history of each branch.
 * <p>One {@link Plan} is built for each distinct outcome: branches that reach
 * the same exit gate with the same meta values and the same data crossing the
 * exit are merged, keeping only the fork vectors they have in common.
 */
class SequencePlanBuilder extends AbstractPlanBuilder {

	private boolean reportExecutedNodes = false;

	private Set<Node> forkNodes = null;

	public SequencePlanBuilder(final Collection<Flow> flows, final Analyzer analyzer) {
		super(flows, analyzer);
	}

	/**
	 * Sets whether built plans report their executed nodes. When {@code false}
	 * plans carry an empty set of executed nodes.
	 */
	public void setReportExecutedNodes(final boolean reportExecutedNodes) {
		this.reportExecutedNodes = reportExecutedNodes;
	}

	@Override
	protected PlanBuildState initBuild() {
		final PlanBuildState state = super.initBuild();
		forkNodes = getAnalyzer().getForkNodes();
		return state;
	}

	@Override
	protected void finishBuild() {
		forkNodes = null;
		super.finishBuild();
	}

	@Override
	protected Collection<Plan> doBuild(final Map<Datum, String> assumedMetaValues, final PlanBuildState state) {
		traceStep("Following flow steps");
		final List<List<Flow.Step>> paths = Lists.newArrayList();
		for (final Flow flow : getFlows()) {
			paths.add(ImmutableList.copyOf(flow));
		}
		final List<Outcome> leaves = Lists.newArrayList();
		walk(paths, 0, new Branch(state), leaves);

		final List<Outcome> outcomes = Lists.newArrayList();
		nextLeaf: for (final Outcome leaf : leaves) {
			for (final Outcome outcome : outcomes) {
				if (isSameOutcome(outcome, leaf)) {
					merge(outcome, leaf);
					continue nextLeaf;
				}
			}
			outcomes.add(leaf);
		}

		final ImmutableList.Builder<Plan> plans = ImmutableList.builder();
		for (final Outcome outcome : outcomes) {
			plans.add(createPlan(outcome, assumedMetaValues));
		}
		return plans.build();
	}

	/**
	 * Follows the given paths from the given position, as long as they take the
	 * same step; where they take different steps, each group of paths goes on
	 * with its own fork of the branch.
	 */
	private void walk(final List<List<Flow.Step>> paths, final int position, final Branch branch,
			final List<Outcome> leaves) {
		int pos = position;
		while (true) {
			final ListMultimap<Flow.Step, List<Flow.Step>> pathsByStep = LinkedListMultimap.create();
			for (final List<Flow.Step> path : paths) {
				pathsByStep.put(path.get(pos), path);
			}
			if (pathsByStep.keySet().size() > 1) {
				final List<Flow.Step> steps = ImmutableList.copyOf(pathsByStep.keySet());
				traceStep("Flows take different steps %s: forking the state", steps);
				for (int i = 0; i < steps.size(); i++) {
					// the last group goes on with the branch itself
					final Branch stepBranch = i < steps.size() - 1 ? branch.fork() : branch;
					walk(pathsByStep.get(steps.get(i)), pos, stepBranch, leaves);
				}
				return;
			}
			final Flow.Step step = pathsByStep.keySet().iterator().next();
			if (!apply(step, branch)) {
				traceStep("Flows through %s cannot run: dropped", step);
				return;
			}
			final Gate exitGate = getExitGate(step);
			if (exitGate != null) {
				traceStep("Reached %s with fork vectors %s", exitGate, branch.state.getForkVectors());
				leaves.add(new Outcome(branch, exitGate));
				return;
			}
			pos++;
		}
	}

	private static Gate getExitGate(final Flow.Step step) {
		if (step instanceof Node.Vector) {
			final Node node = ((Node.Vector) step).getNode();
			if (node instanceof Gate && ((Gate) node).isExit()) {
				return (Gate) node;
			}
		}
		return null;
	}

	/**
	 * Applies a step to the branch.
	 * @return {@code false} if the step cannot run in the branch
	 */
	private boolean apply(final Flow.Step step, final Branch branch) {
		final PlanBuildState state = branch.state;
		if (step instanceof Node.Vector) {
			final Node.Vector vector = (Node.Vector) step;
			final Node node = vector.getNode();
			if (node instanceof Gate) {
				final Gate gate = (Gate) node;
				if (gate.isExit()) {
					return true;
				}
				// spurs and fork history are relative to the entry gate
				state.setEntryGate(gate);
				state.clearSpursCache();
				state.clearForkVectors();
				traceStep("Entering through %s", gate);
			}
			if (!execute(node, branch)) {
				return false;
			}
			if (vector.getLabel().isPresent() && forkNodes.contains(node)) {
				state.pushForkVector(vector);
				traceStep("Fork vector %s", vector);
			}
			return true;
		}
		if (step.hasSingleSteppedNode()) {
			return execute(step.getSteppedNode(), branch);
		}
		// a cluster (e.g. a loop) may or may not run its nodes
		for (final Node node : step.getSteppedNodes()) {
			if (RunLevel.SKIPPED.equals(state.getLevel(node))) {
				continue;
			}
			if (!state.isLevelAtLeast(node, RunLevel.RENEWED)) {
				state.setLevel(node, RunLevel.RENEWED);
			}
			renewOutputs(node, branch);
			traceStep("Cluster node %s is now renewed", node);
		}
		return true;
	}

	/**
	 * Executes a node in the branch: checks its meta conditions, renews its
	 * outputs and applies its meta bindings.
	 * @return {@code false} if the node is skipped or its conditions fail
	 */
	private boolean execute(final Node node, final Branch branch) {
		final PlanBuildState state = branch.state;
		if (RunLevel.SKIPPED.equals(state.getLevel(node))) {
			traceStep("Node %s is skipped", node);
			return false;
		}
		for (final Entry<Datum, String> metaCond : node.getMetaConditions().entrySet()) {
			final String actualValue = state.getMetaValues().get(metaCond.getKey());
			if (actualValue == null) {
				throw new UnboundMetaException(metaCond.getKey() + " not bound to an initial value");
			}
			if (!metaCond.getValue().equals(actualValue)) {
				traceStep("Condition %s of node %s not passed", metaCond, node);
				return false;
			}
		}
		if (!state.isLevelAtLeast(node, RunLevel.EXECUTED)) {
			state.setLevel(node, RunLevel.EXECUTED);
		}
		renewOutputs(node, branch);

		final List<Datum> renewedMeta = Lists.newArrayList();
		for (final Entry<Datum, String> metaBind : node.getMetaBindings().entrySet()) {
			final String prevValue = state.setMetaValue(metaBind.getKey(), metaBind.getValue());
			if (prevValue == null) {
				throw new UnboundMetaException(metaBind.getKey() + " not bound to an initial value");
			}
			if (!prevValue.equals(metaBind.getValue())) {
				renewedMeta.add(metaBind.getKey());
			}
		}
		if (!renewedMeta.isEmpty()) {
			state.renewMeta(renewedMeta);
			traceStep("Node %s renewed meta %s", node, renewedMeta);
		}
		traceStep("Node %s is now executed", node);
		return true;
	}

	/**
	 * Renews (and refreshes, if the node is fresh) the outputs of a node,
	 * recording which entry data the node needs.
	 */
	private void renewOutputs(final Node node, final Branch branch) {
		final PlanBuildState state = branch.state;
		final Set<Datum> entryOutputs = state.getEntryGate().getOutputs();
		for (final Datum input : node.getInputs()) {
			if (entryOutputs.contains(input) && !branch.producedData.contains(input)) {
				branch.neededInputs.add(input);
			}
		}

		final Set<Datum> renewedOutputs = getRenewedOutputs(node, state);
		for (final Datum d : renewedOutputs) {
			state.renewDatum(d);
		}
		if (!(node instanceof Gate)) {
			branch.producedData.addAll(renewedOutputs);
		}
		if (state.isFresh(node)) {
			final Set<Datum> refreshedOutputs = filterRefreshingData(renewedOutputs, state);
			for (final Datum d : refreshedOutputs) {
				state.refreshDatum(d);
			}
			for (final Node consumerNode : getDataConsumers(refreshedOutputs, state)) {
				if (!state.getEnforcedFresh().containsKey(consumerNode)) {
					state.setFresh(consumerNode, true);
				}
			}
		}
		traceStep("Node %s renewed outputs %s", node, renewedOutputs);
	}

	private static boolean isSameOutcome(final Outcome outcome, final Outcome other) {
		final PlanBuildState state = outcome.branch.state;
		final PlanBuildState otherState = other.branch.state;
		final Set<Datum> exitData = outcome.exitGate.getInputs();
		return outcome.exitGate == other.exitGate
				&& state.getEntryGate() == otherState.getEntryGate()
				&& state.getMetaValues().equals(otherState.getMetaValues())
				&& state.getRenewedMeta().equals(otherState.getRenewedMeta())
				&& state.isSameRenewedData(otherState, exitData)
				&& state.isSameFreshData(otherState, exitData);
	}

	private void merge(final Outcome outcome, final Outcome other) {
		final PlanBuildState state = outcome.branch.state;
		final PlanBuildState otherState = other.branch.state;
		state.mergeHigherLevels(otherState);
		state.renewData(otherState.getRenewedData());
		state.refreshData(otherState.getFreshData());
		outcome.branch.neededInputs.addAll(other.branch.neededInputs);
		retainCommonForkVectors(state, otherState.getForkVectors());
		traceStep("Merged outcomes at %s: fork vectors are now %s", outcome.exitGate, state.getForkVectors());
	}

	/**
	 * Keeps in the state the fork vectors that begin and end both fork
	 * histories: the differing vectors in between are choices that made no
	 * difference to the outcome.
	 */
	private static void retainCommonForkVectors(final PlanBuildState state, final List<Node.Vector> other) {
		final List<Node.Vector> own = ImmutableList.copyOf(state.getForkVectors());
		final int max = Math.min(own.size(), other.size());
		int prefix = 0;
		while (prefix < max && own.get(prefix).equals(other.get(prefix))) {
			prefix++;
		}
		int suffix = 0;
		while (suffix < max - prefix
				&& own.get(own.size() - 1 - suffix).equals(other.get(other.size() - 1 - suffix))) {
			suffix++;
		}
		if (prefix + suffix == own.size()) {
			return;
		}
		final Deque<Node.Vector> head = new ArrayDeque<Node.Vector>();
		for (int i = 0; i < prefix; i++) {
			head.push(state.shiftForkVector());
		}
		final Deque<Node.Vector> tail = new ArrayDeque<Node.Vector>();
		for (int i = 0; i < suffix; i++) {
			tail.push(state.popForkVector());
		}
		state.clearForkVectors();
		while (!head.isEmpty()) {
			state.unshiftForkVector(head.pop());
		}
		while (!tail.isEmpty()) {
			state.pushForkVector(tail.pop());
		}
	}

	private Plan createPlan(final Outcome outcome, final Map<Datum, String> assumedMetaValues) {
		final PlanBuildState state = outcome.branch.state;
		final Set<Node> executedNodes;
		if (reportExecutedNodes) {
			final ImmutableSet.Builder<Node> builder = ImmutableSet.builder();
			for (final Node node : getAnalyzer().getAllNodes()) {
				if (state.isLevelAtLeast(node, RunLevel.EXECUTED)) {
					builder.add(node);
				}
			}
			executedNodes = builder.build();
		} else {
			executedNodes = ImmutableSet.of();
		}

		// Note: use ImmutableMap to preserve given order!
		final ImmutableMap.Builder<Datum, String> renewedMetaValues = ImmutableMap.builder();
		final ImmutableMap.Builder<Datum, String> fixedMetaValues = ImmutableMap.builder();
		for (final Entry<Datum, String> entry : state.getMetaValues().entrySet()) {
			if (state.getRenewedMeta().contains(entry.getKey())) {
				renewedMetaValues.put(entry.getKey(), entry.getValue());
			} else if (!assumedMetaValues.containsKey(entry.getKey())) {
				fixedMetaValues.put(entry.getKey(), entry.getValue());
			}
		}

		return new Plan(state.getEntryGate(), outcome.exitGate,
				createAssumedMetaValueSetsView(assumedMetaValues),
				fixedMetaValues.build(), renewedMetaValues.build(),
				state.getRenewedData(), state.getFreshData(),
				outcome.branch.neededInputs, executedNodes, state.getForkVectors());
	}

	/**
	 * The state of the flows followed so far, with the data that their nodes
	 * produced and the entry data that they needed.
	 */
	private static final class Branch {

		final PlanBuildState state;

		final Set<Datum> producedData;

		final Set<Datum> neededInputs;

		Branch(final PlanBuildState state) {
			this(state, Sets.<Datum>newHashSet(), Sets.<Datum>newLinkedHashSet());
		}

		private Branch(final PlanBuildState state, final Set<Datum> producedData, final Set<Datum> neededInputs) {
			this.state = state;
			this.producedData = producedData;
			this.neededInputs = neededInputs;
		}

		Branch fork() {
			return new Branch(state.fork(), Sets.newHashSet(producedData), Sets.newLinkedHashSet(neededInputs));
		}

	}

	private static final class Outcome {

		final Branch branch;

		final Gate exitGate;

		Outcome(final Branch branch, final Gate exitGate) {
			this.branch = branch;
			this.exitGate = exitGate;
		}

	}

}
