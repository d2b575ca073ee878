/*
 * Precomputes, at construction, how one chain component from a dom4j model is wired at run time:
 * its chain parameters, the secondary flows and components that lead into it, the data flows
 * arriving from its side components, and the flows that leave it with their result codes. The
 * constructor fills these in a fixed order and stores each as an immutable collection. Subclasses
 * supply the exiting flows through computeExitingFlows and may override computeEnteringFlows. All
 * lookups go through the inherited explorer `xp`, so they finish inside the constructor.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.WRChainCollectorElements;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public abstract class AbstractChainComponentRunInfo extends AbstractElementRunInfo {

	/**
	 * One flow leaving the component, with the result code that selects it and whether it carries
	 * data (true) or navigation (false). Ordering compares ids only, so two flows with the same id
	 * and different codes compare as 0.
	 */
	public static final class ExitingFlow implements Comparable<ExitingFlow> {
		private final String id;
		private final String resultCode;
		private final boolean data;
		/**
		 * A null id or resultCode fails at once with a NullPointerException from checkNotNull.
		 */
		protected ExitingFlow(String id, String resultCode, boolean data) {
			this.id = Preconditions.checkNotNull(id);
			this.resultCode = Preconditions.checkNotNull(resultCode);
			this.data = data;
		}
		public String getId() {
			return id;
		}
		public String getResultCode() {
			return resultCode;
		}
		public boolean isData() {
			return data;
		}
		@Override
		public int compareTo(ExitingFlow o) {
			return id.compareTo(o.id);
		}
	}
	
	protected final Element chainComp;
	protected final String chainCompId;
	private final Set<ChainRunInfo.ChainParam> parameters;
	private final Set<String> secondaryEnteringFlowIds;
	private final Set<String> precedingEnteringFlowIds;
	private final Set<String> precedingComponentIds;
	private final Set<String> followingComponentIds;
	private final List<ExitingFlow> exitingFlows;
	
	
	protected AbstractChainComponentRunInfo(Element chainComp, ChainRunInfo chainRunInfo, ModelProvider modelProvider) {
		super(chainComp, modelProvider);
		assert ChainComponentElements.is(chainComp) :
			"Must be a chain component";
		Preconditions.checkNotNull(chainRunInfo);
		
		this.chainComp = chainComp;
		// Null when the element has no id attribute.
		this.chainCompId = chainComp.attributeValue("id", null);
		
		// A component with no ActionDefinition ancestor gets both local and chained parameters;
		// inside one, only local ones. The immutable set keeps first-insertion order and drops a
		// parameter that appears in both sets.
		if (null == Elements.selectSingleElement(chainComp, "ancestor::ActionDefinition")) {
			Set<ChainRunInfo.ChainParam> localParameters = chainRunInfo.getLocalParameters(chainComp);
			Set<ChainRunInfo.ChainParam> chainedParameters = chainRunInfo.getChainedParameters(chainComp);
			this.parameters = ImmutableSet.<ChainRunInfo.ChainParam>builder().addAll(localParameters).addAll(chainedParameters).build();
		} else {
			this.parameters = ImmutableSet.copyOf(chainRunInfo.getLocalParameters(chainComp));
		}
		
		// Linked sets keep the order computeEnteringFlows finds and drop repeated ids before the
		// immutable copies are taken.
		Set<String> secondaryEnteringFlowIds = Sets.newLinkedHashSet();
		Set<String> precedingComponentIds = Sets.newLinkedHashSet();
		computeEnteringFlows(secondaryEnteringFlowIds, precedingComponentIds);
		
		this.secondaryEnteringFlowIds = ImmutableSet.copyOf(secondaryEnteringFlowIds);
		this.precedingComponentIds = ImmutableSet.copyOf(precedingComponentIds);
		
		// Absent when no action definition encloses the component; subclasses receive it as it is.
		Optional<Element> actionDef = MElements.getClosestActionDefinition(chainComp);
		
		ImmutableList.Builder<ExitingFlow> exitingFlows = ImmutableList.builder();
		ImmutableSet.Builder<String> followingComponentIds = ImmutableSet.builder();
		// This call runs inside the superclass constructor, so a subclass override executes before
		// that subclass's own fields are assigned; it can rely only on fields set above, such as
		// chainComp and xp.
		computeExitingFlows(actionDef, exitingFlows, followingComponentIds);
		
		this.exitingFlows = exitingFlows.build();
		this.followingComponentIds = followingComponentIds.build();
		
		// Only entering DataFlow elements whose floating source is one of this component's side
		// components are kept; navigation flows and flows from other sources are skipped.
		Set<Element> sideComps = xp.chains().getSideComponents(chainComp);
		ImmutableSet.Builder<String> precedingEnteringFlowIds = ImmutableSet.builder();
		for (Element flow : xp.intModel().getEnteringFlows(chainComp)) {
			if (!"DataFlow".equals(flow.getName())) continue;
			if (!sideComps.contains(FlowElements.getSourceFloating(flow))) continue;
			precedingEnteringFlowIds.add(flow.attributeValue("id"));
		}
		
		this.precedingEnteringFlowIds = precedingEnteringFlowIds.build();
		
		
	}

	/**
	 * Default collection of secondary activating flow ids and secondary preceding component ids
	 * into the caller's sets.
	 */
	protected void computeEnteringFlows(Set<String> secondaryEnteringFlowIds, Set<String> precedingComponentIds) {
		for (Element flow : xp.chains().getSecondaryActivatingFlows(chainComp)) {
			secondaryEnteringFlowIds.add(flow.attributeValue("id"));
		}
		for (Element precedingComp : xp.chains().getSecondaryPrecedingComponents(chainComp)) {
			precedingComponentIds.add(precedingComp.attributeValue("id"));
		}
	}
	
	protected abstract void computeExitingFlows(
			Optional<Element> actionDef,
			ImmutableList.Builder<ExitingFlow> exitingFlows,
			ImmutableSet.Builder<String> followingComponentIds);
	
	/**
	 * Records the data flow's floating target only when it is a WR chain collector or a
	 * side-placeable chain component; any other target is ignored. The assertion is checked only
	 * when assertions are enabled.
	 */
	protected final void addTargetFollowingComponent(Element dataFlow, ImmutableSet.Builder<String> followingComponentIds) {
		assert "DataFlow".equals(dataFlow.getName());
		Element target = FlowElements.getTargetFloating(dataFlow);
		if (WRChainCollectorElements.is(target) || 
			(ChainComponentElements.is(target) && ChainComponentElements.isSidePlaceable(target))) {
			followingComponentIds.add(target.attributeValue("id"));
		}
	}
	
	public final Element getChainComponent() {
		return chainComp;
	}
	public Set<ChainRunInfo.ChainParam> getParameters() {
		return parameters;
	}
	public Set<String> getSecondaryEnteringFlowIds() {
		return secondaryEnteringFlowIds;
	}
	public Set<String> getPrecedingEnteringFlowIds() {
		return precedingEnteringFlowIds;
	}
	public Set<String> getPrecedingComponentIds() {
		return precedingComponentIds;
	}
	public Set<String> getFollowingComponentIds() {
		return followingComponentIds;
	}
	public List<ExitingFlow> getExitingFlows() {
		return exitingFlows;
	}
	/**
	 * False by default; subclasses may override.
	 */
	public boolean isAjax() {
		return false;
	}
	
	public abstract boolean isFlowHistoryRecorded();	
	
	/**
	 * For example, label "Action" and id "a1" give "Action a1 run information". A null id prints
	 * as "null".
	 */
	@Override
	public final String toString() {
		return new StringBuilder().append(getLabel()).append(" ").append(chainCompId).append(" run information").toString();
	}
	protected abstract String getLabel();
	
	
	
}
