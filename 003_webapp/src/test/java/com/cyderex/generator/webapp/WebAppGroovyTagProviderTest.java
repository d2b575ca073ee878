/*
 * Checks that two tag providers over the same plugin directory expand its tags differently when
 * the plugin's Page.template is evaluated with body set to B. The generation provider renders a
 * box div, the preview provider renders a preview div followed by a marker comment, and both leave
 * q:x as written.
 */
package com.cyderex.generator.webapp;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;

import java.io.File;

import org.junit.Test;

public class WebAppGroovyTagProviderTest {

  /**
   * Evaluates the template with no binding initializers, so the tag provider alone decides how
   * tags expand. The body input B appears inside the first expanded tag.
   */
  private static String evaluate(IGroovyTagProvider tagProvider, File pluginDir) throws Exception {
    GroovyRunner runner = new GroovyRunner(GroovyHelper.CLASS_LOADER, tagProvider,
        ImmutableList.<GroovyRunner.BindingInitializer>of());
    return runner.templateEvaluator(new File(pluginDir, "Page.template").toURI().toURL(),
        Charsets.UTF_8).input("body", "B").evaluate().getText();
  }

  @Test
  public void expandsTheTagsOfThePluginDirectory() throws Exception {
    File pluginDir = new File(getClass().getResource("plugin").toURI());
    WebAppResourceLocator locator = new WebAppResourceLocator(pluginDir);
    // Both providers share one locator, so any difference between the two expected strings comes
    // from the provider alone.
    assertEquals("<div class=\"box\" title=\"T\" kind=\"panel\">B</div>|<q:x/>|"
        + "<div class=\"box\" title=\"E\" kind=\"panel\"></div>\n",
        evaluate(new WebAppGroovyTagProvider(locator), pluginDir));
    assertEquals("<div class=\"preview\">B</div><!-- preview -->|<q:x/>|"
        + "<div class=\"preview\"></div><!-- preview -->\n",
        evaluate(new PreviewGroovyTagProvider(locator), pluginDir));
  }
}
