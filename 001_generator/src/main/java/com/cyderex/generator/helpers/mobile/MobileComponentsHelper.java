/*
 * Renders a domain class's conditional expression as JSON text by evaluating the
 * Logic/ConditionalExpression.template Groovy template, with the class and the expression as
 * inputs.
 */
package com.cyderex.generator.helpers.mobile;

import com.google.common.base.Throwables;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.ComponentsHelper;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.net.URL;
import java.nio.charset.Charset;

import org.dom4j.Element;

public final class MobileComponentsHelper extends ComponentsHelper<MobileExplorer, MobileHelpersBean> {

  MobileComponentsHelper(MobileHelpersBean helpers) {
    super(helpers);
  }
  
  @MixinMethod(documented = true)
  public String getConditionalExpressionJson(Element dclass, Element conditionalExpr) {
    GroovyRunner groovyRunner = wr.getDefaultGroovyRunner();
    URL template = wr.locateResource("Logic/ConditionalExpression.template");
    // The template is read with the platform default charset, so non-ASCII template text depends
    // on JVM settings.
    GroovyRunner.TemplateEvaluator ev = groovyRunner.templateEvaluator(template, Charset.defaultCharset());
    ev.input("dclass", dclass);
    ev.input("conditionalExpr", conditionalExpr);
    // TransformException is a checked exception, so it is rethrown wrapped as unchecked and
    // callers need no throws clause.
    try {
      return ev.evaluate().getText();
    } catch (TransformException e) {
      throw Throwables.propagate(e);
    }
  }
}
