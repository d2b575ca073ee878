/*
 * Tests the mobile DataMappingHelper's conversion of a conditional expression into a filter tree.
 * A Context for a mobile project is loaded from a shared model resource, and the helper builds
 * trees for two expressions on class cls1. Each tree is compared against its indented string form.
 */
package com.cyderex.generator.helpers.mobile;

import static org.junit.Assert.assertEquals;

import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Element;
import org.junit.Test;

public class DataMappingHelperTest {

	@Test
	public void buildsTheFilterTreeOfAConditionalExpression() throws Exception {
		// The project is attached after building, together with the id index the reader collected
		// while parsing.
		Context wr = Context.builder(ProjectType.MOBILE, new File(".")).cache(new ZoneAwareCache()).build();
		EnhancedSAXReader reader = new EnhancedSAXReader();
		try (InputStream in = getClass().getResourceAsStream("/com/cyderex/model/query/Filters.xml")) {
			wr.setProject(reader.read(in).getRootElement(), reader.getIndex());
		}
		DataMappingHelper helper = new MobileHelpersBean(wr).getDataMapping();
		// The expressions are evaluated for this class, and ids such as ce1 and ce2 refer to
		// elements of Filters.xml.
		Element product = wr.getExplorer().getById("cls1");

		// a key condition, an attribute predicate (ignoring case) and a negated role condition
		DataMappingHelper.Node tree = helper.buildConditionalExpressionFilterTree(product,
				wr.getExplorer().getById("ce1")).get();
		// Each nesting level indents by two more spaces.
		assertEquals(lines("and", "  !in(att1, ?kc1.att1)", "  or", "    bw.ic(att2, ?ac1)", "    not",
				"      in(role2.att4, ?rc1.att4)"), tree.toString());

		// a constant attribute predicate, and one through a role
		tree = helper.buildConditionalExpressionFilterTree(product, wr.getExplorer().getById("ce2")).get();
		assertEquals(lines("or", "  gt(att3, '10')", "  eq(role2.att4, ?ac3)"), tree.toString());
	}

	private static String lines(String... lines) {
		// Uses the platform line separator, as the expected toString output does.
		return Joiner.on(System.getProperty("line.separator")).join(lines);
	}
}
