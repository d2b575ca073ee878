package com.cyderex.generator.logic;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.model.FlowType;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Runtime information about a chain. This object mantains references to objects
 * internal to the generator.
 */
public class ChainRunInfo extends AbstractRunInfo {
	
	/**
	 * A chain parameter.
	 */
	public static final class ChainParam implements Comparable<ChainParam> {
		/**
		 * Create a new chain parameter.
		 * @param id the parameter id.
		 */
		private ChainParam(String id) {
			this(id, false);
		}
		/**
		 * Create a new chain parameter.
		 * @param id the parameter id.
		 * @param confidential true if the parameter is confidential.
		 */
		private ChainParam(String id, boolean confidential) {
			this(id, confidential, null);
		}
		/**
		 * Create a new chain parameter.
		 * @param id the parameter id.
		 * @param confidential true if the parameter is confidential.
		 * @param componentId id of the component that uses this parameter, if any.
		 */
		private ChainParam(String id, boolean confidential, String componentId) {
			this.id = id;
			this.confidential = confidential;
			this.componentId = componentId;
		}
		/**
		 * @return the parameter id.
		 */
		public String getId() {
			return id;
		}
		/**
		 * @return true if the parameter is confidential.
		 */
		public boolean isConfidential() {
			return confidential;
		}
		/**
		 * Returns the id of a component associated to this parameter.
		 * @return the id of the component associated to this parameter, or null if none.
		 */
		public String getComponentId() {
			return componentId;
		}
		@Override
		public int compareTo(ChainParam o) {
			// Orders by id first, then by component id; a null component id sorts like the empty
			// string, so it comes before any non-empty one.
			int compareResult = id.compareTo(o.id);
			if (compareResult == 0) {
				String u1 = componentId != null ? componentId : "";
				String u2 = o.componentId != null ? o.componentId : "";
				return u1.compareTo(u2);
			}
			return compareResult;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof ChainParam)) return false;
			ChainParam that = (ChainParam) obj;
			if (!id.equals(that.id)) return false;
			if (!Objects.equal(componentId, that.componentId)) return false;
			return true;
		}
		@Override
		public int hashCode() {
			// Uses the id alone, which stays consistent with equals because equal parameters
			// always share an id. Parameters with the same id and different components share a
			// hash bucket.
			return id.hashCode();
		}
		@Override
		public String toString() {
			// A parameter with no component prints as "null:<id>".
			return componentId + ":" + id;
		}
		private final String id;
		private final boolean confidential;
		private final String componentId;
	}
	
	/**
	 * Creates a new chained info.
	 * @param sampleChainComp a component in the chain to analyze.
	 * @param modelProvider the model provider to use during analysis.
	 */
	public ChainRunInfo(Element sampleChainComp, ModelProvider modelProvider) {
		super(modelProvider);
		
		Preconditions.checkNotNull(sampleChainComp);
		
		this.chainId = xp.chains().getChainId(sampleChainComp);
		this.chainModel = modelProvider.getChainModel(sampleChainComp);
		this.chainAnalyzer = modelProvider.getAnalyzer(chainModel);
		ImmutableMap.Builder<Element, Set<ChainParam>> localParametersBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<Element, Set<ChainParam>> chainedParametersBuilder = ImmutableMap.builder();
		// Must run before releaseHelpers below, because addChainParams reads chainAnalyzer to find
		// each datum's consumer.
		computeParameters(sampleChainComp, localParametersBuilder, chainedParametersBuilder);
		this.localParameters = localParametersBuilder.build();
		this.chainedParameters = chainedParametersBuilder.build();
		ImmutableSet.Builder<Element> forkComps = ImmutableSet.builder();
		Set<Node> forkNodes = chainAnalyzer.getForkNodes();
		for (Node node : chainAnalyzer.getAllNodes()) {
			if (!(node instanceof IFComponentAwareNode)) {
				continue;
			}
			Element ifComp = ((IFComponentAwareNode)node).getIFComponent();
			if (ifComp == null) {
				continue;
			}
			// A component counts as forking if its node is a fork node of the analyzer or the
			// component declares an implicit join.
			if (forkNodes.contains(node) || xp.chains().hasImplicitJoin(ifComp)) {
				forkComps.add(ifComp);
			}
		}
		this.forkComps = forkComps.build();
		// From here chainAnalyzer is null, so every analyzer lookup has to happen above this line.
		releaseHelpers();
	}
	
	@Override
	protected void releaseHelpers() {
		super.releaseHelpers();
		// Drops the analyzer once construction is done; anything that reads chainAnalyzer
		// afterwards would fail with a null pointer.
		this.chainAnalyzer = null;
	}
	
	private void computeParameters(
			Element sampleChainComp,
			ImmutableMap.Builder<Element, Set<ChainParam>> localParamsByComp,
			ImmutableMap.Builder<Element, Set<ChainParam>> chainedParamsByComp) {
		Set<Element> sideComps = xp.chains().getSideComponents(sampleChainComp);
		ChainModelComputer computer = new ChainModelComputer(sampleChainComp, modelProvider);
		SetMultimap<Element, Datum> compLocalInputs = HashMultimap.create();
		SetMultimap<Element, Datum> compChainedInputs;
		// chained inputs are computed only outside of action definitions
		if (Elements.selectSingleElement(sampleChainComp, "ancestor::ActionDefinition") == null) {
			compChainedInputs = HashMultimap.create();
		} else {
			compChainedInputs = null;
		}
		Map<Node, ChainModelComputer.NodeInputs> inputsByNode;
		if (compChainedInputs != null) {
			inputsByNode = computer.computeChainedInputs();
		} else {
			inputsByNode = computer.computeLocalInputs();
		}
		for (Map.Entry<Node, ChainModelComputer.NodeInputs>  entry : inputsByNode.entrySet()) {
			Node node = entry.getKey();
			ChainModelComputer.NodeInputs nodeInputs = entry.getValue();
			if (!(node instanceof IFComponentAwareNode)) {
				continue;
			}
			Element nodeComp = ((IFComponentAwareNode)node).getIFComponent();
			if (nodeComp == null) {
				continue;
			}
			// Several nodes may map to one component; the multimap merges their inputs and
			// collapses duplicates.
			compLocalInputs.putAll(nodeComp, nodeInputs.getLocal());
			if (compChainedInputs != null) {
				compChainedInputs.putAll(nodeComp, nodeInputs.getChained());
			}
		}
		
		Set<Datum> confidentialInputs = computer.computeConfidentialInputs();
		// Shared by the local and chained passes, so one Datum always yields the same ChainParam.
		// Its confidentiality and component are fixed when it is first seen.
		Map<Datum, ChainParam> allParams = Maps.newHashMap();
		for (Element chainComp : xp.chains().getAllComponents(sampleChainComp)) {
			Set<Datum> localInputs;
			if (compLocalInputs.containsKey(chainComp)) {
				// Copied because side-component inputs are added below, and adding to the live
				// multimap view would change compLocalInputs.
				localInputs = Sets.newLinkedHashSet(compLocalInputs.get(chainComp));
			} else {
				localInputs = Sets.newLinkedHashSet();
			}
			// Side components also take external inputs from entering data flows that target
			// component inputs or session parameters.
			if (sideComps.contains(chainComp)) {
				for (Element flow: xp.intModel().getEnteringFlows(chainComp, FlowType.DATA)) {
					for (WebappDatum d: WebappDatum.ofFlowTargets(flow, WebappDatum.BindingDestinationType.TARGET,
							EnumSet.of(WebappDatum.Target.COMPONENT_INPUT, WebappDatum.Target.SESSION_PARAMETER),
							modelProvider)) {
						if (WebappDatum.isExternalInput(d)) {
							localInputs.add(d);
						}
					}
				}
			}
			// The set builder drops equal entries. A url fragment with the same id as a fixed
			// parameter below, and no component, ends up once.
			ImmutableSet.Builder<ChainParam> params = ImmutableSet.builder();
			addChainParams(params, localInputs, confidentialInputs, allParams);
			// Url fragment tokens become parameters with no component and no confidential flag.
			for (String urlFragment : Elements2.attributeTokens(chainComp, "urlFragment")) {
				params.add(new ChainParam(urlFragment));
			}
			
			if (!xp.chains().getStartingPanels(chainComp).isEmpty()) {
				params.add(new ChainParam("link"));
				params.add(new ChainParam("cmplink"));
				params.add(new ChainParam("sp"));
				params.add(new ChainParam("smc"));
			}
			Element parentHybridModuleDef = Elements.selectSingleElement(chainComp, "ancestor::HybridModuleDefinition");
			// The "" default makes a missing contentPage count as empty.
			if (parentHybridModuleDef != null &&
					Strings.isNullOrEmpty(parentHybridModuleDef.attributeValue("contentPage", ""))) {
				params.add(new ChainParam("mc"));
			}
			localParamsByComp.put(chainComp, params.build());
		}
		if (compChainedInputs != null) {
			for (Element chainComp : xp.chains().getAllComponents(sampleChainComp)) {
				Set<Datum> chainedInputs;
				if (compChainedInputs.containsKey(chainComp)) {
					// A read-only view of the multimap's set; compChainedInputs is not modified
					// after this point.
					chainedInputs = Collections.unmodifiableSet(compChainedInputs.get(chainComp));
				} else {
					// Components with no chained inputs get an empty set, so getChainedParameters
					// does not throw for them.
					chainedInputs = ImmutableSet.of();
				}
				ImmutableSet.Builder<ChainParam> params = ImmutableSet.builder();
				addChainParams(params, chainedInputs, confidentialInputs, allParams);
				chainedParamsByComp.put(chainComp, params.build());
			}
		}
	}
	
	private void addChainParams(ImmutableSet.Builder<ChainParam> params, Set<Datum> inputs,
			Set<Datum> allConfidentialInputs, Map<Datum, ChainParam> allParams) {
		// These checks run only when assertions are enabled.
		assert params != null;
		assert inputs != null;
		assert allParams != null;
		for (Datum input : inputs) {
			// Only used when the parameter is first created; later lookups reuse the cached
			// confidentiality.
			boolean confidential = allConfidentialInputs.contains(input);
			ChainParam param = allParams.get(input);
			if (param == null) {
				// Takes the first consumer in the analyzer's iteration order. With no consumer, or
				// one without a component, the parameter has no component id.
				Node consumer = Iterables.getFirst(chainAnalyzer.getDataConsumers(input), null);
				Element consumerComp = (consumer instanceof IFComponentAwareNode) ?
						((IFComponentAwareNode)consumer).getIFComponent() : null;
				if (consumerComp != null) {
					param = new ChainParam(input.getId(), confidential, consumerComp.attributeValue("id"));
				} else {
					param = new ChainParam(input.getId(), confidential);
				}
				allParams.put(input, param);
			}
			params.add(param);
		}
	}
	
	/**
	 * Return the parameters used by the given component.
	 * @param chainComp the component.
	 * @return the parameters.
	 * @throws IllegalArgumentException if the component has no known local parameters.
	 */
	Set<ChainParam> getLocalParameters(Element chainComp) {
		// Only components returned by getAllComponents for this chain have entries.
		Preconditions.checkArgument(localParameters.containsKey(chainComp),
				"Chain component has no known local parameters - %s", chainComp);
		return localParameters.get(chainComp);
	}
	
	/**
	 * Return the parameters published by the given component which are used
	 * by subsequent components in the chain.
	 * @param chainComp the component.
	 * @return the parameters.
	 * @throws IllegalArgumentException if the component has no known chained parameters.
	 */
	Set<ChainParam> getChainedParameters(Element chainComp) {
		Preconditions.checkArgument(chainedParameters.containsKey(chainComp),
				"Chain components has no known chained parameters - %s", chainComp);
		return chainedParameters.get(chainComp);
	}
	
	/**
	 * Returns if a component creates an implicit
	 * fork during the generation of the chain.
	 * @param chainComp the component.
	 * @return true if the component is forking.
	 */
	boolean isForkComponent(Element chainComp) {
		return forkComps.contains(chainComp);
	}

	@Override
	public void dumpDebugInfo(File directory) {
		if (directory == null) {
			return;
		}
		// Each chain writes into its own subdirectory named by the chain id.
		directory = new File(directory, chainId + "/ChainRunInfo");
		writeGraph(chainModel, new File(directory, "ChainModel.dot"));
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Chain ")
			.append(chainId)
			.append(" run information")
			.toString();
	}
	
	private final String chainId;
	private final ChainModel chainModel;
	private final Map<Element, Set<ChainParam>> localParameters;
	private final Map<Element, Set<ChainParam>> chainedParameters;
	private final Set<Element> forkComps;
	private Analyzer chainAnalyzer;
}
