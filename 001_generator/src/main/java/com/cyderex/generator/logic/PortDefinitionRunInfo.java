/*
 * Run info for a port definition element inside a chain. computeExitingFlows reports the first
 * navigation or success flow and every data flow as exiting flows, each with outcome "success".
 * Only data-flow targets are registered as following components. Flow history is always recorded
 * for this component.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;

import org.dom4j.Element;

public class PortDefinitionRunInfo extends AbstractChainComponentRunInfo {
	public PortDefinitionRunInfo(Element portDef, ChainRunInfo chainRunInfo,
			ModelProvider modelProvider) {
		super(portDef, chainRunInfo, modelProvider);
		releaseHelpers();
	}

	@Override
	protected void computeExitingFlows(Optional<Element> actionDef,
			ImmutableList.Builder<ExitingFlow> exitingFlows,
			ImmutableSet.Builder<String> followingComponentIds) {
		// only the first navigation or success flow is considered
		Element navFlow = Iterables.getFirst(MElements.getOutgoingFlows(chainComp,
				FlowType.NAVIGATION, FlowType.SUCCESS), null);
		if (navFlow != null) {
			String flowId = navFlow.attributeValue("id");
			// The third argument is false for this navigation or success flow and true for each
			// data flow below.
			exitingFlows.add(new ExitingFlow(flowId, "success", false));
		}

		for (Element dataFlow : MElements.getOutgoingFlows(chainComp, FlowType.DATA)) {
			String flowId = dataFlow.attributeValue("id");
			exitingFlows.add(new ExitingFlow(flowId, "success", true));

			// Only data flows add their target here; the navigation or success flow above adds no
			// following component.
			addTargetFollowingComponent(dataFlow, followingComponentIds);
		}
	}

	public final Element getPortDefinition() {
		return getChainComponent();
	}

	@Override
	public boolean isFlowHistoryRecorded() {
		return true;
	}

	@Override
	protected String getLabel() {
		return "Port Definition";
	}
}
