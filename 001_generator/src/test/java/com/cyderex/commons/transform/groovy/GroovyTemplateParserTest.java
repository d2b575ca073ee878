/*
 * Checks that GroovyTemplateParser rejects malformed templates with a ParseException whose message
 * names the source and line. A stub tag provider maps tags in namespace p to start-tag files
 * inside a temporary folder, and the test writes those files before parsing. Each template string
 * is paired by index with the message fragment it must produce.
 */
package com.cyderex.commons.transform.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.StringReader;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroovyTemplateParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Provides the namespace {@code p}: the tag {@code p:t} has a start file only. */
	private final IGroovyTagProvider tags = new IGroovyTagProvider() {
		@Override
		public boolean isProvidedTagNamespace(String tagName) {
			// Any tag name with the p: prefix counts as provided by this stub.
			return tagName.startsWith("p:");
		}

		@Override
		public File getStartTagFile(String tagName) {
			// Strips the two-character prefix, so p:t maps to t.start.tag and p:s to s.start.tag
			// in the temporary folder.
			return new File(folder.getRoot(), tagName.substring(2) + ".start.tag");
		}

		@Override
		public File getEndTagFile(String tagName) {
			return null;
		}

		@Override
		public Element getConfig(String tagName) {
			return null;
		}

		@Override
		public void initExpandVars(Map<String, Object> expandVars) {
		}
	};

	/**
	 * Parses from a string reader and renders each node as type:content, giving a list of strings
	 * that is easy to inspect.
	 */
	private List<String> parse(String template, IGroovyTagProvider provider) throws Exception {
		List<String> result = Lists.newArrayList();
		for (GroovyTemplateNode node : new GroovyTemplateParser(GroovyHelper.REGISTRY).parseNodes(
				new StringReader(template), GroovyHelper.CLASS_LOADER, provider, null, Charsets.UTF_8)) {
			result.add(node.getType() + ":" + node.getContent());
		}
		return result;
	}

	@Test
	public void rejectsMalformedTemplates() throws Exception {
		// t.start.tag holds plain text, while s.start.tag uses the tag s itself, so expanding p:s
		// leads back into the same file.
		Files.write("x", new File(folder.getRoot(), "t.start.tag"), Charsets.UTF_8);
		Files.write("<p:s/>", new File(folder.getRoot(), "s.start.tag"), Charsets.UTF_8);
		String[] templates = {"#?delimiters [%, %]", "#?include x", "a\n<% x", "<p:t>", "</p:t>",
				"<p:t a=b>", "<p:s/>"};
		String[] messages = {"template:1: Expected", "template:1: Unknown directive",
				"template:2: Missing '%>'", "template:1: Missing closing tag", "template:1: Closing tag",
				"template:1: Malformed tag", "s.start.tag:1: Tag <p:s> includes itself"};
		for (int i = 0; i < templates.length; i++) {
			try {
				parse(templates[i], tags);
				// Passing the template as the failure message shows which input was wrongly
				// accepted.
				fail(templates[i]);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
			}
		}
	}
}
