/*
 * Computes, at construction, how an operation behaves in a chain at run time: the flows it can
 * leave through, each with its result code, and whether its flow history is recorded. Success and
 * error flows get their own codes, and each data flow is added once for every success code and
 * every error code. Flow history is recorded when the chain run info marks the operation as a fork
 * component.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;

import java.util.Set;

import org.dom4j.Element;

/** Describes the run-time behaviour of an operation. */
public class OperationRunInfo extends AbstractChainComponentRunInfo {

	private final boolean flowHistoryRecorded;

	public OperationRunInfo(Element operation, ChainRunInfo chainRunInfo, ModelProvider modelProvider) {
		super(operation, chainRunInfo, modelProvider);
		this.flowHistoryRecorded = chainRunInfo.isForkComponent(operation);
		releaseHelpers();
	}
	
	@Override
	protected void computeExitingFlows(
			Optional<Element> actionDef,
			ImmutableList.Builder<ExitingFlow> exitingFlows,
			ImmutableSet.Builder<String> followingComponentIds) {
		// The code comes from codeRef when that attribute exists, else from code. For example code
		// "ok" gives "success.ok", while no code, or an empty one, gives plain "success".
		Set<String> successResultCodes = Sets.newHashSet();
		for (Element successFlow : MElements.getOutgoingFlows(chainComp, FlowType.SUCCESS)) {
			String flowId = successFlow.attributeValue("id");
			String flowCode =
					successFlow.attributeValue("codeRef") != null
							? successFlow.attributeValue("codeRef")
							: successFlow.attributeValue("code");
			String resultCode = !Strings.isNullOrEmpty(flowCode) ? "success." + flowCode : "success";
			exitingFlows.add(new ExitingFlow(flowId, resultCode, false));
			successResultCodes.add(resultCode);
		}
		boolean successFlowsFound = !successResultCodes.isEmpty();
		// Without success flows the bare "success" code is still added, so data flows get a
		// success variant.
		if (!successFlowsFound) {
			successResultCodes.add("success");
		}
		
		Set<String> errorResultCodes = Sets.newHashSet();
		for (Element errorFlow : MElements.getOutgoingFlows(chainComp, FlowType.ERROR)) {
			String flowId = errorFlow.attributeValue("id");
			String flowCode =
					errorFlow.attributeValue("codeRef") != null
							? errorFlow.attributeValue("codeRef")
							: errorFlow.attributeValue("code");
			String resultCode = !Strings.isNullOrEmpty(flowCode) ? "error." + flowCode : "error";
			exitingFlows.add(new ExitingFlow(flowId, resultCode, false));
			errorResultCodes.add(resultCode);
		}
		boolean errorFlowsFound = !errorResultCodes.isEmpty();
		// Without error flows the bare "error" code is still added, so data flows get an error
		// variant.
		if (!errorFlowsFound) {
			errorResultCodes.add("error");
		}
		
		// For example, codes {success.ok} and {error} give data flow D the entries (D, success.ok,
		// true) and (D, error, true). The order within each group follows HashSet iteration, and
		// only data-flow targets are added to followingComponentIds here.
		for (Element dataFlow : MElements.getOutgoingFlows(chainComp, FlowType.DATA)) {
			String flowId = dataFlow.attributeValue("id");
			for (String resultCode : successResultCodes) {
				exitingFlows.add(new ExitingFlow(flowId, resultCode, true));
			}
			for (String resultCode : errorResultCodes) {
				exitingFlows.add(new ExitingFlow(flowId, resultCode, true));
			}
			addTargetFollowingComponent(dataFlow, followingComponentIds);
		}
	}

	public final Element getOperation() {
		return getChainComponent();
	}

	@Override
	public boolean isFlowHistoryRecorded() {
		return flowHistoryRecorded;
	}

	@Override
	protected String getLabel() {
		return "Operation";
	}
}
