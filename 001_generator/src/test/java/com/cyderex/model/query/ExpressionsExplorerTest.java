/*
 * Tests ExpressionsExplorer on IntModel.xml. It checks which variables and activation expressions
 * page1 makes available, which variables a component feeds, and which variables and context
 * parameters an expression uses when evaluated in page1. Results are compared as ordered lists of
 * ids.
 */
package com.cyderex.model.query;

import static com.cyderex.model.query.IntModelFixture.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.dom4j.Element;
import org.junit.Test;

public class ExpressionsExplorerTest {

	@Test
	public void findsVariablesAndWhatExpressionsUse() throws Exception {
		Explorer xp = IntModelFixture.explorer();
		Element page1 = xp.getById("page1");
		Element var1 = xp.getById("var1");
		assertEquals(asList("var1"), ids(xp.expressions().getAvailableVariables(page1)));
		assertEquals(asList("ce1", "var1"), ids(xp.expressions().getAvailableActivationExpressions(page1)));
		assertEquals(asList("var1"), ids(xp.expressions().getComponentBasedVariables(xp.getById("lst1"))));
		assertEquals(asList("var1"), ids(xp.expressions().getUsedVariables(xp.getById("ce1"), page1)));
		assertEquals(asList("UserCtxParam"), ids(xp.expressions().getUsedContextParameters(xp.getById("ce1"), page1)));
		// a variable used as a condition copies itself
		assertEquals(asList("var1"), ids(xp.expressions().getUsedVariables(var1, page1)));
		assertEquals(asList(), ids(xp.expressions().getUsedContextParameters(var1, page1)));
	}
}
