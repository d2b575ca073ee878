/*
 * Builds graph nodes for the side effects of a panel: session parameter writes, panel refresh,
 * master panel result beans, variables and activation expressions. Each kind comes in a pair of
 * factories. The producing side yields an outgoing node (id prefix "se$out_") that only collects
 * inputs. The reading side, named "remote", yields an incoming node (prefix "se$in_") that only
 * exposes outputs. Every factory calls ModelProvider.createOrRetrieveNode with its own key string
 * plus the panel element, so two kinds of node for one panel never share a key. The overrides at
 * the end fix the direction: the unused side reads as empty and adding to it throws, and
 * sub-nodes, meta conditions and meta bindings are refused.
 */
package com.cyderex.generator.logic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * A node depicting a side-effect occurring in the generated code (e.g, session
 * parameter propagation).
 */
class SideEffectNode extends WebappNode {

  /**
   * Set only by the constructor. When true the node takes inputs and never outputs; when false it
   * is the reverse. Every getter and validate override below branches on it.
   */
  private final boolean outgoing;

  protected SideEffectNode(String id, boolean outgoing) {
    super(id);
    this.outgoing = outgoing;
  }

  public boolean isIncoming() {
    return !outgoing;
  }

  public boolean isOutgoing() {
    return outgoing;
  }

