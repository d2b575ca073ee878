/*
 * Computes which external input data the nodes of one chain model need, either each node's own
 * inputs or those plus every input reachable downstream through the chain's flows.
 * computeLocalInputs gives each analyzer node its own external inputs. computeChainedInputs walks
 * each entry-to-exit flow backwards and links one shared ChainedNodeInputs per step to the inputs
 * of the step after it; the last step links to an object holding the local inputs of the models
 * beyond the flow's gates. Chained sets are then resolved lazily through those links and cached in
 * soft references. computeConfidentialInputs separately collects entry-gate outputs that a panel's
 * producer nodes report as confidential.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.collect.Collector;
import com.cyderex.commons.collect.ImmutableSetCollector;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.FlowCollection;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.ModelRef;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Node.Vector;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.generator.runmodel.analysis.Flow.Step;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

class ChainModelComputer extends WebappModelComputer {

	/**
	 * Chain element from which each public method looks up the chain model through the model
	 * provider; the constructor rejects null.
	 */
	private final Element contextChainComp;

	ChainModelComputer(Element contextChainComp, ModelProvider modelProvider) {
		super(modelProvider);
		this.contextChainComp = Preconditions.checkNotNull(contextChainComp);
	}

	/**
	 * Each node the chain analyzer reports gets a LocalNodeInputs, so hasChained is false and
	 * getChained throws for every value in this map.
	 */
	public Map<Node, NodeInputs> computeLocalInputs() {
		ChainModel chainModel = modelProvider.getChainModel(contextChainComp);
		Analyzer chainAnalyzer = modelProvider.getAnalyzer(chainModel);
		Map<Node, NodeInputs> nodeInputsByNode = Maps.newHashMap();
		for (Node node : chainAnalyzer.getAllNodes()) {
			Set<Datum> localInputData = computeNodeLocalInputData(node);
			nodeInputsByNode.put(node, new LocalNodeInputs(localInputData));
		}
		return Collections.unmodifiableMap(nodeInputsByNode);
	}

	public Map<Node, NodeInputs> computeChainedInputs() {
		ChainModel chainModel = modelProvider.getChainModel(contextChainComp);
		Analyzer chainAnalyzer = modelProvider.getAnalyzer(chainModel);
		Map<Step, NodeInputs> nodeInputsByStep = Maps.newHashMap();
		Map<ModelRef<?>, NodeInputs> nodeInputsByModel = Maps.newHashMap();
		
		// Flows sharing the same entry and exit vectors share one terminal NodeInputs, so their
		// step objects end in the same object.
		Map<Pair<Vector, Vector>, NodeInputs> exitNodeInputsByVectors = Maps.newHashMap();
		// Kept across all exit gates, so an entry gate handled for the first exit gate still
		// counts when later entry gates are checked for the next exit gate.
		Set<Gate> processedEntryGates = 
			Sets.newHashSetWithExpectedSize(chainModel.getEntryGates().size());
		for (Gate exitGate : chainModel.getExitGates()) {
			for (Gate entryGate : chainModel.getEntryGates()) {
				// skip entry gates made avoidable by the ones already processed
				if (isAvoidableEntryGateForInputs(entryGate, 
						processedEntryGates, chainAnalyzer)) {
					continue;
				}				
				// Added before its flows are walked so later landmark entry gates can be judged
				// avoidable against it.
				processedEntryGates.add(entryGate);
				FlowCollection flows =
					chainAnalyzer.getFlowsBetween(entryGate, exitGate);
				for (Flow flow : flows.get()) {
					Pair<Vector, Vector> vectors = 
						Pair.of(flow.getEntryVector(), flow.getExitVector());
					NodeInputs exitNodeInputs = exitNodeInputsByVectors.get(vectors);
					if (exitNodeInputs == null) {
						exitNodeInputs = createExitNodeInputs(nodeInputsByModel, 
								flow.getEntryVector(), flow.getExitVector());
						exitNodeInputsByVectors.put(vectors, exitNodeInputs);
					}
					addFlowInputs(nodeInputsByStep, flow, exitNodeInputs);
				}
			}
		}
		// A node stepped by several steps is merged below. For steps A and B it becomes Union(A,
		// B); a third step C flattens that union into Union(A, B, C) rather than nesting it.
		Map<Node, NodeInputs> nodeInputsByNode = 
			Maps.newHashMapWithExpectedSize(nodeInputsByStep.size());
		for (Map.Entry<Step, NodeInputs> entry : nodeInputsByStep.entrySet()) {
			Step step = entry.getKey();
			NodeInputs nodeInputs = entry.getValue();
			for (Node node : step.getSteppedNodes()) {
				NodeInputs previousNodeInputs = nodeInputsByNode.put(node, nodeInputs);
				if (previousNodeInputs != null) {
					nodeInputsByNode.put(node, 
							new UnionNodeInputs(previousNodeInputs, nodeInputs));
				}
			}
		}
		return Collections.unmodifiableMap(nodeInputsByNode);
	}

	/**
	 * Checks if the given entry gate can be avoided for input calculation,
	 * given the entry gates already processed.
	 * Only entry gates referring to a landmark model can be avoided.
	 * 
	 * @param entryGate
	 * 			the possible avoidable entry gate
	 * @param processedEntryGates
	 * 			the processed entry gates
	 * @param chainAnalyzer
	 * 			the analyzer of the chain
	 * 
	 * @return
	 * 			true if the given entry gate should be avoided, false otherwise
	 */
	private boolean isAvoidableEntryGateForInputs(Gate entryGate, 
			Set<Gate> processedEntryGates,
			Analyzer chainAnalyzer) {
		assert(entryGate != null);
		assert(entryGate.isEntry());

		// Only gates whose external model is a landmark can be skipped; every other entry gate is
		// always processed.
		if (!(entryGate.getExternalModelRef() instanceof LandmarkModel.Ref)) {
			return false;
		}
		// The gate is removed from the set so that, if it was already processed for an earlier
		// exit gate, it is not judged avoidable by itself.
		return chainAnalyzer.isAvoidableEntry(entryGate, 
				Sets.difference(processedEntryGates, ImmutableSet.of(entryGate)));
	}

	/**
	 * Landmark entry gates are skipped. For a panel, an entry-gate output is added once as soon as
	 * any WebappNode producer in the panel reports it confidential; the labelled continue stops
	 * checking the other producers. Chain or other model types throw AnalyzeException.
	 */
	public Set<Datum> computeConfidentialInputs() {
		ImmutableSet.Builder<Datum> result = ImmutableSet.builder();
		ChainModel chainModel = modelProvider.getChainModel(contextChainComp);
		for (Gate entryGate : chainModel.getEntryGates()) {
			WebappModel activationModel = getExternalModel(entryGate);
			if (activationModel instanceof LandmarkModel) {
				continue;
			}
			if (activationModel instanceof PanelModel) {
				Analyzer panelAnalyzer = getAnalyzer(activationModel);
				nextInput: for (Datum input : entryGate.getOutputs()) {
					for (Node producerNode : panelAnalyzer.getDataProducers(input)) {
						if (producerNode instanceof WebappNode) {
							if (((WebappNode) producerNode)
									.isConfidentialOutput(input, panelAnalyzer.getAnalyzeContext())) {
								result.add(input);
								continue nextInput;
							}
						}
					}
				}
			}
			else if (activationModel instanceof ChainModel) {
				throw new AnalyzeException(
					"Unable to compute parameters across multiple chain models");
			}
			else {
				throw new AnalyzeException("Unknown target model type " + activationModel.getClass());
			}
		}
		return result.build();
	}

	/**
	 * Walks the flow from its last step to its first, linking each step's inputs to those of the
	 * step after it. For steps S1, S2, S3: S3 links to exitNodeInputs, S2 to S3, and S1 to S2, so
	 * S1's chained set gathers the local inputs of all three steps plus the exit inputs.
	 */
	private void addFlowInputs(Map<Step, NodeInputs> nodeInputsMap, 
						Flow flow, NodeInputs exitNodeInputs) {
        assert nodeInputsMap != null;
        assert flow != null;
        NodeInputs nextNodeInputs = exitNodeInputs;
        Iterator<Step> iter = flow.reverseIterator();
        while (iter.hasNext()) {
			Step step = iter.next();
			ChainedNodeInputs nodeInputs = getOrCreateStepNodeInputs(nodeInputsMap, step);
			nodeInputs.addNextNodeInputs(nextNodeInputs);
			nextNodeInputs = nodeInputs;
        }
	}

	/**
	 * The terminal inputs of a flow are the local inputs of the model beyond the exit gate, joined
	 * with those of the model behind the entry gate when the two references differ.
	 */
	private NodeInputs createExitNodeInputs(Map<ModelRef<?>, NodeInputs> modelNodeInputsMap, 
					Vector entryVector, Vector exitVector) {
        assert entryVector != null && entryVector.getNode() instanceof Gate &&
        		((Gate) entryVector.getNode()).isEntry();
        assert exitVector != null && exitVector.getNode() instanceof Gate &&
	    		((Gate) exitVector.getNode()).isExit();
        ModelRef<?> targetModelRef = ((Gate) exitVector.getNode()).getExternalModelRef();
        ModelRef<?> sourceModelRef = ((Gate) entryVector.getNode()).getExternalModelRef();
		NodeInputs targetLocalInputs = getOrCreateExternalModelInputs(modelNodeInputsMap, 
																	targetModelRef);
		// Same model on both sides: the single shared object is returned instead of a union of it
		// with itself.
		if (sourceModelRef.equals(targetModelRef)) {
			return targetLocalInputs;
		}
		NodeInputs sourceLocalInputs = getOrCreateExternalModelInputs(modelNodeInputsMap, 
																sourceModelRef);
		return new UnionNodeInputs(targetLocalInputs, sourceLocalInputs);
	}

	/**
	 * The cast holds because only this method stores values in this map. The reference must be a
	 * WebappModel.Ref. Each model's inputs are computed on first request and reused afterwards.
	 */
	private ChainedNodeInputs getOrCreateExternalModelInputs(
					Map<ModelRef<?>, NodeInputs> modelNodeInputsMap, 
					ModelRef<?> ref) {
		ChainedNodeInputs nodeInputs = (ChainedNodeInputs) modelNodeInputsMap.get(ref);
		// computed lazily, once per model reference
		if (nodeInputs == null) {
			Set<Datum> localInputData = 
				computeModelLocalInputData(((WebappModel.Ref) ref).getModel(modelProvider));
			modelNodeInputsMap.put(ref, nodeInputs = new ChainedNodeInputs(localInputData));
		}
		return nodeInputs;
	}

	/**
	 * Landmarks give an empty set. Panels give all entrance input data of their analyzer. Chain
	 * models and unknown types throw AnalyzeException.
	 */
	private Set<Datum> computeModelLocalInputData(Model model) {
		ImmutableSet.Builder<Datum> localInputs = ImmutableSet.builder();
		// there are no model parameters for landmarks
		if (!(model instanceof LandmarkModel)) {
			if (model instanceof PanelModel) {
				Analyzer panelAnalyzer = getAnalyzer(model);
				localInputs.addAll(AbstractPanelRunInfo.getAllEntranceInputData(panelAnalyzer));
			}
			else if (model instanceof ChainModel) {
				throw new AnalyzeException(
					"Unable to compute parameters across multiple chain models");
			}
			else {
				throw new AnalyzeException("Unknown target model type " + model.getClass());
			}
		}
		return localInputs.build();
	}

	/**
	 * One ChainedNodeInputs per step, shared by every flow whose step is an equal map key; each
	 * such flow adds its own next link to it.
	 */
	private ChainedNodeInputs getOrCreateStepNodeInputs(Map<Step, NodeInputs> nodeInputsMap, 
						Step step) {
		ChainedNodeInputs nodeInputs = (ChainedNodeInputs) nodeInputsMap.get(step);
		if (nodeInputs == null) {
			Set<Datum> localInputData = computeStepLocalInputData(step);
			nodeInputsMap.put(step, nodeInputs = new ChainedNodeInputs(localInputData));
		}
		return nodeInputs;
	}

	private Set<Datum> computeStepLocalInputData(Step step) {
		ImmutableSetCollector<Datum> inputsCollector = ImmutableSetCollector.create();
		for (Node node : step.getSteppedNodes()) {
			addNodeLocalInputData(inputsCollector, node);
		}
		return inputsCollector.build();
	}
	
	private Set<Datum> computeNodeLocalInputData(Node node) {
		ImmutableSetCollector<Datum> inputsCollector = ImmutableSetCollector.create();
		addNodeLocalInputData(inputsCollector, node);
		return inputsCollector.build();
	}

	/**
	 * Inputs that WebappDatum.isExternalInput rejects are left out.
	 */
	private void addNodeLocalInputData(Collector<Datum> collector, Node node) {
		// only the external inputs of the node are collected
		for (Datum input : node.getInputs()) {
			if (WebappDatum.isExternalInput(input)) {
				collector.add(input);
			}
		}
	}


	/**
	 * getChained may be called only when hasChained returns true.
	 */
	interface NodeInputs {

		Set<Datum> getLocal();
		
		boolean hasChained();
		
		Set<Datum> getChained();
	}

	/**
	 * Stores an immutable copy of the local inputs. By default it has no chained inputs, and
	 * getChained throws.
	 */
	private abstract static class ConcreteNodeInputs implements NodeInputs {

		private final Set<Datum> localInputs;

		private ConcreteNodeInputs(Set<Datum> localInputs) {
			this.localInputs = ImmutableSet.copyOf(localInputs);
		}
		
		@Override
		public Set<Datum> getLocal() {
			return localInputs;
		}
		
		@Override
		public boolean hasChained() {
			return false;
		}
		
		@Override
		public Set<Datum> getChained() {
			throw new UnsupportedOperationException(
				"Chained node inputs are not available");
		}

	}

	private static final class LocalNodeInputs extends ConcreteNodeInputs {
		
		private LocalNodeInputs(Set<Datum> localInputs) {
			super(localInputs);
		}

		@Override
		public String toString() {
			return getLocal().toString();
		}

	}

	/**
	 * Holds its own local inputs and links to the inputs of the following steps. Its chained set
	 * is its local set plus the union of the chained sets of the linked inputs.
	 */
	private static final class ChainedNodeInputs extends ConcreteNodeInputs {

		/**
		 * Identity-based, so adding the same object twice creates one link.
		 */
		private final Set<NodeInputs> nextNodeInputs = Sets.newIdentityHashSet();
		private Reference<Set<Datum>> cachedChainedInputs = null;

		private ChainedNodeInputs(Set<Datum> localInputs) {
			super(localInputs);
		}
		
		private void addNextNodeInputs(NodeInputs nodeInputs) {
			assert(nodeInputs != null);
			// The cache is cleared only when a new link is actually added.
			boolean changed = nextNodeInputs.add(nodeInputs);
			if (changed) {
				cachedChainedInputs = null; // invalidate the cache
			}
		}
		
		@Override
		public boolean hasChained() {
			return true;
		}
		
		@Override
		public Set<Datum> getChained() {
			Set<Datum> chainedInputs = null;
			if (cachedChainedInputs != null) {
				chainedInputs = cachedChainedInputs.get();
			}
			// Recomputed when nothing is cached or the garbage collector has cleared the soft
			// reference.
			if (chainedInputs == null) {
				// an empty placeholder stops re-entrant calls on cyclic chains
				cachedChainedInputs = new SoftReference<Set<Datum>>(
						ImmutableSet.<Datum>of());
				// While this runs, a recursive call that reaches this object again through a cycle
				// returns the empty placeholder. The cycle ends, but the object reached that way
				// contributes none of its own inputs to that path.
				chainedInputs = computeChainedInputs();
				cachedChainedInputs = new SoftReference<Set<Datum>>(chainedInputs);
			}
			return chainedInputs;
		}
		
		private Set<Datum> computeChainedInputs() {			
			Set<Datum> result = null;
			// With no links, or when every linked chained set is empty, the local set itself is
			// returned without copying.
			if (!nextNodeInputs.isEmpty()) {
				for (NodeInputs nodeInputs : nextNodeInputs) {
					Set<Datum> nodeChainedInputs = nodeInputs.getChained();
					if (!nodeChainedInputs.isEmpty()) {
						if (result == null) {
							result = Sets.newHashSet();
						}
						result.addAll(nodeChainedInputs);
					}
				}
				if (result != null) {
					result.addAll(getLocal());
					return Collections.unmodifiableSet(result);
				}
			}
			return getLocal();

		}
		
		@Override
		public String toString() {
			return getChained().toString();
		}

	}

	/**
	 * Joins several NodeInputs and flattens nested unions into one component set. Both merged sets
	 * are computed on first use and cached in soft references.
	 */
	private static final class UnionNodeInputs implements NodeInputs {

		private final Set<NodeInputs> componentNodeInputs;
		private final boolean chained;
		private Reference<Set<Datum>> cachedLocalInputs = null;
		private Reference<Set<Datum>> cachedChainedInputs = null;

		private UnionNodeInputs(NodeInputs... nodeInputs) {
			boolean chained = true;
			ImmutableSet.Builder<NodeInputs> builder = ImmutableSet.builder();
			for (NodeInputs n : nodeInputs) {
				if (n instanceof UnionNodeInputs) {
					builder.addAll(((UnionNodeInputs) n).componentNodeInputs);
				}
				else {
					builder.add(n);
				}
				// The union counts as chained only if every component is chained. Otherwise
				// getChained would call getChained on a component that throws.
				if (!n.hasChained()) {
					chained = false;
				}
			}
			this.componentNodeInputs = builder.build();
			this.chained = chained;
		}
		
		@Override
		public Set<Datum> getLocal() {
			Set<Datum> localInputs = null;
			if (cachedLocalInputs != null) {
				localInputs = cachedLocalInputs.get();
			}
			if (localInputs == null) {
				localInputs = mergeSets(componentNodeInputs,
					new Function<NodeInputs, Set<Datum>>() {
						@Override
						public Set<Datum> apply(NodeInputs input) {
							return input.getLocal();
						}
				});
				cachedLocalInputs = new SoftReference<Set<Datum>>(localInputs);
			}
			return localInputs;
		}
		
		@Override
		public boolean hasChained() {
			return chained;
		}
		
		@Override
		public Set<Datum> getChained() {
			Set<Datum> chainedInputs = null;
			if (cachedChainedInputs != null) {
				chainedInputs = cachedChainedInputs.get();
			}
			if (chainedInputs == null) {
				chainedInputs = mergeSets(componentNodeInputs,
					new Function<NodeInputs, Set<Datum>>() {
						@Override
						public Set<Datum> apply(NodeInputs input) {
							return input.getChained();
						}
				});
				cachedChainedInputs = new SoftReference<Set<Datum>>(chainedInputs);
			}
			return chainedInputs;
		}

		/**
		 * Returns an unmodifiable union of the non-empty sets, or an empty set when all of them
		 * are empty, so all-empty inputs cost no new HashSet.
		 */
		private Set<Datum> mergeSets(Iterable<NodeInputs> nodeInputs, 
				Function<NodeInputs, Set<Datum>> setRetriever) {
			// the result set is created only when some input set is not empty
			Set<Datum> result = null;
			for (Set<Datum> set : Iterables.transform(nodeInputs, setRetriever)) {
				if (!set.isEmpty()) {
					if (result == null) {
						result = Sets.newHashSet();
					}
					result.addAll(set);
				}
			}
			if (result != null) {
				return Collections.unmodifiableSet(result);
			}
			return Collections.<Datum> emptySet();
		}
		
		@Override
		public String toString() {
			// A chained union prints its chained set; any other union prints its local set,
			// because getChained would throw.
			if (chained) {
				return getChained().toString();
			}
			return getLocal().toString();
		}
	}

}
