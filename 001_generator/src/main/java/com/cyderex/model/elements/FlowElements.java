package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.FlowType;
import com.cyderex.model.problems.MalformedModelException;
import com.google.common.base.Preconditions;

/**
 * Flows: {@code NavigationFlow}, {@code DataFlow}, {@code SuccessFlow}, {@code ErrorFlow}. A
 * flow is nested in its source and names its target by id in {@code @to}.
 */
public final class FlowElements {

	private FlowElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "NavigationFlow", "DataFlow", "SuccessFlow", "ErrorFlow");
	}

	/**
	 * The immediate source of the flow: its parent (an event, port, operation, collector...).
	 */
	public static Element getSource(Element flow) {
		Preconditions.checkArgument(is(flow), "Not a flow - %s", flow);
		return flow.getParent();
	}

	/**
	 * The floating element the flow starts from (component, panel, chain component...).
	 */
	public static Element getSourceFloating(Element flow) {
		return MElements.getClosestFloating(getSource(flow));
	}

	/**
	 * The element whose {@code @id} is the flow's {@code @to}.
	 * 
	 * @throws MalformedModelException if there is none
	 */
	public static Element getTarget(Element flow) {
		Preconditions.checkArgument(is(flow), "Not a flow - %s", flow);
		Element target = Trees.findById(flow, flow.attributeValue("to"));
		if (target == null) {
			throw new MalformedModelException(String.format("Flow target not found - %s", flow));
		}
		return target;
	}

	/**
	 * The floating element the flow leads to (the target itself, or the element it is attached to).
	 */
	public static Element getTargetFloating(Element flow) {
		return MElements.getClosestFloating(getTarget(flow));
	}

	/**
	 * The kind of the flow (never {@link FlowType#NOT_DATA}).
	 */
	public static FlowType getType(Element flow) {
		Preconditions.checkArgument(is(flow), "Not a flow - %s", flow);
		switch (flow.getName()) {
		case "NavigationFlow":
			return FlowType.NAVIGATION;
		case "DataFlow":
			return FlowType.DATA;
		case "SuccessFlow":
			return FlowType.SUCCESS;
		default:
			return FlowType.ERROR;
		}
	}
}
