package com.cyderex.model.query;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.WRPageCollectorElements;
import com.cyderex.model.query.ParameterBindingInfo.TargetType;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * How the components of a panel are computed when the panel is entered, read from the flows
 * that enter them:
 * <ul>
 * <li>an <em>access</em> component is entered from outside its top panel only, so it is
 * computed first;</li>
 * <li>a <em>history</em> component is entered by a flow of its own (or has a self-updated input),
 * so it starts from its previous state;</li>
 * <li>a <em>context-free</em> component is entered by no flow of another element;</li>
 * <li>a <em>multi-condition</em> component is entered from several elements, one of them at
 * least in its panel;</li>
 * <li>a <em>hoisted</em> component is an input page collector, which feeds the others;</li>
 * <li>a <em>context-init</em> component writes session parameters.</li>
 * </ul>
 */
public class PanelPropagationExplorer {

	private final Explorer explorer;

	public PanelPropagationExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	public boolean isAccess(Element panelComp) {
		Element panel = getTopPanel(panelComp);
		boolean fromOutside = false;
		for (Element source : getEnteringSources(panelComp)) {
			if (MElements.getClosestTopPanel(source).orNull() == panel) {
				return false;
			}
			fromOutside = true;
		}
		return fromOutside;
	}

	public boolean isHistory(Element panelComp) {
		if (Iterables.contains(getEnteringSources(panelComp), panelComp)) {
			return true;
		}
		for (Object param : panelComp.elements(IntModelExplorer.INPUT_PARAMETER)) {
			if ("true".equals(((Element) param).attributeValue("selfUpdated"))) {
				return true;
			}
		}
		return false;
	}

	public boolean isContextFree(Element panelComp) {
		for (Element source : getEnteringSources(panelComp)) {
			if (source != panelComp) {
				return false;
			}
		}
		return true;
	}

	public boolean isContextInit(Element panelComp) {
		if (explorer.intModel().getAffectedSessionParameters(panelComp).iterator().hasNext()) {
			return true;
		}
		for (Element flow : explorer.intModel().getExitingFlows(panelComp, FlowType.DATA)) {
			for (ParameterBindingInfo info : explorer.intModel().getParameterBindingInfos(flow)) {
				if (info.getTargetType() == TargetType.SESSION_PARAMETER) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isHoisted(Element panelComp) {
		return WRPageCollectorElements.is(panelComp) && "input".equals(panelComp.attributeValue("type"));
	}

	public boolean isMultiCondition(Element panelComp) {
		Element panel = getTopPanel(panelComp);
		int sources = 0;
		boolean fromPanel = false;
		for (Element source : getEnteringSources(panelComp)) {
			if (source != panelComp) {
				sources++;
				fromPanel |= MElements.getClosestTopPanel(source).orNull() == panel;
			}
		}
		return sources > 1 && fromPanel;
	}

	/**
	 * Whether following the flow activates its target (a navigation flow), rather than only
	 * propagating data to it (a data flow).
	 */
	public boolean isActivatingFlow(Element flow) {
		return FlowElements.getType(flow) != FlowType.DATA;
	}

	/**
	 * The navigation flows of master panels that enter the component.
	 */
	public Iterable<Element> getMasterNavigationFlows(Element panelComp) {
		Element panel = getTopPanel(panelComp);
		ImmutableList.Builder<Element> flows = ImmutableList.builder();
		for (Element flow : explorer.intModel().getEnteringFlows(panelComp, FlowType.NAVIGATION)) {
			Element sourcePanel = MElements.getClosestTopPanel(flow).orNull();
			if (sourcePanel != panel && MasterPanelElements.is(sourcePanel)) {
				flows.add(flow);
			}
		}
		return flows.build();
	}

	/**
	 * The bindings that following the flow propagates again, besides its own: those of the
	 * flows that, inside the top panel of its source, lead to the source, directly or not.
	 */
	public Iterable<ParameterBindingInfo> getRedundantParameterBindingInfos(Element flow) {
		Preconditions.checkArgument(FlowElements.is(flow), "Not a flow - %s", flow);
		return explorer.getCache().get(flow, new Cache.Initializer1<Element, List<ParameterBindingInfo>>() {
			@Override
			public List<ParameterBindingInfo> init(Element flow) {
				Element source = FlowElements.getSourceFloating(flow);
				Optional<Element> panel = MElements.getClosestTopPanel(source);
				if (!panel.isPresent()) {
					return ImmutableList.of();
				}
				ImmutableList.Builder<ParameterBindingInfo> infos = ImmutableList.builder();
				Set<Element> visited = Sets.newHashSet();
				Deque<Element> toVisit = Lists.newLinkedList();
				toVisit.add(source);
				while (!toVisit.isEmpty()) {
					Element comp = toVisit.poll();
					if (!visited.add(comp)) {
						continue;
					}
					for (Element upstream : explorer.intModel().getEnteringFlows(comp, FlowType.NAVIGATION, FlowType.DATA)) {
						Element upstreamSource = FlowElements.getSourceFloating(upstream);
						if (upstream != flow && MElements.getClosestTopPanel(upstreamSource).orNull() == panel.get()) {
							infos.addAll(explorer.intModel().getParameterBindingInfos(upstream));
							toVisit.add(upstreamSource);
						}
					}
				}
				return infos.build();
			}
		});
	}

	/** The elements that the flows entering the component leave from. */
	private Iterable<Element> getEnteringSources(Element panelComp) {
		Set<Element> sources = Sets.newLinkedHashSet();
		for (Element flow : explorer.intModel().getEnteringFlows(panelComp)) {
			sources.add(FlowElements.getSourceFloating(flow));
		}
		return sources;
	}

	private static Element getTopPanel(Element panelComp) {
		Optional<Element> panel = MElements.getClosestTopPanel(panelComp);
		Preconditions.checkArgument(panel.isPresent(), "Not in a panel - %s", panelComp);
		return panel.get();
	}
}
