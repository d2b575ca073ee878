/*
 * Builds run plans for a fixed, non-empty list of flows that all share the analyzer's model,
 * leaving the plan search itself to subclasses through doBuild. Public setters configure a
 * template PlanBuildState (meta values, levels, freshness, extra inputs and outputs, enforced gate
 * settings). Each build forks that template, adds assumed meta values to the fork, runs doBuild
 * and, when tracing is on, attaches the flows and recorded steps to every plan. buildAll repeats
 * this for every combination of meta values the template leaves open. The protected helpers merge
 * analyzer answers with per-state extras, and Spurs exposes them to nodes.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

abstract class AbstractPlanBuilder implements PlanBuilder {
	
	private final Collection<Flow> flows;
	private final Analyzer analyzer;
	
	/**
	 * Template state changed by the public setters; builds work on initialState.fork(), taken in
	 * initBuild, rather than on this object.
	 */
	private final PlanBuildState initialState = new PlanBuildState(new SpursFactory());
	
	/**
	 * Read once at construction: tracing is on only when the system property is set to a non-blank
	 * value.
	 */
	private final boolean buildTrace = !StringUtils.isBlank(System.getProperty("wr.runInfoDebugDir"));
	/**
	 * Guards against a second build starting before finishBuild has run; buildSteps is non-null
	 * only during a traced build.
	 */
	private boolean building = false;
	private List<String> buildSteps = null;
	
	protected AbstractPlanBuilder(final Collection<Flow> flows, final Analyzer analyzer) {
		Preconditions.checkNotNull(flows);
		Preconditions.checkNotNull(analyzer);
		Preconditions.checkArgument(!flows.isEmpty());
		final ImmutableList.Builder<Flow> flowsBuilder= ImmutableList.builder();
		for (final Flow flow : flows) {
			// Compares the models by reference, not with equals.
			Preconditions.checkArgument(flow.getModel()==analyzer.getModel(), "A supplied flow does not wrap the same model as the analyzer");
			flowsBuilder.add(flow);
		}
		this.flows = flowsBuilder.build();
		this.analyzer = analyzer;
		// These calls come after this.flows is assigned because setEnforceEntry reads it. By
		// default entry and exit gates are enforced.
		setEnforceEntry(true);
		setEnforceExit(true);
	}
	
	@Override
	public final Model getModel() {
		return analyzer.getModel();
	}
	
	@Override
	public final Collection<Flow> getFlows() {
		return flows;
	}
	
	protected final Analyzer getAnalyzer() {
		return analyzer;
	}
	
	@Override
	public void clearInitialMetaValues() {
		initialState.clearMetaValues();
	}
	
	@Override
	public void setInitialMetaValue(final Datum datum, final String value) {
		initialState.setMetaValue(datum, value);
	}
	
	@Override
	public void clearInitialLevels() {
		initialState.clearLevels();
	}
	
	@Override
	public void setInitalLevel(final Node node, final RunLevel level) {
		initialState.setLevel(node, level);
	}
	
	@Override
	public void setDefaultInitialLevel(final RunLevel level) {
		initialState.setDefaultLevel(level);
	}
	
	@Override
	public void clearInitialFresh() {
		initialState.clearFresh();
	}
	
	@Override
	public void setInitialFresh(final Node node, final boolean fresh) {
		initialState.setFresh(node, fresh);
	}
	
	@Override
	public void setEnforceEntry(final boolean enforceEntry) {
		// An entry gate of one of the builder's flows is forced EXECUTED and fresh, and every
		// other model entry gate is forced SKIPPED and not fresh; the else branch clears the
		// enforcement by passing null.
		if (enforceEntry) {
			final Set<Gate> flowEntries= Sets.newHashSet();
			for (final Flow flow : flows) {
				flowEntries.add(flow.getEntryGate());
			}
			for (final Gate gate : getModel().getEntryGates()) {
				if (flowEntries.contains(gate)) {
					initialState.setEnforcedLevel(gate, RunLevel.EXECUTED);
					initialState.setEnforcedFresh(gate, Boolean.TRUE);
				} else {
					initialState.setEnforcedLevel(gate, RunLevel.SKIPPED);
					initialState.setEnforcedFresh(gate, Boolean.FALSE);
				}
			}
		
		} else {
			for (final Gate gate : getModel().getEntryGates()) {
				initialState.setEnforcedLevel(gate, null);
				initialState.setEnforcedFresh(gate, null);
			}
		}
	}
	
	@Override
	public void setEnforceExit(final boolean enforceExit) {
		if (enforceExit) {
			// With enforcement on, every model exit gate is forced SKIPPED and not fresh.
			for (final Gate gate : getModel().getExitGates()) {
				initialState.setEnforcedLevel(gate, RunLevel.SKIPPED);
				initialState.setEnforcedFresh(gate, Boolean.FALSE);
			}
		
		} else {
			for (final Gate gate : getModel().getExitGates()) {
				initialState.setEnforcedLevel(gate, null);
				initialState.setEnforcedFresh(gate, null);
			}
		}
	}
	
	@Override
	public void setRenewedInputs(final Set<Datum> inputs) {
		// The same set is installed as the enforced renewed outputs of each flow's entry gate;
		// getRenewedOutputs later keeps only the gate's own outputs.
		for (final Flow flow : flows) {
			initialState.setEnforcedRenewedOutputs(flow.getEntryGate(), inputs);
		}
	}
	
	@Override
	public void clearExtraInputs() {
		initialState.clearExtraInputs();
	}
	
	@Override
	public void setExtraInputs(final Node node, final Set<Datum> extraInputs) {
		initialState.setExtraInputs(node, extraInputs);
	}
	
	@Override
	public void clearExtraOutputs() {
		initialState.clearExtraOutputs();
	}
	
	@Override
	public void setExtraOutputs(final Node node, final Set<Datum> extraOutputs) {
		initialState.setExtraOutputs(node, extraOutputs);
	}
	
	@Override
	public final Collection<Plan> buildAll() {
		// Only meta data without an initial value is varied. The loop builds their cartesian
		// product: A with values {x,y} and B with {1,2,3} give 2 maps after A, then 6 after B. A
		// datum with no values empties the list, so no plans are built; if every datum is fixed,
		// one empty map remains.
		final CompositeViewSet<Datum> freeMeta= new CompositeViewSet<Datum>(analyzer.getAllMeta());
		freeMeta.composeRemoving(initialState.getMetaValues().keySet());
		List<Map<Datum, String>> permutations= Lists.newArrayList();
		permutations.add(ImmutableMap.<Datum, String>of());
		for (final Datum datum : freeMeta) {
			final List<Map<Datum, String>> newPermutations= Lists.newArrayList();
			for (final String value : analyzer.getMetaValues(datum)) {
				for (final Map<Datum, String> perm : permutations) {
					final ImmutableMap.Builder<Datum, String> newPermBuilder= ImmutableMap.builder();
					newPermBuilder.putAll(perm);
					newPermBuilder.put(datum, value);
					newPermutations.add(newPermBuilder.build());
				}
			}
			permutations= newPermutations;
		}
		Collection<Plan> plans= Lists.newArrayList();
		for (final Map<Datum, String> permutation : permutations) {
			plans.addAll(build(permutation));
		}
		// Plans are merged across meta values only when more than one combination was built.
		if (permutations.size()>1) {
			plans= Plan.collapse(plans, analyzer.getAllMetaValues());
		}
		return plans;
	}
	
	@Override
	public final Plan buildOne() {
		// Builds with no assumed meta values. An UnboundMetaException from doBuild is not
		// translated here.
		final Collection<Plan> plans= build(null);
		Preconditions.checkArgument(plans.size()==1, "Unable to compute exactly one plan for the given flows");
		return plans.iterator().next();
	}
	
	@Override
	public final Collection<Plan> build() {
		try {
			return build(null);
		} catch (final UnboundMetaException e) {
			throw new IllegalArgumentException("Unable to compute plans without meta-data assumptions", e);
		}
	}
	
	private Collection<Plan> build(Map<Datum, String> assumedMetaValues) {
		assumedMetaValues= MoreObjects.firstNonNull(assumedMetaValues, ImmutableMap.<Datum, String>of());
		// Called before the try so that a failed "Already building" check does not reach
		// finishBuild and reset the flag of the build still running.
		final PlanBuildState state= initBuild();
		try {
			state.putMetaValues(assumedMetaValues);
			final Collection<Plan> plans= doBuild(assumedMetaValues, state);
			if (buildTrace) {
				// Each plan gets the flows as a single group and the steps recorded so far;
				// buildSteps is still set here because finishBuild runs only in the finally block.
				final Optional<List<List<Flow>>> flows= Optional.of(ImmutableList.of(ImmutableList.copyOf(getFlows())));
				final Optional<PlanBuildTrace> buildTrace= Optional.of(new PlanBuildTrace(buildSteps));
				for (final Plan plan : plans) {
					plan.setFlows(flows);
					plan.setBuildTrace(buildTrace);
				}
				return plans;
			}
			return plans;
		} finally {
			finishBuild();
		}
	}
	
	protected abstract Collection<Plan> doBuild(Map<Datum, String> assumedMetaValues, PlanBuildState state);
	
	private static final Function<String, Set<String>> TO_SINGLETON_SET= new Function<String, Set<String>>() {
		
		@Override
		public Set<String> apply(final String input) {
			return ImmutableSet.of(input);
		}
	};
	
	/**
	 * Turns each assumed value into a one-element set, e.g. {A="x"} becomes {A={"x"}};
	 * Maps.transformValues returns a view that follows the given map.
	 */
	protected final Map<Datum, Set<String>> createAssumedMetaValueSetsView(final Map<Datum, String> assumedMetaValues) {
		return Maps.transformValues(assumedMetaValues, TO_SINGLETON_SET);
	}
	
	
	/**
	 * Thrown from doBuild when a required meta value is unbound; build() turns it into an
	 * IllegalArgumentException.
	 */
	protected static final class UnboundMetaException extends RuntimeException {
		
		private static final long serialVersionUID= 2377040272173076055L;
		
		public UnboundMetaException(final String message) {
			super(message);
		}
		
	}
	
	protected PlanBuildState initBuild() {
		Preconditions.checkState(!building, "Already building");
		building= true;
		// A synchronized list, so concurrent traceStep calls during one build do not corrupt it.
		buildSteps= (buildTrace) ? Collections.synchronizedList(Lists.<String>newArrayList()) : null; 
		traceStep("Started building plans of flows %s", flows);
		traceStep("Initial state: %s", initialState);
		return initialState.fork();
	}
	
	protected void finishBuild() {
		building= false;
		traceStep("Finished building plans");
		buildSteps= null;
	}
	
	/**
	 * Outside a traced build this does nothing and the format string is never evaluated.
	 */
	protected void traceStep(final String format, final Object... args) {
		if (buildSteps!=null) {
			buildSteps.add(String.format(format, args));
		}
	}
	
	 @Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("Flows", getFlows())
				.toString();
	}
	
	protected final Set<Node> getDataConsumers(final Collection<Datum> data, final PlanBuildState state) {
		Preconditions.checkNotNull(data);
		Preconditions.checkNotNull(state);
		// Starts from the analyzer's consumers and adds the nodes registered through
		// setExtraInputs for any of the data, using a CompositeViewSet wrapper; when no such nodes
		// exist the analyzer's set is returned as is.
		Set<Node> consumers= analyzer.getDataConsumers(data);
		boolean addedOnce= false;
		for (final Datum d : data) {
			final Set<Node> nodes= state.getNodesByExtraInput().get(d);
			if (nodes!=null) {
				if (!addedOnce) {
					consumers= new CompositeViewSet<Node>(consumers);
				}
				((CompositeViewSet<Node>) consumers).composeAdding(nodes);
			}
		}
		return consumers;
	}
	
	protected final Set<Node> getDataProducers(final Datum datum, final PlanBuildState state) {
		Preconditions.checkNotNull(datum);
		Preconditions.checkNotNull(state);
		// Analyzer producers plus the nodes that declare the datum as an extra output in this
		// state.
		Set<Node> producers= analyzer.getDataProducers(datum);
		final Set<Node> nodes= state.getNodesByExtraOutput().get(datum);
		if (nodes!=null) {
			producers= new CompositeViewSet<Node>(producers);
			((CompositeViewSet<Node>) producers).composeAdding(nodes);
		}
		return producers;
	}
	
	protected final Set<Datum> getRenewedInputs(final Node node, final PlanBuildState state) {
		Preconditions.checkNotNull(node);
		Preconditions.checkNotNull(state);
		// Enforced inputs win, limited to the node's declared inputs. Otherwise the result is the
		// declared inputs plus extra inputs, kept only where the data is renewed: inputs {a,b},
		// extra {c} and renewed {b,c,d} give {b,c}.
		final Set<Datum> enforcedRenewedInputs= state.getEnforcedRenewedInputs().get(node);
		if (enforcedRenewedInputs!=null) {
			return Sets.filter(enforcedRenewedInputs, Predicates.in(node.getInputs()));
		}
		final CompositeViewSet<Datum> renewedInputs= new CompositeViewSet<Datum>(node.getInputs());
		final Set<Datum> extraInputs= state.getExtraInputsByNode().get(node);
		if (extraInputs!=null) {
			renewedInputs.composeAdding(extraInputs);
		}
		renewedInputs.composeRetaining(state.getRenewedData());
		return renewedInputs;
	}
	
	protected final Set<Datum> getRenewedOutputs(final Node node, final PlanBuildState state) {
		Preconditions.checkNotNull(node);
		Preconditions.checkNotNull(state);
		// Enforced outputs win, limited to the node's declared outputs. Otherwise the node
		// computes them from its spurs, a null answer counts as empty, and extra outputs are
		// added.
		final Set<Datum> enforcedRenewedOutputs= state.getEnforcedRenewedOutputs().get(node);
		if (enforcedRenewedOutputs!=null) {
			return Sets.filter(enforcedRenewedOutputs, Predicates.in(node.getOutputs()));
		}
		Set<Datum> renewedOutputs= node.getRenewedOutputs(state.getSpurs(node), analyzer.getAnalyzeContext());
		if (renewedOutputs==null) {
			renewedOutputs= ImmutableSet.of();
		}
		final Set<Datum> extraOutputs= state.getExtraOutputsByNode().get(node);
		if (extraOutputs!=null) {
			renewedOutputs= new CompositeViewSet<Datum>(renewedOutputs);
			((CompositeViewSet<Datum>) renewedOutputs).composeAdding(extraOutputs);
		}
		return renewedOutputs;
	}
	
	/**
	 * Sets.filter gives a live view, so the level test runs on each access and reflects later
	 * level changes in the state.
	 */
	protected final Set<Node> filterLevelAtLeast(final Set<Node> nodes, final RunLevel minLevel, final PlanBuildState state) {
		Preconditions.checkNotNull(nodes);
		Preconditions.checkNotNull(minLevel);
		Preconditions.checkNotNull(state);
		return Sets.filter(nodes, new Predicate<Node>() {
			@Override
			public boolean apply(final Node input) {
				return state.isLevelAtLeast(input, minLevel);
			}
		});
	}
	
	/**
	 * Exact complement of filterLevelAtLeast for the same level and state.
	 */
	protected final Set<Node> filterLevelLessThan(final Set<Node> nodes, final RunLevel strictMaxLevel, final PlanBuildState state) {
		Preconditions.checkNotNull(nodes);
		Preconditions.checkNotNull(strictMaxLevel);
		Preconditions.checkNotNull(state);
		return Sets.filter(nodes, new Predicate<Node>() {
			@Override
			public boolean apply(final Node input) {
				return !state.isLevelAtLeast(input, strictMaxLevel);
			}
		});
	}
	
	/**
	 * Drops data whose storage is non-business or passthrough-only; all other data is kept. The
	 * result is a live filtered view.
	 */
	protected final Set<Datum> filterRefreshingData(final Set<Datum> data, final PlanBuildState state) {
		Preconditions.checkNotNull(data);
		Preconditions.checkNotNull(state);
		return Sets.filter(data, new Predicate<Datum>() {
			@Override
			public boolean apply(final Datum d) {
				if (d.getStorage().isNonBusiness() || d.getStorage().isPassthroughOnly()) {
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Handed to the template state so that it can create a Spurs bound to the requesting node and
	 * state.
	 */
	private final class SpursFactory implements PlanBuildState.NodeSpursFactory {
		
		@Override
		public NodeSpurs newSpurs(final Node node, final PlanBuildState state) {
			return new Spurs(node, state);
		}
		
	};
	
	/**
	 * One node's window onto the builder for one build state; each method delegates to the
	 * builder's helpers with the captured node and state.
	 */
	private final class Spurs implements NodeSpurs {
		
		private final Node node;
		private final PlanBuildState state;
		
		private Spurs(final Node node, final PlanBuildState state) {
			assert node!=null;
			assert state!=null;
			this.node= node;
			this.state= state;
		}
		
		@Override
		public Gate getEntryGate() {
			return state.getEntryGate();
		}
		
		@Override
		public Set<Datum> getRenewedInputs() {
			return AbstractPlanBuilder.this.getRenewedInputs(node, state);
		}
		
		@Override
		public Set<Node> getAvailableInputProducers(final Datum input) {
			// Rejects data that is not a declared input of the node. The result holds producers at
			// RENEWED or above; getUnavailableInputProducers returns the rest, so together they
			// split getDataProducers.
			Preconditions.checkArgument(node.getInputs().contains(input), "Not an input of the spurred node");
			return AbstractPlanBuilder.this.filterLevelAtLeast(AbstractPlanBuilder.this
					.getDataProducers(input, state), RunLevel.RENEWED, state);
		}
		
		@Override
		public Set<Node> getUnavailableInputProducers(final Datum input) {
			Preconditions.checkArgument(node.getInputs().contains(input), "Not an input of the spurred node");
			return AbstractPlanBuilder.this.filterLevelLessThan(AbstractPlanBuilder.this
					.getDataProducers(input, state), RunLevel.RENEWED, state);
		}
		
		@Override
		public Map<Datum, String> getMetaValues() {
			return state.getMetaValues();
		}
		
	}
	
}
