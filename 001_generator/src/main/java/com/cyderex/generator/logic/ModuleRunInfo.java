/*
 * Describes a module placed in a chain: it records whether the runtime helper treats the module as
 * ensemble-acting, reported through isAjax, and turns the module's output ports into exiting flows
 * and following components for the base class.
 */
package com.cyderex.generator.logic;

import static com.cyderex.model.elements.MElements.getOutgoingFlows;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.FlowType;

import org.dom4j.Element;

public class ModuleRunInfo extends AbstractChainComponentRunInfo {
	
	private final boolean ajax;
	
	public ModuleRunInfo(Element module, ChainRunInfo chainRunInfo, ModelProvider modelProvider) {
		super(module, chainRunInfo, modelProvider);
		// The flag is read from runtimeHelper before releaseHelpers is called at the end of
		// construction.
		this.ajax = runtimeHelper.isEnsembleActingModule(module);
		releaseHelpers();
	}

	@Override
	protected void computeExitingFlows(Optional<Element> actionDef,
			ImmutableList.Builder<AbstractChainComponentRunInfo.ExitingFlow> exitingFlows,
			ImmutableSet.Builder<String> followingComponentIds) {
		// Each output port yields result code success.<definition id>; for definition ok with
		// navigation flow f1 and data flows d1 and d2, this adds (f1, success.ok, false), (d1,
		// success.ok, true) and (d2, success.ok, true).
		for (Element port : Elements.elementIterable(chainComp, "OutputPort")) {
			Element portDef = xp.getById(port, "definition");
			String portDefId = portDef.attributeValue("id");
			// Only the first navigation flow of a port is used; every data flow is added and its
			// target recorded as a following component.
			Element navFlow = Iterables.getFirst(getOutgoingFlows(port, FlowType.NAVIGATION), null);
			if (navFlow != null) {
				String flowId = navFlow.attributeValue("id");
				String resultCode = "success." + portDefId;
				exitingFlows.add(new ExitingFlow(flowId, resultCode, false));
			}
			for (Element dataFlow : getOutgoingFlows(port, FlowType.DATA)) {
				String flowId = dataFlow.attributeValue("id");
				String resultCode = "success." + portDefId;
				exitingFlows.add(new ExitingFlow(flowId, resultCode, true));
				addTargetFollowingComponent(dataFlow, followingComponentIds);
			}
		}
	}
	
	public final Element getModule() {
		return getChainComponent();
	}

	@Override
	public final boolean isAjax() {
		return ajax;
	}

	@Override
	public boolean isFlowHistoryRecorded() {
		return true;
	}
	
	@Override
	protected String getLabel() {
		return "Module";
	}

}
