/*
 * Builds the graph node for one variable element. The node outputs the variable's computed value
 * and takes its dependencies from the variable's componentId and parameter attributes. There are
 * three cases. An unbound variable depends on its own setting only if some entering or navigation
 * flow of its top panel targets it. A scalar component parameter depends on the component's flow
 * bindings and, for view components, its form properties. A parameter containing "[]" depends on
 * the component's result bean. Component-bound variables also get one meta condition per ancestor
 * xor sub-page, all outputs are renewed, and unavailable outputs are provided as computed values.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.Explorer;

import java.util.EnumSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * A variable value setting occurring in the generated code, either by a unit
 * assignment or a panel session-variables propagation.
 */
class VariableNode extends WebappNode {

  /**
   * Never null; the constructor asserts it.
   */
  private final Element variable;

  protected VariableNode(String id, Element variable) {
    super(id);
    assert variable != null;
    this.variable = variable;
  }

  public Element getVariable() {
    return variable;
  }

  static VariableNode ofVariable(final Element variable, final ModelProvider mp) {
    return mp.createOrRetrieveNode("variable-variable", variable, new ModelProvider.Init<VariableNode>() {
      @Override
      public VariableNode initNode() {
        Explorer xp = mp.getExplorer();

        String panelCompId = variable.attributeValue("componentId");
        String parameter = variable.attributeValue("parameter");

        Element panelComp = null;
        // The component is looked up only when both attributes are non-empty. For example,
        // componentId "c1" with an empty parameter leaves panelComp null and takes the unbound
        // branch.
        if(!Strings.isNullOrEmpty(panelCompId) && !Strings.isNullOrEmpty(parameter)) {
          panelComp = xp.getById(panelCompId);
        }
        VariableNode n = new VariableNode("v$" + variable.attributeValue("id"), variable);
        // Source element
        n.addSourceElement(variable);
        // Inputs
        if(panelComp == null) {
          // The datum for setting this variable; each flow target below is compared against it by
          // equals.
          WebappDatum variableSetting = WebappDatum.ofVariableSetting(variable);
          // Propagates variable values bound as panel entering flow targets
          // or as navigation flow targets
          Element panel =
              (Element) MElements.getClosestTopPanel(variable).get();
          Iterable<Element> enteringFlows = xp.intModel().getEnteringFlows(panel);
          Iterable<Element> navigationFlows = xp.intModel().getNavigationFlowsByTopPanel(panel);
          // The labelled break stops at the first matching target, so the setting is added as
          // input at most once however many flows bind it.
          FlowLoop: for(Element flow : Iterables.concat(enteringFlows, navigationFlows)) {
            for(WebappDatum d : WebappDatum.ofFlowTargets(flow, WebappDatum.Target.VARIABLE, mp)) {
              if(variableSetting.equals(d)) {
                n.addInput(variableSetting);
                break FlowLoop;
              }
            }
          }
        } else if(!parameter.contains("[]")) {
          // Propagates variable value bound as panel entering flow target
          Iterable<Element> enteringFlows = xp.intModel().getEnteringFlows(panelComp);
          Iterable<Element> exitingFlows = xp.intModel().getExitingFlows(panelComp);
          // Entering flows are read with the TARGET binding destination and exiting flows with
          // SOURCE; both accept only component-input targets.
          for(Element enteringFlow : enteringFlows) {
            for(WebappDatum d : WebappDatum.ofFlowTargets(enteringFlow,
                WebappDatum.BindingDestinationType.TARGET, EnumSet
                    .of(WebappDatum.Target.COMPONENT_INPUT), mp)) {
              n.addInput(d);
            }
          }
          // Propagates variable value bound as panel exiting flow source
          for(Element exitingFlow : exitingFlows) {
            for(WebappDatum d : WebappDatum.ofFlowTargets(exitingFlow,
                WebappDatum.BindingDestinationType.SOURCE, WebappDatum.Target.COMPONENT_INPUT, mp)) {
              n.addInput(d);
            }
          }
          // Forms panels: propagates additional source properties as "bound"
          // nodes
          if(ViewComponentElements.is(panelComp)) {
            // Only view components add form properties, each as a further input.
            for(String formPropertyName : xp.intModel().getFormProperties(panelComp)) {
              n.addInput(WebappDatum.ofFormProperty(formPropertyName, mp));
            }
          }
        } else {
          // Propagates variable value bound as result bean value propagation
          // from fields
          n.addInput(WebappDatum.ofResultBean(panelComp));
        }
        // Own output
        n.addOutput(WebappDatum.ofVariableComputedValue(variable));
        // Metas
        if(panelComp != null) {
          // One condition per enclosing xor sub-page. It ties the node to the parent xor page's
          // datum having that sub-page's id.
          for(Element subPage : MElements.getAncestorXorSubPages(panelComp)) {
            Element xorPage = subPage.getParent();
            n.addMetaCondition(WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
          }
        }
        return n;
      }
    });
  }

  @Override
  protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, AnalyzeContext analyzeContext) {
    // Every output is renewed; here that is the single computed-value output.
    return getOutputs();
  }

  @Override
  protected OutputPolicy getUnavailableOutputPolicy(
      Datum output,
      Set<Node> consumers,
      NodeSpurs spurs,
      AnalyzeContext analyzeContext) {
    // Any unavailable output is supplied by computing the variable's value.
    return OutputPolicy.PROVIDE_COMPUTED_VALUE;
  }

  @Override
  protected GraphWriter.Group buildGraphNodeGroup(
      GraphWriter graphWriter,
      GraphWriter.Group group,
      NodeGraphOptions options) {
    // Variable nodes share a "Variables" group drawn as filled lightblue records.
    GraphWriter.Group g = group.getGroup("Variables");
    g.setNodeAttribute("shape", "record");
    g.setNodeAttribute("style", "filled");
    g.setNodeAttribute("fillcolor", "lightblue");
    return g;
  }
}
