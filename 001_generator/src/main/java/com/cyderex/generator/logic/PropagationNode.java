/*
 * Builds analysis-graph nodes that stand for data moving across one flow out of a panel, chain
 * component or chain collector. Each static factory asks ModelProvider.createOrRetrieveNode for a
 * node keyed by a kind string and a model element. Its initializer takes inputs from the flows
 * entering and leaving the component and outputs from the targets of the chosen flow or flows.
 * During analysis, getRenewedOutputs narrows outputs through the input-to-output couples recorded
 * by addDirect. getUnavailableOutputPolicy forces computed values for outputs flagged as possibly
 * large. getIncomingFlows caches, on first use, the navigation and data flows entering the
 * attached component.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.ParameterBindingInfo;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

class PropagationNode extends WebappNode implements IFComponentAwareNode {

	/**
	 * Component the node is attached to; for chain collector nodes this is the component before or
	 * after the collector, not the collector itself.
	 */
	private final Element ifComp;
	/**
	 * Flow the node models; null for chain collector nodes and implicit chain nodes.
	 */
	private final Element flow;

  /**
   * Outputs coming from redundant parameter bindings; only the panel factory fills it, and
   * isRedundantOutput reads it.
   */
  private Set<WebappDatum> redundantOutputs = Sets.newHashSet();
  /**
   * Outputs whose source output parameter is marked possiblyLarge; getUnavailableOutputPolicy
   * checks membership here.
   */
  private Set<WebappDatum> possiblyLargeOutputs = Sets.newHashSet();
	/**
	 * Holds both ends of every direct couple, so one set serves as the input test and as the
	 * output removal set in getRenewedOutputs.
	 */
	private Set<WebappDatum> directs = Sets.newHashSet();
  /**
   * Maps each direct input to its output; a second addDirect with the same input replaces the
   * mapping, but the earlier output stays in directs.
   */
  private Map<WebappDatum, WebappDatum> directMap = Maps.newHashMap();
  /**
   * Null until the first getIncomingFlows call, which fills it and reuses it afterwards.
   */
  private Set<Element> incomingFlows = null;

  protected PropagationNode(String id, Element ifComp, Element flow) {
    super(id);
    this.ifComp = ifComp;
    this.flow = flow;
  }

	@Override
	public Element getIFComponent() {
		return ifComp;
	}
	
	public Element getFlow() {
		return flow;
	}
	
	protected void addRedundantOutput(WebappDatum output) {
		Preconditions.checkNotNull(output);
		redundantOutputs.add(output);
	}

	/**
	 * Membership uses the datum's equals, so any equal Datum instance matches.
	 */
	boolean isRedundantOutput(Datum output) {
		return redundantOutputs.contains(output);
	}

	protected void addPossiblyLargeOutput(WebappDatum output) {
		Preconditions.checkNotNull(output);
		possiblyLargeOutputs.add(output);
	}

	/**
	 * Records a couple whose output is renewed only when its input is; both ends also land in
	 * directs.
	 */
	protected void addDirect(WebappDatum input, WebappDatum output) {
		Preconditions.checkNotNull(input);
		Preconditions.checkNotNull(output);
		directs.add(input);
		directs.add(output);
		directMap.put(input, output);
	}

	/**
	 * Node for a flow leaving a panel component, id "p$<panelId>_<flowId>", e.g. panel "pc1" and
	 * flow "f7" give "p$pc1_f7".
	 */
	static PropagationNode ofPanelComponentFlow(
      final Element flow, final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-panelComponentFlow", flow, 
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            Explorer xp = mp.getExplorer();
            // The flow's source is the panel, so the node is attached to the panel and not to the
            // flow's target.
            Element panelComp = FlowElements.getSourceFloating(flow);
            Iterable<Element> enteringFlows = xp.intModel().
            		getEnteringFlows(panelComp);
            Iterable<Element> exitingFlows = xp.intModel().
                getExitingFlows(panelComp);
            PropagationNode n = new PropagationNode(
                "p$" + panelComp.attributeValue("id") + "_" + 
                    flow.attributeValue("id"), panelComp, flow);
            n.addSourceElement(flow);
            // The panel refresh datum is always an input, before any binding-derived input.
            n.addInput(WebappDatum.ofPanelRefresh());
            for (Element enteringFlow : enteringFlows) {
              // Values bound into this panel by incoming flows, limited to component inputs and
              // passed values.
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(enteringFlow, 
                    WebappDatum.BindingDestinationType.TARGET, 
                    EnumSet.of(
                        WebappDatum.Target.COMPONENT_INPUT, 
                        WebappDatum.Target.PASSED), 
                    mp)) {
                n.addInput(d);
              }
            }
            for (Element exitingFlow : exitingFlows) {
              // Component inputs named as sources on outgoing flows are also needed to compute the
              // propagation.
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(exitingFlow, 
                    WebappDatum.BindingDestinationType.SOURCE, 
                    WebappDatum.Target.COMPONENT_INPUT, 
                    mp)) {
                n.addInput(d);
              }
            }										
            // Form properties count as inputs only when the panel is a view component.
            if (ViewComponentElements.is(panelComp)) {
              for (String formPropertyName :
                  xp.intModel().getFormProperties(panelComp)) {
                n.addInput(WebappDatum.ofFormProperty(formPropertyName, mp));
              }
            }

						// Session parameters read by this flow are inputs.
						for (WebappDatum d : WebappDatum.ofFlowSources(
								flow, WebappDatum.Source.SESSION_PARAMETER, mp)) {
							n.addInput(d);
						}
						// Outputs are whatever this flow writes into component inputs, session
						// parameters, passed values or variables.
						for (WebappDatum d : WebappDatum.ofFlowTargets(flow, EnumSet
								.of(WebappDatum.Target.COMPONENT_INPUT,
										WebappDatum.Target.SESSION_PARAMETER,
										WebappDatum.Target.PASSED, WebappDatum.Target.VARIABLE), mp)) {
							n.addOutput(d);
						}
						// Bindings listed as redundant for this flow are recorded separately with
						// the same four target kinds.
						for (ParameterBindingInfo binding : xp.panelPropagation()
								.getRedundantParameterBindingInfos(flow)) {
							for (WebappDatum d : WebappDatum.ofParameterBindingTarget(
									binding, null, EnumSet
											.of(WebappDatum.Target.COMPONENT_INPUT,
													WebappDatum.Target.SESSION_PARAMETER,
													WebappDatum.Target.PASSED,
													WebappDatum.Target.VARIABLE), mp)) {
								n.addRedundantOutput(d);
							}
						}
						// Only bindings from a component output can be flagged;
						// isPossiblyLargsSource checks the source parameter.
						for (WebappDatum.FlowBoundDatum boundDatum : WebappDatum
								.ofFlowTargetsWithInfo(flow,
										WebappDatum.Source.COMPONENT_OUTPUT, null,
										mp)) {
							if (isPossiblyLargsSource(boundDatum.bindingInfo, mp)) {
								n.addPossiblyLargeOutput(boundDatum.datum);
							}
						}
            // Parameter bindings passed straight through, session reads and session writes become
            // direct couples, so each output is renewed only when its own input is.
            for (WebappDatum.FlowBoundDataCouple passing : 
            		WebappDatum.ofFlowBindings(flow, 
            				WebappDatum.Source.PARAMETER_BINDING, 
            				WebappDatum.Target.PASSED, mp)) {
            	n.addDirect(passing.source, passing.target);
            }
            for (WebappDatum.FlowBoundDataCouple sessionRead : 
      				WebappDatum
      						.ofFlowBindings(flow, WebappDatum.Source.SESSION_PARAMETER,
      								null, mp)) {
      			n.addDirect(sessionRead.source, sessionRead.target);
      		}
      		for (WebappDatum.FlowBoundDataCouple sessionWrite : WebappDatum
      				.ofFlowBindings(flow, null, WebappDatum.Target.SESSION_PARAMETER,
      						mp)) {
      			n.addDirect(sessionWrite.source, sessionWrite.target);
      		}													
            // For each ancestor sub page, the node gets a meta condition on the enclosing xor page
            // keyed by that sub page's id.
            for (Element subPage : MElements.getAncestorXorSubPages(panelComp)) {
              Element xorPage = subPage.getParent();
              n.addMetaCondition(
                  WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
            }
            return n;
          }
        });
  }

  /**
   * Determines if a parameter binding source is marked as possibly large 
   * according to its own component (must be an output binding).
   */
  private static boolean isPossiblyLargsSource(
      ParameterBindingInfo bindingInfo, ModelProvider mp) {
    assert bindingInfo != null;
    Explorer xp = mp.getExplorer();
    // Sources other than component outputs are never considered large.
    if (!ParameterBindingInfo.SourceType.COMPONENT_OUTPUT.equals(
        bindingInfo.getSourceType())) {
      return false;
    }
    Element panelComp = xp.getById(bindingInfo.getSourceComponentId());
    Element foundOutputParamEl = null;
    // Linear search of the source component's output parameters by name; the first match wins.
    for (Element outputParamEl : xp.intModel().getOutputParameters(panelComp)) {
      if (bindingInfo.getSourceParam().equals( 
              outputParamEl.attributeValue("name"))) {
        foundOutputParamEl = outputParamEl;
        break;
      }
    }
    // An unknown parameter name means not large rather than an error.
    if (foundOutputParamEl == null) {
      return false;
    }
    // Only the exact attribute value "true" counts; a missing attribute gives false.
    return "true".equals(foundOutputParamEl.attributeValue("possiblyLarge"));
  }

  /**
   * Shares ofChainComponentChainFlow with the success and error variants, but its own key keeps
   * nodes for each flow kind apart.
   */
  static PropagationNode ofChainComponentNavigationFlow(final Element navFlow, 
      final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-chainComponentNavigationFlow", navFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            PropagationNode n = 
              PropagationNode.ofChainComponentChainFlow(navFlow, mp);
            return n;
          }
        });
  }

  /**
   * Same construction as the navigation variant, cached under the success-flow key.
   */
  static PropagationNode ofChainComponentSuccessFlow(final Element successFlow, 
      final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-chainComponentSuccessFlow", successFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            PropagationNode n = 
              PropagationNode.ofChainComponentChainFlow(successFlow, mp);
            return n;
          }
        });
  }

  /**
   * Same construction as the navigation variant, cached under the error-flow key.
   */
  static PropagationNode ofChainComponentErrorFlow(final Element errorFlow, 
      final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-chainComponentErrorFlow", errorFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            PropagationNode n = 
              PropagationNode.ofChainComponentChainFlow(errorFlow, mp);
            return n;
          }
        });
  }

  // (chain flow = navigation, success, error)
  private static PropagationNode ofChainComponentChainFlow(Element chainFlow, 
      final ModelProvider mp) {
    // Not cached itself; it is only reached through the three keyed wrappers above.
    assert chainFlow != null;
    assert "NavigationFlow".equals(chainFlow.getName())
        || "SuccessFlow".equals(chainFlow.getName())
        || "ErrorFlow".equals(chainFlow.getName());
    Explorer xp = mp.getExplorer();
    // The chain component is the flow's source, and the node is attached to it.
    Element chainComp = FlowElements.getSourceFloating(chainFlow);
    Iterable<Element> enteringFlows = xp.intModel().
        getEnteringFlows(chainComp);
    Iterable<Element> exitingFlows = xp.intModel().
        getExitingFlows(chainComp);
    // Data flows leaving the component are treated as siblings: they become source elements, and
    // their targets become outputs of this node as well.
    Iterable<Element> siblingFlows = xp.intModel().
        getExitingFlows(chainComp, FlowType.DATA);
    PropagationNode n = new PropagationNode( 
        "p$" + chainComp.attributeValue("id") + "_" + 
            chainFlow.attributeValue("id"), chainComp, chainFlow);
    n.addSourceElement(chainFlow);
    for (Element flow : siblingFlows) {
      n.addSourceElement(flow);
    }
    // A chain component contributes its result bean as an input, where a panel contributes its
    // refresh datum.
    n.addInput(WebappDatum.ofResultBean(chainComp));
    for (Element enteringFlow : enteringFlows) {
      for (WebappDatum d : 
        WebappDatum.ofFlowTargets(enteringFlow, 
            WebappDatum.BindingDestinationType.TARGET, 
            EnumSet.of(
                WebappDatum.Target.COMPONENT_INPUT, 
                WebappDatum.Target.PASSED), 
            mp)) {
        n.addInput(d);
      }
    }
    for (Element exitingFlow : exitingFlows) {
      for (WebappDatum d : 
        WebappDatum.ofFlowTargets(exitingFlow, 
            WebappDatum.BindingDestinationType.SOURCE, 
            WebappDatum.Target.COMPONENT_INPUT, 
            mp)) {
        n.addInput(d);
      }
    }
    for (WebappDatum d :
        WebappDatum.ofFlowTargets(chainFlow, 
            EnumSet.of(WebappDatum.Target.COMPONENT_INPUT, 
                WebappDatum.Target.SESSION_PARAMETER, 
                WebappDatum.Target.PASSED,
                WebappDatum.Target.VARIABLE), 
            mp)) {
      n.addOutput(d);
    }
    // Sibling outputs use the same four target kinds as the chain flow itself.
    for (Element dataFlow : siblingFlows) {
      for (WebappDatum d :
        WebappDatum.ofFlowTargets(dataFlow, 
            EnumSet.of(WebappDatum.Target.COMPONENT_INPUT, 
                WebappDatum.Target.SESSION_PARAMETER, 
                WebappDatum.Target.PASSED,
                WebappDatum.Target.VARIABLE), 
            mp)) {
        n.addOutput(d);
      }
    }
    return n;
  }

  /**
   * Node for a data flow from a chain collector to the component that follows it; it is attached
   * to that component and has no flow.
   */
  static PropagationNode ofPrecedingChainCollectorDataFlow(
      final Element dataFlow, final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-precedingChainCollectorDataFlow", dataFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            Explorer xp = mp.getExplorer();
            Element chainColl = FlowElements.getSourceFloating(dataFlow);
            // The flow's target is the component the collector precedes; the node is attached
            // there, not to the collector.
            Element precededComp = FlowElements.getTargetFloating(dataFlow);
            // Inputs come from the collector's own entering and exiting flows, as for a chain
            // component.
            Iterable<Element> enteringFlows = xp.intModel().
                getEnteringFlows(chainColl);
            Iterable<Element> exitingFlows = xp.intModel().
                getExitingFlows(chainColl);
            PropagationNode n = new PropagationNode(
                "p$" + chainColl.attributeValue("id") + "_" + 
                    dataFlow.attributeValue("id"), 
                    	precededComp, null);
            n.addSourceElement(chainColl);
            n.addSourceElement(dataFlow);
            for (Element enteringFlow : enteringFlows) {
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(enteringFlow, 
                    WebappDatum.BindingDestinationType.TARGET, 
                    EnumSet.of(
                        WebappDatum.Target.COMPONENT_INPUT, 
                        WebappDatum.Target.PASSED), 
                    mp)) {
                n.addInput(d);
              }
            }
            for (Element exitingFlow : exitingFlows) {
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(exitingFlow, 
                    WebappDatum.BindingDestinationType.SOURCE, 
                    WebappDatum.Target.COMPONENT_INPUT, 
                    mp)) {
                n.addInput(d);
              }
            }
            // Outputs are only the targets of this one data flow.
            for (WebappDatum d :
                WebappDatum.ofFlowTargets(dataFlow, 
                    EnumSet.of(
                        WebappDatum.Target.COMPONENT_INPUT, 
                        WebappDatum.Target.SESSION_PARAMETER, 
                        WebappDatum.Target.PASSED,
                        WebappDatum.Target.VARIABLE), 
                    mp)) {
              n.addOutput(d);
            }
            return n;
          }
        });
  }

  /**
   * Node for a data flow from a component into a chain collector; the id puts the flow id first,
   * e.g. flow "d2" into collector "cc1" gives "p$d2_cc1".
   */
  static PropagationNode ofFollowingChainCollectorDataFlow(
      final Element dataFlow, final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-followingChainCollectorDataFlow", dataFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            Explorer xp = mp.getExplorer();
            Element chainColl = FlowElements.getTargetFloating(dataFlow);
            Element followedComp = FlowElements.getSourceFloating(dataFlow);
            // Every data flow leaving the collector supplies outputs, since the collector forwards
            // what it received.
            Iterable<Element> outputFlows = xp.intModel().
                getExitingFlows(chainColl, FlowType.DATA);
            PropagationNode n = new PropagationNode(
                "p$" + dataFlow.attributeValue("id") + "_" + 
                    chainColl.attributeValue("id"), 
                    	followedComp, null);
            n.addSourceElement(dataFlow);
            n.addSourceElement(chainColl);
            // Inputs are the values this data flow delivers to the collector.
            for (WebappDatum d : 
              WebappDatum.ofFlowTargets(dataFlow, 
                  WebappDatum.BindingDestinationType.TARGET, 
                  EnumSet.of(
                      WebappDatum.Target.COMPONENT_INPUT, 
                      WebappDatum.Target.PASSED), 
                  mp)) {
              n.addInput(d);
            }
            for (Element outputFlow : outputFlows) {
              for (WebappDatum d :
                  WebappDatum.ofFlowTargets(outputFlow, 
                      EnumSet.of(
                          WebappDatum.Target.COMPONENT_INPUT, 
                          WebappDatum.Target.SESSION_PARAMETER, 
                          WebappDatum.Target.PASSED,
                          WebappDatum.Target.VARIABLE), 
                      mp)) {
                n.addOutput(d);
              }
            }
            return n;
          }
        });
  }

  /**
   * Node for a side data flow leaving a chain component; only session parameters it reads are
   * inputs.
   */
  static PropagationNode ofChainComponentPrecedingSideDataFlow(
      final Element sideFlow, final ModelProvider mp) {
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-chainComponentPrecedingSideDataFlow", sideFlow,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            Element sideComp = FlowElements.getSourceFloating(sideFlow);
            PropagationNode n = new PropagationNode(
                "p$" + sideComp.attributeValue("id") + "_" + 
                    sideFlow.attributeValue("id"), 
                    sideComp, sideFlow);
            n.addSourceElement(sideComp);
            n.addSourceElement(sideFlow);
            for (WebappDatum d : 
              WebappDatum.ofFlowSources(sideFlow, 
                  EnumSet.of(WebappDatum.Source.SESSION_PARAMETER), mp)) {
              n.addInput(d);
            }
            // Outputs cover component inputs, session parameters and passed values on the target
            // side; variables are not included here.
            for (WebappDatum d : 
              WebappDatum.ofFlowTargets(sideFlow, 
                  WebappDatum.BindingDestinationType.TARGET, 
                  EnumSet.of(
                WebappDatum.Target.COMPONENT_INPUT, 
                WebappDatum.Target.SESSION_PARAMETER, 
                WebappDatum.Target.PASSED), 
                mp)) {
            	n.addOutput(d);
            }
            return n;
          }
        });
  }

  // (implicit propagation out of a chain component, optionally towards a given target)
  static PropagationNode ofChainComponentImplicitFlow(final Element chainComp,
      final Element implTarget, final ModelProvider mp) {
    // Keyed by both the component and the optional target, so each target gets its own node, e.g.
    // chain "c3" with target "s9" gives id "p$c3_impl_s9", and without a target "p$c3_impl".
    return mp.<PropagationNode>createOrRetrieveNode(
        "propagation-chainComponentImplicitFlow", chainComp, implTarget,
        new ModelProvider.Init<PropagationNode>() {
          @Override
          public PropagationNode initNode() {
            Explorer xp = mp.getExplorer();
            Iterable<Element> enteringFlows = xp.intModel().
                getEnteringFlows(chainComp);
            Iterable<Element> exitingFlows = xp.intModel().
                getExitingFlows(chainComp);
            Iterable<Element> siblingFlows = xp.intModel().
                getExitingFlows(chainComp, FlowType.DATA);
            PropagationNode n;
            if (implTarget != null) {
              n = new PropagationNode( 
                  "p$" + chainComp.attributeValue("id") + "_" + "impl_" +
                      implTarget.attributeValue("id"), chainComp, null);
            } else {
              n = new PropagationNode( 
                  "p$" + chainComp.attributeValue("id") + "_" + "impl", 
                      chainComp, null);
            }
            // Only the component is a source element; no single flow is tied to this node.
            n.addSourceElement(chainComp);
            n.addInput(WebappDatum.ofResultBean(chainComp));
            for (Element enteringFlow : enteringFlows) {
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(enteringFlow, 
                    WebappDatum.BindingDestinationType.TARGET, 
                    EnumSet.of(
                        WebappDatum.Target.COMPONENT_INPUT, 
                        WebappDatum.Target.PASSED), 
                    mp)) {
                n.addInput(d);
              }
            }
            for (Element exitingFlow : exitingFlows) {
              for (WebappDatum d : 
                WebappDatum.ofFlowTargets(exitingFlow, 
                    WebappDatum.BindingDestinationType.SOURCE, 
                    WebappDatum.Target.COMPONENT_INPUT, 
                    mp)) {
                n.addInput(d);
              }
            }
            // Outputs come from every data flow leaving the component; the implicit target affects
            // only the key and the id.
            for (Element dataFlow : siblingFlows) {
              for (WebappDatum d :
                  WebappDatum.ofFlowTargets(dataFlow, 
                      EnumSet.of(WebappDatum.Target.COMPONENT_INPUT, 
                          WebappDatum.Target.SESSION_PARAMETER, 
                          WebappDatum.Target.PASSED,
                          WebappDatum.Target.VARIABLE), 
                      mp)) {
                n.addOutput(d);
              }
            }
            	return n;
          	}
        });
	}

	@Override
  protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, 
      AnalyzeContext analyzeContext) {
    // Renewed inputs are taken from the spurs; with no direct couples they are not needed, and all
    // outputs are renewed.
    Set<Datum> renewedInputs = spurs.getRenewedInputs();
		if (directs.isEmpty()) {
			return getOutputs();
		} else {
      // Example: outputs {a, b}, couple x→b; renewed inputs {x} give {a, b}, and no renewed inputs
      // give {a}.
      Set<Datum> directRenewedOutputs = Sets.newHashSet();
			for (Datum input : renewedInputs) {
				if (directs.contains(input)) {
					// Each renewed input found in directs adds the output mapped to it.
					directRenewedOutputs.add(directMap.get(input));
				}
			}
			Set<Datum> allRenewedOutputs = Sets.newHashSet(getOutputs());
			// All direct ends are dropped, then only the mapped outputs of renewed inputs are put
			// back.
			allRenewedOutputs.removeAll(directs);
			allRenewedOutputs.addAll(directRenewedOutputs);
			return allRenewedOutputs;
		}
	}

  @Override
  protected OutputPolicy getUnavailableOutputPolicy(Datum output, 
      Set<Node> consumers, NodeSpurs spurs, 
      AnalyzeContext analyzeContext) {
    // A possibly large output must be recomputed rather than handled by the default policy for
    // unavailable outputs.
    if (possiblyLargeOutputs.contains(output)) {
      return OutputPolicy.PROVIDE_COMPUTED_VALUE;
    }
    return super.getUnavailableOutputPolicy(output, 
        consumers, spurs, analyzeContext);
  }

  @Override
  protected Set<Element> getIncomingFlows(AnalyzeContext analyzeContext) {
    // Computed once; later calls return the same set, even with a different context.
    if (incomingFlows == null) {
      // The cast requires the analysis context to be a GenerationContext.
      Explorer xp = ((GenerationContext) analyzeContext).getExplorer();
      Iterable<Element> allIncomingFlows = xp.intModel().
          getEnteringFlows(ifComp, FlowType.NAVIGATION, FlowType.DATA);
      incomingFlows = ImmutableSet.copyOf(
          Iterables.filter(allIncomingFlows, 
              new Predicate<Element>() {
                @Override
                public boolean apply(Element modelFlow) {
                  // Flows whose ignoreReachable attribute is exactly "true" are left out.
                  return !"true".equals(modelFlow.attributeValue("ignoreReachable"));
                }
              }));
    }
    return incomingFlows;
  }

	@Override
	protected GraphWriter.Group buildGraphNodeGroup(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		// All propagation nodes go into one "Propagations" group, drawn as filled light-yellow
		// records.
		GraphWriter.Group g = group.getGroup("Propagations");
		g.setNodeAttribute("shape", "record");
		g.setNodeAttribute("style", "filled");
		g.setNodeAttribute("fillcolor", "lightyellow");
		return g;
	}
}
