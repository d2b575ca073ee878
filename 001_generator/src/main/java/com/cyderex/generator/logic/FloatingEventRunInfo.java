package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;

import org.dom4j.Element;

/**
 * Run information for a floating event in a chain: it lists the flows leaving the event and the
 * components they lead to. The followed navigation flow, if any, exits as "success" with the flag
 * false; each outgoing data flow exits as "success" with the flag true and adds its target as a
 * following component. Flow history is always recorded for these events.
 */
public class FloatingEventRunInfo extends AbstractChainComponentRunInfo {

  public FloatingEventRunInfo(Element event, 
                              ChainRunInfo chainRunInfo, 
                              ModelProvider modelProvider) {
    super(event, chainRunInfo, modelProvider);
    releaseHelpers();
  }

  @Override
  protected void computeExitingFlows(
                           Optional<Element> actionDef, 
                           ImmutableList.Builder<ExitingFlow> exitingFlows,
                           ImmutableSet.Builder<String> followingComponentIds) {
    
    // At most one navigation flow is followed; when there is none, no navigation exit is added.
    Element navFlow = EventElements.getFollowedFlow(chainComp).orNull();
    if (navFlow != null) {
      String flowId = navFlow.attributeValue("id");
      exitingFlows.add(new ExitingFlow(flowId, "success", false));
    }
    for (Element dataFlow : 
          MElements.getOutgoingFlows(chainComp, FlowType.DATA)) {
      String flowId = dataFlow.attributeValue("id");
      exitingFlows.add(new ExitingFlow(flowId, "success", true));
      // Only data-flow targets are registered as following components; the navigation flow adds an
      // exit but no following component.
      addTargetFollowingComponent(dataFlow, followingComponentIds);
    }
  }

  public final Element getEvent() {
    return getChainComponent();
  }

  @Override
  public boolean isFlowHistoryRecorded() {
    return true;
  }

  @Override
  protected String getLabel() {
    return "Floating Event";
  }

}
