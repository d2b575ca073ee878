/*
 * Tests GroovyRunner's template evaluation through one shared runner built with the Groovy
 * helper's class loader, a null second argument and no binding initializers. One test checks the
 * exact text produced from a classpath template given an items list. The other checks three
 * failures: a syntax error, a file missing at run time and an unreadable template URL. Each must
 * surface as a TransformException that keeps the underlying exception as its cause, with a brief
 * message naming the template and line, or the read failure.
 */
package com.cyderex.commons.transform.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Arrays;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;

public class GroovyRunnerTest {

	private static final GroovyRunner RUNNER = new GroovyRunner(GroovyHelper.CLASS_LOADER, null,
			ImmutableList.<GroovyRunner.BindingInitializer> of());

	/**
	 * Resolves the name relative to this class's package on the test class path, and returns null
	 * when no such resource exists.
	 */
	private static URL template(String name) {
		return GroovyRunnerTest.class.getResource(name);
	}

	@Test
	public void evaluatesDelimitersInputLoopAndExpression() throws Exception {
		// The expected text shows each item upper-cased in its own list entry, so ["a", "b"] gives
		// the A and B lines.
		String text = RUNNER.templateEvaluator(template("List.template"), Charsets.UTF_8)
				.input("items", Arrays.asList("a", "b")).evaluate().getText();
		// raw text is literal, the directive and the declaration produce nothing
		assertEquals("\n<ul title=\"$items \\n '<%= x %>'\">\n  <li>A</li>\n  <li>B</li>\n</ul>\n",
				text);
	}

	@Test
	public void failuresAreTransformExceptionsWithTheirCause() throws Exception {
		try {
			RUNNER.templateEvaluator(template("SyntaxError.template"), Charsets.UTF_8).evaluate();
			fail();
		} catch (TransformException e) {
			assertTrue(e.getCause() instanceof CompilationFailedException);
			assertTrue(e.getBriefMessage(), e.getBriefMessage().contains("SyntaxError.template:2: "));
		}
		try {
			RUNNER.templateEvaluator(template("MissingFile.template"), Charsets.UTF_8)
					.input("dir", new File("no-such-dir")).evaluate();
			fail();
		} catch (TransformException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
			assertTrue(e.getBriefMessage(), e.getBriefMessage().contains("MissingFile.template:1: "));
		}
		// A file URL to a path that is never created, so the template itself cannot be read; with
		// no line to point at, the message has a different prefix.
		URL absent = new File("no-such.template").toURI().toURL();
		try {
			RUNNER.templateEvaluator(absent, Charsets.UTF_8).evaluate();
			fail();
		} catch (TransformException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
			assertTrue(e.getBriefMessage(), e.getBriefMessage().startsWith("Cannot read template "));
		}
	}
}
