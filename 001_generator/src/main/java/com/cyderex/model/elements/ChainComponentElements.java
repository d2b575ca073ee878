package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.FlowType;
import com.google.common.base.Preconditions;

/**
 * Chain components, which run outside panels: operations, {@code Action}s, {@code Module}s,
 * floating events, port definitions and {@code WRChainCollector}s.
 */
public final class ChainComponentElements {

	private ChainComponentElements() {
	}

	public static boolean is(@Nullable Element e) {
		return OperationElements.is(e) || ActionElements.is(e) || ModuleElements.is(e)
				|| FloatingEventElements.is(e) || PortDefinitionElements.is(e) || WRChainCollectorElements.is(e);
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a chain component - %s", e);
	}

	/**
	 * Whether the chain component may run on the side of a chain: no navigation, success or
	 * error flow leaves it (nor its events and ports), so it is only fed and read by data flows.
	 */
	public static boolean isSidePlaceable(Element chainComp) {
		checkArgument(chainComp);
		return !hasControlExit(chainComp);
	}

	private static boolean hasControlExit(Element e) {
		if (MElements.getOutgoingFlows(e, FlowType.NOT_DATA).iterator().hasNext()) {
			return true;
		}
		for (Object child : e.elements()) {
			Element attached = (Element) child;
			if (!FlowElements.is(attached) && hasControlExit(attached)) {
				return true;
			}
		}
		return false;
	}
}