  /**
   * Collects the session parameters written when the panel is entered. It first gathers every
   * component of each chain that feeds an entering flow. It then adds the session-parameter
   * targets of those components' exiting flows and the session parameters they affect. Next it
   * adds the session-parameter targets of panel navigation flows that lead to side-placeable chain
   * components, and finally a panel-refresh datum. For example, a panel entered from one chain of
   * three components draws on the exiting flows of all three, not only the component that enters
   * it.
   */
  static SideEffectNode ofPanelEntrance(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-panelEntrance", panel, new ModelProvider.Init<SideEffectNode>() {
      @Override
      public SideEffectNode initNode() {
        Explorer xp = mp.getExplorer();

        // A set, so a chain reached through several entering flows contributes its components
        // once.
        Set<Element> allChainComps = new HashSet<Element>();
        for(Element enteringFlow : xp.intModel().getEnteringFlows(panel)) {
          Element source = FlowElements.getSourceFloating(enteringFlow);
          // Entering flows whose source is not a chain component add nothing.
          if(ChainComponentElements.is(source)) {
            allChainComps.addAll(xp.chains().getAllComponents(source));
          }
        }
        SideEffectNode n =
            new SideEffectNode("se$out_" + panel.attributeValue("id") + "_entrance", true);
        for(Element chainComp : allChainComps) {
          // Propagates session parameters bound as outgoing flow targets
          Iterable<Element> outgoingFlows = xp.intModel().getExitingFlows(chainComp);
          for(Element flow : outgoingFlows) {
            for(WebappDatum d : WebappDatum.ofFlowTargets(flow,
                WebappDatum.Target.SESSION_PARAMETER, mp)) {
              n.addInput(d);
            }
          }
          // Propagates session parameters bound as session-to-variable unit
          // parameter propagation
          for(String sessionParamName : xp.intModel().getAffectedSessionParameters(chainComp)) {
            WebappDatum d = WebappDatum.ofSessionParameter(sessionParamName);
            n.addInput(d);
          }
        }
        // Propagates session parameters bound as targets of panel navigation
        // flows towards side-placeable chain components
        for(Element flow : xp.intModel().getExitingFlows(panel, FlowType.NAVIGATION)) {
          Element target = FlowElements.getTargetFloating(flow);
          // Both checks are needed: a navigation flow to a chain component that is not
          // side-placeable is ignored.
          if(ChainComponentElements.is(target) && ChainComponentElements.isSidePlaceable(target)) {
            for(WebappDatum d : WebappDatum.ofFlowTargets(flow,
                EnumSet.of(WebappDatum.Target.SESSION_PARAMETER), mp)) {
              n.addInput(d);
            }
          }
        }
        // Added unconditionally, so even a panel with no session parameters gives a node with one
        // input. It pairs with the refresh output of ofRemotePanelEntrance.
        n.addInput(WebappDatum.ofPanelRefresh());
        return n;
      }
    });
  }

  /**
   * Reading side of the panel entrance. Its outputs are the session parameters that the panel's
   * components use as sources of their exiting data flows, followed by panel refresh. Only data
   * flows are scanned; other flow types contribute nothing here.
   */
  static SideEffectNode ofRemotePanelEntrance(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-remotePanelEntrance", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            SideEffectNode n =
                new SideEffectNode("se$in_" + panel.attributeValue("id") + "_entrance", false);
            // Propagates session parameters used as sources of panel components
            // outgoing data flows
            for(Element panelComp : xp.intModel().getPanelComponents(panel)) {
              for(Element dataFlow : xp.intModel().getExitingFlows(panelComp, FlowType.DATA)) {
                for(WebappDatum d : WebappDatum.ofFlowSources(dataFlow,
                    WebappDatum.Source.SESSION_PARAMETER, mp)) {
                  n.addOutput(d);
                }
              }
            }
            n.addOutput(WebappDatum.ofPanelRefresh());
            return n;
          }
        });
  }

  /**
   * Writing side of panel propagation. A master panel first contributes the targets of its own
   * exiting data flows (component inputs, session parameters and passed values), skipping flows
   * that land inside the panel itself. Any panel then contributes the targets of its components'
   * exiting data flows.
   */
  static SideEffectNode ofPanelPropagation(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-panelPropagation", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            SideEffectNode n =
                new SideEffectNode("se$out_" + panel.attributeValue("id") + "_propagation", true);
            // Propagates inputs that were set as parent panel outgoing data
            // flow targets
            if(isMasterPanel) {
              for(Element dataFlow : xp.intModel().getExitingFlows(panel, FlowType.DATA)) {
                // orNull yields null when the target has no enclosing top panel. The check below
                // compares references, so null never matches and such a flow is kept.
                Element targetEnclosingPanel =
                    (Element) MElements.getClosestTopPanel(FlowElements.getTarget(dataFlow)).orNull();
                if(panel == targetEnclosingPanel) {
                  // We don't propagate data flows that access child panels
                  continue;
                }
                for(WebappDatum d : WebappDatum.ofFlowTargets(dataFlow, EnumSet.of(
                    WebappDatum.Target.COMPONENT_INPUT, WebappDatum.Target.SESSION_PARAMETER,
                    WebappDatum.Target.PASSED), mp)) {
                  n.addInput(d);
                }
              }
            }
            // Propagates outputs that were set as panel outgoing data flow
            // targets
            Set<WebappDatum.Target> targetTypes = isMasterPanel ? EnumSet.of(
                WebappDatum.Target.SESSION_PARAMETER, WebappDatum.Target.VARIABLE) : EnumSet
                .of(WebappDatum.Target.SESSION_PARAMETER);
            for(Element panelComp : xp.intModel().getPanelComponents(panel)) {
              for(Element dataFlow : xp.intModel().getExitingFlows(panelComp, FlowType.DATA)) {
                for(WebappDatum d : WebappDatum.ofFlowTargets(dataFlow, targetTypes, mp)) {
                  n.addInput(d);
                }
              }
            }
            return n;
          }
        });
  }

  /**
   * Reading side of panel propagation. A non-master panel reads through its effective master
   * panels. It outputs their data flow targets (again skipping flows into the master panel
   * itself), the session parameters its own components read, and every variable setting available
   * on each master panel. A master panel gets an empty master list, so only its components'
   * session parameter sources appear.
   */
  static SideEffectNode ofRemotePanelPropagation(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-remotePanelPropagation", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            // Empty for a master panel, which makes every loop over masterPanels below a no-op for
            // it.
            Collection<Element> masterPanels =
                !isMasterPanel ? xp.intModel().getEffectiveMasterPanels(panel) : ImmutableList
                    .<Element> of();

            SideEffectNode n =
                new SideEffectNode("se$in_" + panel.attributeValue("id") + "_propagation", false);
            // Propagates inputs that were set as master panel outgoing data
            // flow targets
            for(Element masterPanel : masterPanels) {
              for(Element dataFlow : xp.intModel().getExitingFlows(masterPanel, FlowType.DATA)) {
                Element targetEnclosingPanel =
                    (Element) MElements.getClosestTopPanel(FlowElements.getTarget(dataFlow)).orNull();
                if(masterPanel == targetEnclosingPanel) {
                  // We don't propagate data flows that access child panels
                  continue;
                }
                for(WebappDatum d : WebappDatum.ofFlowTargets(dataFlow, EnumSet.of(
                    WebappDatum.Target.COMPONENT_INPUT, WebappDatum.Target.SESSION_PARAMETER,
                    WebappDatum.Target.PASSED), mp)) {
                  n.addOutput(d);
                }
              }
            }
            // Propagates session parameters used as panel outgoing data flow
            // sources
            for(Element panelComp : xp.intModel().getPanelComponents(panel)) {
              for(Element dataFlow : xp.intModel().getExitingFlows(panelComp, FlowType.DATA)) {
                for(WebappDatum d : WebappDatum.ofFlowSources(dataFlow,
                    WebappDatum.Source.SESSION_PARAMETER, mp)) {
                  n.addOutput(d);
                }
              }
            }
            // Propagate variables which have been set on master panels
            for(Element masterPanel : masterPanels) {
              for(Element variable : xp.expressions().getAvailableVariables(masterPanel)) {
                n.addOutput(WebappDatum.ofVariableSetting(variable));
              }
            }
            return n;
          }
        });
  }

  /**
   * Outputs of a master panel's operations as result beans, one input per panel component. A
   * non-master panel, or a runtime helper that does not use lendable master panel result beans,
   * yields a node with no inputs.
   */
  static SideEffectNode ofPanelOperations(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-panelOperations", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            SideEffectNode n =
                new SideEffectNode("se$out_" + panel.attributeValue("id") + "_operations", true);
            // The node is still returned and registered under the key even when empty, so the
            // remote side can always be paired with it.
            if(!isMasterPanel || !mp.getRuntimeHelper().useLendableMasterPanelResultBeans()) {
              return n;
            }
            for(Element panelComp : xp.intModel().getPanelComponents(panel)) {
              n.addInput(WebappDatum.ofResultBean(panelComp));
            }
            return n;
          }
        });
  }

  /**
   * Reading side of panel operations: it outputs the result bean of every component of each
   * effective master panel. When lending is off, or the panel is itself a master panel and so has
   * an empty master list, the node has no outputs.
   */
  static SideEffectNode ofRemotePanelOperations(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-remotePanelOperations", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            Collection<Element> masterPanels =
                !isMasterPanel ? xp.intModel().getEffectiveMasterPanels(panel) : ImmutableList
                    .<Element> of();

            SideEffectNode n =
                new SideEffectNode("se$in_" + panel.attributeValue("id") + "_operations", false);
            if(!mp.getRuntimeHelper().useLendableMasterPanelResultBeans()) {
              return n;
            }
            for(Element masterPanel : masterPanels) {
              for(Element panelComp : xp.intModel().getPanelComponents(masterPanel)) {
                n.addOutput(WebappDatum.ofResultBean(panelComp));
              }
            }
            return n;
          }
        });

  }

  /**
   * Inputs are the computed value of each variable available on a master panel. Non-master panels
   * get an empty outgoing node.
   */
  static SideEffectNode ofPanelVariables(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-panelVariables", panel, new ModelProvider.Init<SideEffectNode>() {
      @Override
      public SideEffectNode initNode() {
        Explorer xp = mp.getExplorer();

        boolean isMasterPanel = MasterPanelElements.is(panel);

        SideEffectNode n =
            new SideEffectNode("se$out_" + panel.attributeValue("id") + "_variables", true);
        if(!isMasterPanel) {
          return n;
        }

        for(Element variable : xp.expressions().getAvailableVariables(panel)) {
          n.addInput(WebappDatum.ofVariableComputedValue(variable));
        }
        return n;
      }
    });
  }

  /**
   * Outputs the computed value of every variable available on the effective master panels. It
   * mirrors ofPanelVariables and is empty for a master panel.
   */
  static SideEffectNode ofRemotePanelVariables(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-remotePanelVariables", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            Collection<Element> masterPanels =
                !isMasterPanel ? xp.intModel().getEffectiveMasterPanels(panel) : ImmutableList
                    .<Element> of();

            SideEffectNode n =
                new SideEffectNode("se$in_" + panel.attributeValue("id") + "_variables", false);
            // Propagate variables which have been set on master panels
            for(Element masterPanel : masterPanels) {
              for(Element variable : xp.expressions().getAvailableVariables(masterPanel)) {
                n.addOutput(WebappDatum.ofVariableComputedValue(variable));
              }
            }
            return n;
          }
        });
  }

  /**
   * Inputs are the value of each activation expression available on a master panel; the id uses
   * the suffix "_conditions" rather than "_expressions". Non-master panels get an empty node.
   */
  static SideEffectNode ofPanelExpressions(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-panelExpressions", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            SideEffectNode n =
                new SideEffectNode("se$out_" + panel.attributeValue("id") + "_conditions", true);
            if(!isMasterPanel) {
              return n;
            }

            for(Element activationExpr : xp.expressions().getAvailableActivationExpressions(panel)) {
              n.addInput(WebappDatum.ofActivationExpressionValue(activationExpr));
            }
            return n;
          }
        });

  }

  /**
   * Outputs the activation expression values of the effective master panels. It mirrors
   * ofPanelExpressions and is empty for a master panel.
   */
  static SideEffectNode ofRemotePanelExpressions(final Element panel, final ModelProvider mp) {
    return mp.createOrRetrieveNode("sideEffect-remotePanelExpressions", panel,
        new ModelProvider.Init<SideEffectNode>() {
          @Override
          public SideEffectNode initNode() {
            Explorer xp = mp.getExplorer();

            boolean isMasterPanel = MasterPanelElements.is(panel);

            Collection<Element> masterPanels =
                !isMasterPanel ? xp.intModel().getEffectiveMasterPanels(panel) : ImmutableList
                    .<Element> of();

            SideEffectNode n =
                new SideEffectNode("se$in_" + panel.attributeValue("id") + "_conditions", false);
            for(Element masterPanel : masterPanels) {
              for(Element activationExpr : xp.expressions().getAvailableActivationExpressions(
                  masterPanel)) {
                n.addOutput(WebappDatum.ofActivationExpressionValue(activationExpr));
              }
            }
            return n;
          }
        });
  }

  /**
   * An incoming node reports no inputs whatever the superclass holds. validateInput below also
   * keeps it from ever storing any.
   */
  @Override
  public final Set<Datum> getInputs() {
    if(!outgoing) {
      // This is an "incoming" SideEffects node: it has no inputs
      return ImmutableSet.of();
    }
    return super.getInputs();
  }

  /**
   * Only the direction is checked: an outgoing node accepts any datum.
   */
  @Override
  protected final void validateInput(Datum datum) {
    if(!outgoing) {
      throw new UnsupportedOperationException("Incoming Side-Effects cannot have inputs");
    }
  }

  @Override
  public final Set<Datum> getOutputs() {
    if(outgoing) {
      // This is an "outgoing" SideEffects node: it has no outputs
      return ImmutableSet.of();
    }
    return super.getOutputs();
  }

  @Override
  protected final void validateOutput(Datum datum) {
    if(outgoing) {
      throw new UnsupportedOperationException("Outgoing Side-Effects cannot have outputs");
    }
  }

  /**
   * Refused for both directions, so side effects are never gated by a meta condition.
   */
  @Override
  protected void validateMetaCondition(Datum datum, String value) {
    throw new UnsupportedOperationException("Side-Effect execution cannot be tied to conditions");
  }

  /**
   * Refused for both directions, like meta conditions.
   */
  @Override
  protected void validateMetaBinding(Datum datum, String value) {
    throw new UnsupportedOperationException("Side-Effects cannot bind meta");
  }

  /**
   * A side-effect node is a leaf. Together with hasStartNode and validateNode, it never has
   * sub-nodes or start nodes.
   */
  @Override
  public final Set<Node> getNodes() {
    return ImmutableSet.of();
  }

  @Override
  public final Set<Node> getStartNodes() {
    return ImmutableSet.of();
  }

  @Override
  public final boolean hasStartNode(Node node) {
    return false;
  }

  @Override
  protected final void validateNode(Node node) {
    throw new UnsupportedOperationException("Side-Effets cannot have sub-nodes");
  }

  /**
   * Nothing is ever renewed. An incoming node's outputs are not recomputed by re-running it.
   */
  @Override
  protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, AnalyzeContext analyzeContext) {
    return ImmutableSet.of();
  }

  @Override
  protected Set<Node> getAdditionalInputProducers(Datum input, NodeSpurs spurs,
      AnalyzeContext analyzeContext) {
    return ImmutableSet.of();
  }

  /**
   * No output policy is supplied for any unavailable output.
   */
  @Override
  protected OutputPolicy getUnavailableOutputPolicy(
      Datum output,
      Set<Node> consumers,
      NodeSpurs spurs,
      AnalyzeContext analyzeContext) {
    return null;
  }

  /**
   * All side-effect nodes share one "SideEffects" group, drawn as filled bisque records. This sets
   * them apart from the lightblue "Variables" group of VariableNode.
   */
  @Override
  protected GraphWriter.Group buildGraphNodeGroup(
      GraphWriter graphWriter,
      GraphWriter.Group group,
      NodeGraphOptions options) {
    GraphWriter.Group g = group.getGroup("SideEffects");
    g.setNodeAttribute("shape", "record");
    g.setNodeAttribute("style", "filled");
    g.setNodeAttribute("fillcolor", "bisque3");
    return g;
  }
}
