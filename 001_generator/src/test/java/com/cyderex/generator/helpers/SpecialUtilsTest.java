/*
 * Tests SpecialUtils' analysis of templates and scripts: the declared inputs and outputs of a
 * template resource, and the variables a Groovy script reads or assigns without declaring them.
 */
package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import org.junit.Test;

public class SpecialUtilsTest {

	@Test
	public void reportsTheParametersOfATemplate() throws Exception {
		File template = new File(getClass().getResource("Params.template").toURI());
		assertEquals(ImmutableList.of("page", "model"), SpecialUtils.getTransformationInputs(template));
		assertEquals(ImmutableList.of("html"), SpecialUtils.getTransformationOutputs(template));
	}

	@Test
	public void reportsTheInputsAndOutputsOfAScript() {
		// local is declared with def, so it is neither input nor output; count++ and total += both
		// read and write, so they are in both sets; result is only written.
		String script = "def local = 1\nresult = input1 + local\ncount++\n"
				+ "[2].each { total += it }\nprintln result";
		assertEquals(ImmutableSet.of("input1", "count", "total"), SpecialUtils.getScriptInputs(script));
		assertEquals(ImmutableSet.of("result", "count", "total"),
				SpecialUtils.getScriptOutputs(script));
		// A script that does not parse gives an empty set of inputs rather than an exception.
		assertTrue(SpecialUtils.getScriptInputs("x = (").isEmpty());
	}
}
