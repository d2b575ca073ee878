package com.cyderex.generator.runmodel;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.generator.TupleGrouper;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Represents a grouping of nodes that must be executed to
 * complete a certain input to output transformation.
 */
public final class Plan implements GraphHolder {
	private final Gate entryGate, exitGate;
	private final Map<Datum, Set<String>> assumedMetaValues;
	private final Map<Datum, String> fixedMetaValues;
	private final Map<Datum, String> renewedMetaValues;
	
	private final Set<Datum> nodeRenewedFreshData;
	private final Set<Datum> nodeRenewedData;
	private final Set<Datum> nodeFreshData;
	private final Set<Datum> neededInputs;
	private final Set<Node> executedNodes;
	private final List<Node.Vector> forkVectors;
	
	private Optional<List<List<Flow>>> flows = Optional.absent();
	private Optional<PlanBuildTrace> buildTrace = Optional.absent();
	
	/**
	 * Every collection is copied into immutable form, so later changes to the caller's maps and
	 * sets do not reach the plan.
	 */
	public Plan(Gate entryGate, Gate exitGate, Map<Datum, Set<String>> assumedMetaValues,
			Map<Datum, String> fixedMetaValues,
			Map<Datum, String> renewedMetaValues,
			Set<Datum> nodeRenewedData,
			Set<Datum> nodeFreshData,
			Set<Datum> neededInputs,
			Set<Node> executedNodes,
			List<Node.Vector> forkVectors) {
		Preconditions.checkNotNull(entryGate);
		Preconditions.checkNotNull(exitGate);
		Preconditions.checkArgument(entryGate.isEntry(), "Entry gate is not an entry");
		Preconditions.checkArgument(exitGate.isExit(), "Exit gate is not an exit");
		this.entryGate = entryGate;
		this.exitGate = exitGate;
		this.assumedMetaValues = ImmutableMap.copyOf(assumedMetaValues);
		this.fixedMetaValues = ImmutableMap.copyOf(fixedMetaValues);
		this.renewedMetaValues = ImmutableMap.copyOf(renewedMetaValues);
		// Renewed and fresh data are stored as three disjoint parts: data in both, renewed only,
		// and fresh only. For example, renewed {a,b} and fresh {b,c} give both {b}, renewed {a}
		// and fresh {c}. When either input is empty the intersection is empty, so the other set is
		// kept whole.
		if(nodeRenewedData.isEmpty() || nodeFreshData.isEmpty()) {
			if(!nodeRenewedData.isEmpty()) {
				this.nodeRenewedFreshData = ImmutableSet.of();
				this.nodeRenewedData = ImmutableSet.copyOf(nodeRenewedData);
				this.nodeFreshData = ImmutableSet.of();
			} else if(!nodeFreshData.isEmpty()) {
				this.nodeRenewedFreshData = ImmutableSet.of();
				this.nodeRenewedData = ImmutableSet.of();
				this.nodeFreshData = ImmutableSet.copyOf(nodeFreshData);
			} else {
				this.nodeRenewedFreshData = ImmutableSet.of();
				this.nodeRenewedData = ImmutableSet.of();
				this.nodeFreshData = ImmutableSet.of();
			}
		} else {
			ImmutableSet<Datum> localNodeRenewedData = ImmutableSet.copyOf(nodeRenewedData);
			ImmutableSet<Datum> localNodeFreshData = ImmutableSet.copyOf(nodeFreshData);
			// These Sets views sit over immutable copies, so they never change after construction.
			this.nodeRenewedFreshData = Sets.intersection(localNodeRenewedData, localNodeFreshData);
			this.nodeRenewedData = Sets.difference(localNodeRenewedData, localNodeFreshData);
			this.nodeFreshData = Sets.difference(localNodeFreshData, localNodeRenewedData);
		}
		this.neededInputs = ImmutableSet.copyOf(neededInputs);
		this.executedNodes = ImmutableSet.copyOf(executedNodes);
		this.forkVectors = ImmutableList.copyOf(forkVectors);
	}

	public Gate getEntryGate() {
		return entryGate;
	}

	public Gate getExitGate() {
		return exitGate;
	}
	
	/**
	 * Returns the set of assumed meta data values for each meta datum.
	 */
	public Map<Datum, Set<String>> getAssumedMetaValues() {
		return assumedMetaValues;
	}
	
	public Map<Datum, String> getFixedMetaValues() {
		return fixedMetaValues;
	}
	
	public Map<Datum, String> getRenewedMetaValues() {
		return renewedMetaValues;
	}
	
