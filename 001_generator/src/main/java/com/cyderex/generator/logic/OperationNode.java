/*
 * Builds the run-model graph node for an operation component and works out the data it reads and
 * writes. Nodes are obtained through the ModelProvider's createOrRetrieveNode, keyed by a kind
 * string and the component element. Both factories use ofIFComponent, which collects inputs from
 * flow bindings, form properties and self-updated parameters. It records the result bean and
 * session parameters as outputs, and each enclosing XOR sub-page as a meta condition. The panel
 * variant also adds master flow activations, the panel refresh and, in some cases, validation
 * errors as inputs.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.Explorer;

import java.util.EnumSet;
import java.util.Set;

import org.dom4j.Element;

class OperationNode extends WebappNode implements IFComponentAwareNode {

	private final Element ifComp;
	/**
	 * Null until the first getIncomingFlows call, which fills it once; later calls return the same
	 * set.
	 */
	private Set<Element> incomingFlows = null;

	protected OperationNode(String id, Element ifComp) {
		super(id);
		this.ifComp = ifComp;
	}


	@Override
	public Element getIFComponent() {
		return ifComp;
	}

	/**
	 * Validation errors become an input only for a view component that has validation and at least
	 * one validation flow.
	 */
	static OperationNode ofPanelComponent(final Element panelComp, final ModelProvider mp) {
		return mp.createOrRetrieveNode("operation-panelComponent",
				panelComp,
				new ModelProvider.Init<OperationNode>() {
					@Override
					public OperationNode initNode() {
						Explorer xp = mp.getExplorer();
						OperationNode n = ofIFComponent(panelComp, false, mp);
						// Add master flow activations and panel refresh as inputs
						for (Element masterFlow : xp.panelPropagation()
								.getMasterNavigationFlows(panelComp)) {
							n.addInput(WebappDatum.ofMasterNavigationFlowActivation(masterFlow));
						}
						n.addInput(WebappDatum.ofPanelRefresh());
						if (ViewComponentElements.is(panelComp) &&
								xp.validation().hasValidation(panelComp) &&
								!xp.validation().getValidationFlows(panelComp).isEmpty()) {
							n.addInput(WebappDatum.ofValidationErrors(panelComp));
						}
						return n;
					}
		});
	}

	/**
	 * A chain component counts as a chain entry when it is among its chain's entry components, and
	 * this decides whether its inputs come straight from its input parameters.
	 */
	static OperationNode ofChainComponent(final Element chainComp, final ModelProvider mp) {
		return mp.createOrRetrieveNode("operation-chainComponent",
				chainComp,
				new ModelProvider.Init<OperationNode>() {
					@Override
					public OperationNode initNode() {
						Explorer xp = mp.getExplorer();
						Set<Element> chainEntryComps = xp.chains().getEntryComponents(chainComp);
						boolean isChainEntry = chainEntryComps.contains(chainComp);
						OperationNode n = ofIFComponent(chainComp, isChainEntry, mp);
						return n;
					}
		});
	}

	private static OperationNode ofIFComponent(Element ifComp, boolean isChainEntry, ModelProvider mp) {
		assert ifComp != null;
		Explorer xp = mp.getExplorer();
		Iterable<Element> enteringFlows = xp.intModel().getEnteringFlows(ifComp);
		Iterable<Element> exitingFlows = xp.intModel().getExitingFlows(ifComp);
		// Self-updated input parameters start here and are removed once a flow binds them, and
		// whatever is left is added as an input afterwards. For example, with a self-updated p and
		// a plain q and no flow binding either, p still becomes an input and q does not.
		Set<WebappDatum> missingSelfInputs = Sets.newLinkedHashSet();
		for (WebappDatum d : WebappDatum.ofInputParameters(ifComp, mp)) {
			if (d.isSelfUpdated()) {
				missingSelfInputs.add(d);
			}
		}
		// The node id is "o$" followed by the component's id attribute.
		OperationNode n = new OperationNode("o$" + ifComp.attributeValue("id"), ifComp);
		n.addSourceElement(ifComp);
		// A chain entry with no entering flows takes all its input parameters as inputs; flows,
		// form properties and the self-updated fill-in are skipped in this case.
		if (isChainEntry && Iterables.isEmpty(enteringFlows)) {
			// operation is an entry in chain and does not have incoming flows, we use directly the chain input
			for (WebappDatum d : WebappDatum.ofInputParameters(ifComp, mp)) {
				n.addInput(d);
			}
		} else {
			// operation inputs
			for (Element enteringFlow : enteringFlows) {
				for (WebappDatum d : WebappDatum.ofFlowTargets(enteringFlow, 
						WebappDatum.BindingDestinationType.TARGET, 
						EnumSet.of(WebappDatum.Target.COMPONENT_INPUT), mp)) {
					n.addInput(d);
					if (d.isSelfUpdated()) {
						missingSelfInputs.remove(d);
					}
				}

			}
			for (Element exitingFlow : exitingFlows) {
				// Exiting flows are read from their SOURCE side, yet what they bind still counts
				// as component input.
				for (WebappDatum d : WebappDatum.ofFlowTargets(exitingFlow, 
						WebappDatum.BindingDestinationType.SOURCE, 
						EnumSet.of(WebappDatum.Target.COMPONENT_INPUT), mp)) {
					n.addInput(d);
					if (d.isSelfUpdated()) {
						missingSelfInputs.remove(d);
					}
				}
			}
			if (ViewComponentElements.is(ifComp)) {
				// view component: the form properties are inputs too
				for (String formPropertyName : xp.intModel().getFormProperties(ifComp)) {
					n.addInput(WebappDatum.ofFormProperty(formPropertyName, mp));
				}
			}
			for (WebappDatum d : missingSelfInputs) {
				n.addInput(d);
			}
		}

		// result bean
		WebappDatum resultBeanOutput = WebappDatum.ofResultBean(ifComp);
		// The outputs below are added in both input branches.
		n.addOutput(resultBeanOutput);

		// session parameters
		for (String name : xp.intModel().getAffectedSessionParameters(ifComp)) {
			WebappDatum sessionParamOutput = WebappDatum.ofSessionParameter(name);
			n.addOutput(sessionParamOutput);
		}

		// Each ancestor XOR sub-page adds a condition pairing the parent XOR page's datum with
		// that sub-page's id.
		for (Element subPage : MElements.getAncestorXorSubPages(ifComp)) {
			Element xorPage = subPage.getParent();
			n.addMetaCondition(
					WebappDatum.ofXorPage(xorPage),
					subPage.attributeValue("id"));
		}

		return n;
	}

	@Override
	protected Set<Datum> getRenewedOutputs(NodeSpurs spurs,
			AnalyzeContext analyzeContext) {
		// Every output is renewed on each run, whatever the spurs and context.
		return getOutputs();
	}

	@Override
	protected Set<Element> getIncomingFlows(AnalyzeContext analyzeContext){
		if (incomingFlows==null) {
			// Assumes the context is a GenerationContext; any other context fails with
			// ClassCastException.
			Explorer xp = ((GenerationContext)analyzeContext).getExplorer();
			Iterable<Element> allIncomingFlows = 
					xp.intModel().getEnteringFlows(
							ifComp, 
							FlowType.NAVIGATION, 
							FlowType.DATA);
			// Keeps entering navigation and data flows except those whose ignoreReachable
			// attribute is exactly "true"; a missing attribute or any other value keeps the flow.
			incomingFlows = ImmutableSet.copyOf(Iterables.filter(allIncomingFlows,
					new Predicate<Element>() {
						@Override
						public boolean apply(Element flow) {
							return !("true".equals(flow.attributeValue("ignoreReachable")));
						}
					}));
		}
		return incomingFlows;
	}
	@Override
	protected GraphWriter.Group buildGraphNodeGroup(GraphWriter graphWriter,
			GraphWriter.Group parentGroup, NodeGraphOptions options) {
		// Operation nodes are drawn inside the "Operations" group as green filled records.
		GraphWriter.Group g = parentGroup.getGroup("Operations");
		g.setNodeAttribute("shape", "record");
		g.setNodeAttribute("style", "filled");
		g.setNodeAttribute("fillcolor", "green");
		return g;
	}
}
