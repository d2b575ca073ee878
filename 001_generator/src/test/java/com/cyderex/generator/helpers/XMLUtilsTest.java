/*
 * Checks that the XMLUtils mixin, once added to a runner's binding, lets a template parse an XML
 * string and serialize either a parsed element or a raw string.
 */
package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRunner;

import groovy.lang.Binding;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mixinFunctionsAreCalledFromTemplates() throws Exception {
		File template = folder.newFile("xml.template");
		// Serializing the element gives indented output with no XML declaration, while serializing
		// the string gives a whole document with a declaration.
		Files.write("<% def doc = parseXMLString('<a><b>t</b></a>') %>"
				+ "<%= serializeXML(doc.rootElement, false) %>|<%= serializeXML('<c/>', false) %>",
				template, Charsets.UTF_8);
		// Adding XMLUtils.MIXIN to the binding is what makes parseXMLString and serializeXML
		// callable by name in the template.
		GroovyRunner runner = new GroovyRunner(GroovyHelper.CLASS_LOADER, null,
				ImmutableList.of(new GroovyRunner.BindingInitializer() {
					@Override
					public void initializeBinding(Binding binding) {
						XMLUtils.MIXIN.addTo(binding);
					}
				}));
		assertEquals("\n<a>\n  <b>t</b>\n</a>|<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<c/>\n",
				runner.templateEvaluator(template.toURI().toURL(), Charsets.UTF_8).evaluate()
						.getText());
	}
}