	private Set<Datum> getInputs() {
		return this.entryGate.getOutputs();
	}

	public Set<Datum> getRenewedInputs() {
		// After the split, a renewed datum is in either the shared part or the renewed-only part,
		// so both must be tested.
		return Sets.filter(getInputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeRenewedData)));
	}

	private Set<Datum> getOutputs() {
		return this.exitGate.getInputs();
	}

	public Set<Datum> getRenewedOutputs() {
		return Sets.filter(getOutputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeRenewedData)));
	}
	
	/**
	 * Returns the set of data items that are known to be renewed by some node in the tree.
	 */
	public Set<Datum> getNodeRenewedData() {
		// Union of two disjoint parts, which gives back the whole renewed set passed to the
		// constructor.
		return Sets.union(nodeRenewedFreshData, nodeRenewedData);
	}
	
	/**
	 * Returns, among the given <code>node</code> inputs, the set of data items
	 * that are known to be renewed by some node in the tree.
	 */
	public Set<Datum> getNodeRenewedInputs(Node node) {
		Preconditions.checkNotNull(node);
		return Sets.filter(node.getInputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeRenewedData)));
	}

	/**
	 * Returns, among the given <code>node</code> outputs, the set of data items
	 * that are known to be renewed by some node in the tree.
	 */
	public Set<Datum> getNodeRenewedOutputs(Node node) {
		Preconditions.checkNotNull(node);
		return Sets.filter(node.getOutputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeRenewedData)));
	}
	
	public Set<Datum> getNodeFreshData() {
		// Union of two disjoint parts, which gives back the whole fresh set passed to the
		// constructor.
		return Sets.union(nodeRenewedFreshData, nodeFreshData);
	}

	public Set<Datum> getNodeFreshInputs(Node node) {
		Preconditions.checkNotNull(node);
		return Sets.filter(node.getInputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeFreshData)));
	}
	
	public Set<Datum> getNodeFreshOutputs(Node node) {
		Preconditions.checkNotNull(node);
		return Sets.filter(node.getOutputs(), Predicates.<Datum>or(Predicates.in(nodeRenewedFreshData), Predicates.in(nodeFreshData)));
	}
	

	/**
	 * Returns the set of entry gate outputs that are actually needed
	 * by nodes in the Plan.
	 */
	public Set<Datum> getNeededInputs() {
		return neededInputs;
	}
	
	public Set<Node> getExecutedNodes() {
		return executedNodes;
	}
	
	/**
	 * Returns the list of fork vectors of the plan.
	 */
	public List<Node.Vector> getForkVectors() {
		return forkVectors;
	}
	
	/**
	 * Contains in each entry all the flows originating from a fork in
	 * the same position in the list of involved fork vectors.
	 */
	void setFlows(Optional<List<List<Flow>>> flows) {
		this.flows = flows;
	}
	
	void setBuildTrace(Optional<PlanBuildTrace> buildTrace) {
		this.buildTrace = buildTrace;
	}
	
	public Optional<PlanBuildTrace> getBuildTrace() {
		return buildTrace;
	}

	/**
	 * Writes the Plan graph to the given writer.
	 */
	@Override
	public void writeGraph(Writer out) throws IOException {
		writeGraph(out, null);
	}
	
	@Override
	public void writeGraph(Writer out, NodeGraphOptions options) throws IOException {
		if(flows==null) {
			// Do nothing
			return;
		}
		if(options==null) {
			options = new NodeGraphOptions();
		}
		
		// Highlight executed
		for(Node node : getExecutedNodes()) {
			options.addHighlightedNode(node);
		}
		options.setExtendNodeHighlightToEdges(true);
		
		// Mark needed inputs
		for(Datum neededInput : getNeededInputs()) {
			options.addMarkedInput(neededInput);
		}
		
		if(flows.isPresent()) {
			// Add flows
			for(List<Flow> flowBundle : flows.get()) {
				for(Flow flow : flowBundle) {
					flow.getModel().writeGraph(out, options);
				}
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(!(obj instanceof Plan))
			return false;
		Plan that = (Plan) obj;
		// Compares the three split parts rather than their unions. The result is the same, since
		// the split is fixed by the sets given to the constructor.
		if(!Objects.equal(this.entryGate, that.entryGate) ||
				!Objects.equal(this.exitGate, that.exitGate) ||
				!Objects.equal(this.forkVectors, that.forkVectors) ||
				!Objects.equal(this.executedNodes, that.executedNodes) ||
				!Objects.equal(this.assumedMetaValues, that.assumedMetaValues) ||
				!Objects.equal(this.fixedMetaValues, that.fixedMetaValues) ||
				!Objects.equal(this.renewedMetaValues, that.renewedMetaValues) ||
				!Objects.equal(this.neededInputs, that.neededInputs) ||
				!Objects.equal(this.nodeRenewedData, that.nodeRenewedData) ||
				!Objects.equal(this.nodeFreshData, that.nodeFreshData) ||
				!Objects.equal(this.nodeRenewedFreshData, that.nodeRenewedFreshData)) {
			
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares, so equal plans always hash alike.
		return Objects.hashCode(this.entryGate, this.exitGate, this.forkVectors);
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Plan for flows ").append(this.entryGate).append(" -> ").append(this.exitGate).
				append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Assumed meta value sets: ").append(getAssumedMetaValues())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Fixed meta values: ").append(getFixedMetaValues())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Renewed meta values: ").append(getRenewedMetaValues())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Renewed inputs: ").append(getRenewedInputs())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Renewed outputs: ").append(getRenewedOutputs())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Node renewed data: ").append(getNodeRenewedData())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Node fresh data: ").append(getNodeFreshData())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Needed inputs: ").append(getNeededInputs())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Executed nodes: ").append(getExecutedNodes())).append(SystemUtils.LINE_SEPARATOR);
		s.append(new StringBuilder("Fork vectors: ").append(getForkVectors())).append(SystemUtils.LINE_SEPARATOR);
		return s.toString();
	}
	
	/**
	 * Concatenates several plans together, without checking for coherency among them.
	 */
	public static Plan concatenate(Plan... plans) {
		// The entry gate comes from the first plan and the exit gate from the last. Nothing checks
		// that one plan's exit meets the next plan's entry.
		Preconditions.checkArgument(plans!=null && plans.length>0, "At least one plan must be specified");
		assert(plans!=null);
		
		// Compute entry gate
		Gate entryGate = plans[0].getEntryGate();
		
		// Compute exit gate
		Gate exitGate = plans[plans.length-1].getExitGate();
		
		// Compute assumed meta values
		Map<Datum, Set<String>> assumedMetaValues = Maps.newHashMap();
		Map<Datum, String> fixedMetaValues = Maps.newHashMap();
		Map<Datum, String> renewedMetaValues = Maps.newHashMap();
		
		// Compute node renewed and node fresh data sets;
		Set<Datum> nodeRenewedData = Sets.newHashSet();
		Set<Datum> nodeFreshData = Sets.newHashSet();
		
		// Compute needed inputs collecting all inputs
		Set<Datum> neededInputs = Sets.newHashSet();
		
		// Compute the executed nodes
		Set<Node> executedNodes = Sets.newHashSet();
		
		// Compute cumulative fork vector
		List<Node.Vector> forkVectors = Lists.newArrayList();
		
		// Collect flows, if available
		List<List<Flow>> flows = Lists.newArrayList();
		
		// Collect plan build trace steps
		List<String> buildTraceSteps = Lists.newArrayList();
		
		// Cycle through provided plans
		for(Plan plan : plans) {
			// Collect assumed meta values, checking for equality if a key
			// already exists
			for(Map.Entry<Datum, Set<String>> ent : plan.assumedMetaValues.entrySet()) {
				// The put happens before the check. On a mismatch the map is already overwritten,
				// but the exception ends the whole concatenation.
				Set<String> oldValue = assumedMetaValues.put(ent.getKey(), ent.getValue());
				
				Preconditions.checkArgument(oldValue==null || oldValue.equals(ent.getValue()),
						"Provided plans assume different sets of values for meta-datum %s",
						ent.getKey());
			}
			
			// Collect fixed meta values, checking for equality if a value
			// already exists
			for(Map.Entry<Datum, String> ent : plan.fixedMetaValues.entrySet()) {
				String oldValue = fixedMetaValues.put(ent.getKey(), ent.getValue());
				
				// Same rule as for assumed values: a datum may appear in several plans only with
				// the same fixed value.
				Preconditions.checkArgument(oldValue==null || oldValue.equals(ent.getValue()),
						"Provided plans fix different values for meta-datum %s",
						ent.getKey());
			}
			
			// Collect renewed meta values
			renewedMetaValues.putAll(plan.renewedMetaValues);
			
			// Collect node renewed and fresh data sets
			nodeRenewedData.addAll(plan.nodeRenewedData); nodeRenewedData.addAll(plan.nodeRenewedFreshData); 
			// Data that a plan holds as both renewed and fresh are added to both sets; the new
			// plan's constructor splits them again.
			nodeFreshData.addAll(plan.nodeFreshData); nodeFreshData.addAll(plan.nodeRenewedFreshData);
			
			// Collect needed inputs
			neededInputs.addAll(plan.neededInputs);
			
			// Collect executed nodes
			executedNodes.addAll(plan.getExecutedNodes());
			
			// Collect fork vectors
			forkVectors.addAll(plan.getForkVectors());
			
			// Collect flows
			if(flows!=null) {
				// Flows are kept only if every plan has them. The first plan without flows sets
				// the list to null, which stops any further collecting.
				if(plan.flows.isPresent()) {
					// Add plan flows
					flows.addAll(plan.flows.get());
				} else {
					// Since one of the plan does not have them, clear the whole plan flow data
					flows = null;
				}
			}
			
			// Collect plan build trace steps
			if(buildTraceSteps!=null) {
				// Same rule as for flows: one plan without a build trace leaves the result without
				// one.
				if(plan.buildTrace.isPresent()) {
					// Add steps
					if(!buildTraceSteps.isEmpty()) {
						// The marker goes between the steps of consecutive plans, never before the
						// first plan's steps.
						buildTraceSteps.add("==== PLAN CONCATENATION BOUNDARY ====");
					}
					buildTraceSteps.addAll(plan.buildTrace.get().getSteps());
				} else {
					// Since one of the plan does not have them, clear the whole set
					buildTraceSteps = null;
				}
			}
		}
		
		// Create the new plan
		Plan planRes = new Plan(
				entryGate,
				exitGate,
				assumedMetaValues,
				fixedMetaValues,
				renewedMetaValues,
				nodeRenewedData,
				nodeFreshData,
				neededInputs,
				executedNodes,
				forkVectors);
		
		// Setup flows
		if(flows!=null) {
			// If any plan lacked flows, the result keeps its default of absent.
			planRes.setFlows(Optional.of(flows));
		}
		
		// Setup plan build trace
		if(buildTraceSteps!=null) {
			planRes.setBuildTrace(Optional.of(new PlanBuildTrace(buildTraceSteps)));
		}
		
		return planRes;
	}

	/**
	 * Merges plans that differ only in single-valued assumed meta values, turning their value
	 * tuples into grouped value sets through TupleGrouper. A plan assuming a set of any other size
	 * for some datum is passed through unchanged. The result is a set, so equal plans appear once.
	 */
	public static Collection<Plan> collapse(Collection<Plan> plans, SetMultimap<Datum, String> allMetaValues) {
		Preconditions.checkArgument(plans!=null && !plans.isEmpty(), "At least one plan must be specified");
		assert(plans!=null);
		
		// Holds the result
		ImmutableSet.Builder<Plan> result = ImmutableSet.builder();
	
		// Get the list of all meta model datum
		final List<Datum> allMeta = Lists.newArrayList(allMetaValues.keySet());
		
		// A collapsable plan contains a plan and corresponds to the assumed
		// meta values expressed as tuple of its singleton values. The position
		// in the tuple is the position in the allMeta list.
		//
		// Null entries are not rejected
		class CollapsablePlan {
			final Plan plan;
			final List<String> assumedMetaValuesTuple;
			
			CollapsablePlan(Plan plan, List<String> assumedMetaValuesTuple) {
				this.plan = plan;
				this.assumedMetaValuesTuple = assumedMetaValuesTuple;
			}
		}
		
		// Preprocess plans to translate assumed meta value sets into tuples and group them in order
		// to try to collapse them; plans assuming a non-singleton value set for some meta datum
		// are added to the result as they are
		ListMultimap<Object, CollapsablePlan> collapseGroups =
				ArrayListMultimap.create(plans.size(), 2);
		tryCollapse : for(Plan plan : plans) {
			List<String> assumedMetaValuesTuple = Lists.newArrayList();
			for(Datum metaDatum : allMeta) {
				Set<String> values = plan.getAssumedMetaValues().get(metaDatum);
				// A datum the plan makes no assumption on becomes a null tuple entry, and a
				// one-element set becomes its value. An empty set or a set with several values
				// sends the plan to the result as is.
				if(values==null || values.size() == 1) {
					if(values!=null) {
						assumedMetaValuesTuple.add(Iterables.getOnlyElement(values));
					} else {
						assumedMetaValuesTuple.add(null);
					}
				} else {
					result.add(plan);
					continue tryCollapse;
				}
			}
			
			// Only plans with the same key may be merged, so within a group all fields except the
			// assumed meta values match.
			collapseGroups.put(createCollapseKey(plan), new CollapsablePlan(plan, assumedMetaValuesTuple));
		}
		
		// Create grouper to collect collapsable plans
		TupleGrouper grouper = new TupleGrouper();
		List<TupleGrouper.Column<String>> grouperCols = Lists.newArrayList();
		grouper.setReturnDontCares(true);
		for(Datum metaDatum : allMeta) {
			// Columns are added in allMeta order, so the i-th tuple position lines up with the
			// i-th column.
			grouperCols.add(grouper.addColumn(String.class, Lists.newArrayList(allMetaValues.get(metaDatum)), true));
		}
		
		// Perform grouping process
		for(Map.Entry<Object, Collection<CollapsablePlan>> entry : collapseGroups.asMap().entrySet()) {
			// ArrayListMultimap.asMap holds its values as lists, so this cast holds.
			List<CollapsablePlan> group = (List<CollapsablePlan>) entry.getValue();
			if(group.isEmpty()) {
				assert false : "Should never be empty";
				continue;
			}
			
			// Add to the grouper all the group tuples
			for(CollapsablePlan plan : group) {
				// Tuples were built in allMeta order, matching the column order.
				grouper.addTuple(plan.assumedMetaValuesTuple, true);
			}
			
			// Now group
			List<TupleGrouper.Tuple> tuples = grouper.group();
			for(TupleGrouper.Tuple tuple : tuples) {
				// Transform tuple to assumed meta values map
				ImmutableMap.Builder<Datum,Set<String>> builder = ImmutableMap.builder();
				int i = 0;
				for(Datum metaDatum : allMeta) {
					// Walks allMeta in the same order the columns were added. A null set leaves
					// the datum out of the assumed map.
					Set<String> values = tuple.get(grouperCols.get(i++));
					if(values!=null) {
						builder.put(metaDatum, values);
					}
				}
				Map<Datum,Set<String>> collapsedAssumedMetaValues = builder.build();
				
				// Create plan
				Plan collapsedPlan = extendFrom(
						group.get(0).plan,
						Optional.<Gate>absent(), Optional.<Gate>absent(), Optional.of(collapsedAssumedMetaValues)); 
				
				// Add to result
				result.add(collapsedPlan);
			}
		}
		
		return result.build();
	}

	/**
	 * Covers every field except the assumed meta values, flows and build trace. Plans with equal
	 * keys differ at most in those.
	 */
	private static Object createCollapseKey(Plan plan) {
		// Positional key, so that equal values in different fields are not confused
		return ImmutableList.of(
			plan.entryGate,
			plan.exitGate,
			plan.fixedMetaValues,
			plan.renewedMetaValues,
			plan.nodeRenewedFreshData,
			plan.nodeRenewedData,
			plan.nodeFreshData,
			plan.neededInputs,
			plan.executedNodes,
			plan.forkVectors);
	}

	/**
	 * Creates a new plan using plan as template and with given updated attributes.
	 */
	public static Plan extendFrom(Plan plan,
			Optional<Gate> newEntryGate,
			Optional<Gate> newExitGate,
			Optional<Map<Datum, Set<String>>> newAssumedMetaValues) {
		Preconditions.checkNotNull(plan);
		Preconditions.checkNotNull(newEntryGate);
		Preconditions.checkNotNull(newExitGate);
		Preconditions.checkNotNull(newAssumedMetaValues);
		
		// An absent option keeps the template's value.
		Gate entryGate = newEntryGate.or(plan.getEntryGate());
		Gate exitGate = newExitGate.or(plan.getExitGate());
		Map<Datum, Set<String>> assumedMetaValues = newAssumedMetaValues.or(plan.getAssumedMetaValues());
		
		// The unions rebuild the full renewed and fresh sets, which the constructor splits back
		// into the same three parts.
		Set<Datum> nodeRenewedData = Sets.union(plan.nodeRenewedData, plan.nodeRenewedFreshData);
		Set<Datum> nodeFreshData = Sets.union(plan.nodeFreshData, plan.nodeRenewedFreshData);
		Plan result = new Plan(
				entryGate,
				exitGate,
				assumedMetaValues,
				plan.fixedMetaValues,
				plan.renewedMetaValues,
				nodeRenewedData,
				nodeFreshData,
				plan.neededInputs,
				plan.executedNodes,
				plan.forkVectors);
		// Flows and build trace are shared with the template, not rebuilt. They are set after
		// construction because the constructor takes neither.
		result.flows = plan.flows;
		result.buildTrace = plan.buildTrace;				
		return result;
	}
}
