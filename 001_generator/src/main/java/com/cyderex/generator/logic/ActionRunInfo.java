/*
 * Run information for an action component: it adds URL fragments and derives exiting flows from
 * the action's success and error events. The superclass constructor runs first and calls
 * computeExitingFlows while the explorer is still set. This constructor then builds the fragments
 * and calls releaseHelpers, so later explorer lookups on this object fail.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;

import java.util.List;

import org.dom4j.Element;

public class ActionRunInfo extends AbstractChainComponentRunInfo {

	private final List<String> urlFragments;
	
	public ActionRunInfo(Element action, ChainRunInfo chainRunInfo, ModelProvider modelProvider) {
		super(action, chainRunInfo, modelProvider);
		
		ImmutableList.Builder<String> urlFragments = ImmutableList.builder();
		String actionId = action.attributeValue("id");
		// Each urlFragment token is prefixed with the action id; for example, action "a1" with
		// tokens p and q gives "a1.p" and "a1.q".
		for (String paramId : Elements2.attributeTokens(action, "urlFragment")) {
			urlFragments.add(new StringBuilder().append(actionId).append(".").append(paramId).toString());
		}
		this.urlFragments =  urlFragments.build();
		
		// Must stay last, because the steps above and the superclass constructor need xp.
		releaseHelpers();
	}

	/**
	 * All success events are handled before all error events. For each event, its followed
	 * navigation flow is added first, if it has one, and then each of its outgoing data flows.
	 * Each data flow also offers its target as a following component.
	 */
	@Override
	protected void computeExitingFlows(
			Optional<Element> actionDef,
			ImmutableList.Builder<ExitingFlow> exitingFlows,
			ImmutableSet.Builder<String> followingComponentIds) {
		
		for (Element successEvent : ActionElements.getSuccessEvents(chainComp)) {
			// The id of the event's port definition forms the result code; for example, definition
			// "ok" gives "success.ok".
			Element portDef = xp.getById(successEvent, "definition");
			String portDefId = portDef.attributeValue("id");
			Element navFlow = EventElements.getFollowedFlow(successEvent).orNull();
			if (null != navFlow) {
				String flowId = navFlow.attributeValue("id");
				String resultCode = new StringBuilder().append("success.").append(portDefId).toString();
				exitingFlows.add(new ExitingFlow(flowId, resultCode, false));
			}
			for (Element dataFlow : MElements.getOutgoingFlows(successEvent, FlowType.DATA)) {
				String flowId = dataFlow.attributeValue("id");
				String resultCode = new StringBuilder().append("success.").append(portDefId).toString();
				exitingFlows.add(new ExitingFlow(flowId, resultCode, true));
				addTargetFollowingComponent(dataFlow, followingComponentIds);
			}
		}
		
		// Same as the success loop, but the result codes use the prefix "error.".
		for (Element errorEvent : ActionElements.getErrorEvents(chainComp)) {
			Element portDef = xp.getById(errorEvent, "definition");
			String portDefId = portDef.attributeValue("id");
			Element navFlow = EventElements.getFollowedFlow(errorEvent).orNull();
			if (null != navFlow) {
				String flowId = navFlow.attributeValue("id");
				String resultCode = new StringBuilder().append("error.").append(portDefId).toString();
				exitingFlows.add(new ExitingFlow(flowId, resultCode, false));
			}
			for (Element dataFlow : MElements.getOutgoingFlows(errorEvent, FlowType.DATA)) {
				String flowId = dataFlow.attributeValue("id");
				String resultCode = new StringBuilder().append("error.").append(portDefId).toString();
				exitingFlows.add(new ExitingFlow(flowId, resultCode, true));
				addTargetFollowingComponent(dataFlow, followingComponentIds);
			}
		}
		
	}
	
	public final Element getAction() {
		return getChainComponent();
	}

	@Override
	public List<String> getUrlFragments() {
		return urlFragments;
	}

	/**
	 * Actions always record flow history.
	 */
	@Override
	public boolean isFlowHistoryRecorded() {
		return true;
	}

	@Override
	protected String getLabel() {
		return "Action";
	}
	
	
	
}
