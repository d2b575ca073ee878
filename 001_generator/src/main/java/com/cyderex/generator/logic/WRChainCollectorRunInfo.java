/*
 * Run-info for a synthetic chain collector. Its exits are the first outgoing navigation-or-success
 * flow, recorded as a "success" exit with the flag false, and every outgoing data flow, recorded
 * as a "success" exit with the flag true. Each data flow's target is also registered as a
 * following component. Flow history is always recorded.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;

import org.dom4j.Element;

/** Run-info of a synthetic chain collector. */
public class WRChainCollectorRunInfo extends AbstractChainComponentRunInfo {

  public WRChainCollectorRunInfo(
      Element chainCollector,
      ChainRunInfo chainRunInfo,
      ModelProvider modelProvider) {
    super(chainCollector, chainRunInfo, modelProvider);
    releaseHelpers();
  }

  @Override
  protected void computeExitingFlows(
      Optional<Element> actionDef,
      ImmutableList.Builder<ExitingFlow> exitingFlows,
      ImmutableSet.Builder<String> followingComponentIds) {

    // Only the first matching flow is used and any others are ignored. With none, no navigation
    // exit is added.
    Element navFlow =
        Iterables.getFirst(
            MElements.getOutgoingFlows(chainComp, FlowType.NAVIGATION, FlowType.SUCCESS), null);
    if (navFlow != null) {
      String flowId = navFlow.attributeValue("id");
      exitingFlows.add(new ExitingFlow(flowId, "success", false));
    }

    for (Element dataFlow : MElements.getOutgoingFlows(chainComp, FlowType.DATA)) {
      String flowId = dataFlow.attributeValue("id");
      // Unlike the navigation flow, each data flow also adds its target to followingComponentIds.
      exitingFlows.add(new ExitingFlow(flowId, "success", true));
      addTargetFollowingComponent(dataFlow, followingComponentIds);
    }
  }

  public final Element getWRChainCollector() {
    return getChainComponent();
  }

  @Override
  public boolean isFlowHistoryRecorded() {
    // Unconditional for this component type.
    return true;
  }

  @Override
  protected String getLabel() {
    return "Synthetic Chain Collector";
  }
}
