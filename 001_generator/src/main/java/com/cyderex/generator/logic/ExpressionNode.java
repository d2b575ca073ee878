/*
 * Models a condition node in the run-model graph for one activation expression on one panel: its
 * inputs are the computed values of the variables and the session parameters the expression uses,
 * and its one output is the expression's value. Nodes are built through the model provider's
 * create-or-retrieve call with an init callback. When used variables come from components inside
 * XOR sub-pages, a meta-condition on each XOR page names the sub-page involved, and reading two
 * sub-pages of one XOR page is rejected. At analysis time, a node that only copies one variable
 * renews nothing when that variable has no producer.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;

/**
 * Base class for nodes representing conditions.
 */
class ExpressionNode extends WebappNode {

  /**
   * True when the expression is a single Variable element reading exactly one variable, so its
   * output just mirrors that one input.
   */
  private final boolean directCopyOfInput;

  protected ExpressionNode(String id, boolean directCopyOfInput) {
    super(id);
    this.directCopyOfInput = directCopyOfInput;
  }
  
  static ExpressionNode ofActivationExpression(final Element activationExpr, 
      final Element panel, 
      final ModelProvider mp) {
    return mp.createOrRetrieveNode("expression-activationExpression", 
        activationExpr, panel,
        new ModelProvider.Init<ExpressionNode>() {
          @Override public ExpressionNode initNode() {
            Explorer xp = mp.getExplorer();
            Collection<Element> usedVariables = 
                xp.expressions().getUsedVariables(activationExpr, panel);
            Collection<Element> usedContextParameters = 
                xp.expressions().getUsedContextParameters(activationExpr, panel);
            // Example: a Variable element with one used variable gives true; a Variable element
            // yielding two variables, or any other element kind, gives false.
            boolean directCopyOfInput = "Variable".equals(activationExpr.getName()) && usedVariables.size() == 1;
            // The node id is "e$" followed by the expression id, so an expression with id "ae1"
            // gives node "e$ae1".
            ExpressionNode n = new ExpressionNode("e$"+activationExpr.attributeValue("id"), 
                directCopyOfInput);
            n.addSourceElement(activationExpr);
            for (Element variable : usedVariables) {
              n.addInput(WebappDatum.ofVariableComputedValue(variable));
            }
            for (Element ctxParam : usedContextParameters) {
              n.addInput(WebappDatum.ofSessionParameter(ctxParam.attributeValue("id")));
            }
            n.addOutput(WebappDatum.ofActivationExpressionValue(activationExpr));
            // With no used variables there is no component to locate, so no meta-condition is
            // added.
            if (!usedVariables.isEmpty()) {
              // Cannot depend on components in more than one page in a XorPages => 
              // set the selector, so we can mandate that only one involved component must be run
              Set<Element> usedSubPages = Sets.newHashSetWithExpectedSize(usedVariables.size());
              Set<Element> usedXorPages = Sets.newHashSetWithExpectedSize(usedSubPages.size()/2);
              for (Element variable : usedVariables) {
                // Variables lacking a componentId or parameter attribute yield null here and
                // contribute no meta-condition.
                Element panelComp = getVariablePanelComponent(variable, xp);
                if (panelComp == null) {
                  continue;
                }
                for (Element subPage : MElements.getAncestorXorSubPages(panelComp)) {//panelComp is within a xorsubpage of panel 
                  // A sub-page already recorded was handled by an earlier variable, so several
                  // variables in the same sub-page are accepted.
                  if (!usedSubPages.add(subPage)) {
                    // Reached a XorSubPage that already depends on another component
                    continue;
                  }
                  Element xorPage = subPage.getParent();
                  // Example: variables in sub-pages A and B of XOR page X; A registers X with
                  // selector A, then B finds X already present and the analysis fails, since
                  // meta-conditions on one XOR page must be mutually exclusive.
                  if (usedXorPages.add(xorPage)) {
                    // XorGroup must not depend on another XorSubPage
                    n.addMetaCondition(WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
                  }
                  else {
                    // This component is in a distinct xorsubpage of the same xorgroup. That's not good
                    // The conditions in MetaCondition have to be mutually exclusive
                    throw new AnalyzeException("Activation expression " + 
                                          activationExpr.attributeValue("id") + 
                                          " depends on variables based on components in multiple sub-pages of XOR page " + 
                                          xorPage.attributeValue("id"));        
                  }
                }
              }
            }
            return n;
          }
        });
  }
  
  /**
   * Returns the component a variable reads from, or null when either the componentId or the
   * parameter attribute is absent or empty.
   */
  private static Element getVariablePanelComponent(Element variable, Explorer xp) {
    String panelCompId = variable.attributeValue("componentId");
    String parameter = variable.attributeValue("parameter");
    if (Strings.isNullOrEmpty(panelCompId) || Strings.isNullOrEmpty(parameter)) {
      return null;
    }
    return xp.getById(panelCompId);
  }
  
  @Override
  protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, 
      AnalyzeContext analyzeContext) {
    // For a direct copy, if the copied input has neither available nor unavailable producers in
    // the current spurs, no output is renewed; in every other case all outputs are.
    if (directCopyOfInput && !getInputs().isEmpty()) {
      Datum copiedInput = getInputs().iterator().next();
      if (spurs.getAvailableInputProducers(copiedInput).isEmpty() &&
          spurs.getUnavailableInputProducers(copiedInput).isEmpty()) {
        return ImmutableSet.of();
      }
    }
    return getOutputs();
  }
  
  @Override
  protected OutputPolicy getUnavailableOutputPolicy(Datum output,
      Set<Node> consumers, NodeSpurs spurs, AnalyzeContext analyzeContext) {
    // Whatever the output or its consumers, an unavailable output is handled by providing its
    // computed value.
    return OutputPolicy.PROVIDE_COMPUTED_VALUE;
  }
  
  @Override
  protected GraphWriter.Group buildGraphNodeGroup(GraphWriter graphWriter,
      GraphWriter.Group group, NodeGraphOptions options) {
    // Condition nodes are drawn in a shared "Conditions" group as filled royal-blue record shapes.
    GraphWriter.Group g = group.getGroup("Conditions");
    g.setNodeAttribute("shape", "record");
    g.setNodeAttribute("style", "filled");
    g.setNodeAttribute("fillcolor", "royalblue");
    return g;
  }
  
}
