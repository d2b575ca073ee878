/*
 * Tests how conditional expressions in the mobile fixture Filters.xml are parsed into
 * ConditionalExpressionInfo trees. The static filtersExplorer builds a mobile context with a
 * ZoneAwareCache and reads the file with an EnhancedSAXReader. It then hands both the root element
 * and the reader's index to the context; DomainModelExplorerTest reuses it. Well-formed
 * expressions are checked through their string form. Malformed ones must raise a
 * MalformedModelException whose message quotes the expression.
 */
package com.cyderex.model.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.domain.ConditionalExpressionInfo;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

public class ConditionalExpressionsExplorerTest {

	private MobileExplorer xp;

	/** The explorer of {@code Filters.xml}, a mobile project. */
	static MobileExplorer filtersExplorer() throws Exception {
		Context wr = Context.builder(ProjectType.MOBILE, new File(".")).cache(new ZoneAwareCache()).build();
		EnhancedSAXReader reader = new EnhancedSAXReader();
		try (InputStream in = ConditionalExpressionsExplorerTest.class.getResourceAsStream("Filters.xml")) {
			// The index is taken from the reader only after it has read the file, and it is passed
			// together with the root in a single setProject call.
			wr.setProject(reader.read(in).getRootElement(), reader.getIndex());
		}
		return wr.getExplorer();
	}

	@Before
	public void setUp() throws Exception {
		xp = filtersExplorer();
	}

	private ConditionalExpressionInfo info(String id) {
		// The get() assumes the element has an expression. ce3, which has none, is checked
		// directly through getInfo further down instead of through this helper.
		return xp.conditionalExpressions().getInfo(xp.getById(id)).get();
	}

	@Test
	public void parsesTheExpressionOverThePartIds() {
		// "and" binds tighter; implied parts take the neutral result of their operator, inverted by "not"
		ConditionalExpressionInfo info = info("ce1");
		assertEquals("(kc1 and ((ac1[false] or not(rc1[true]))))", info.toString());
		assertTrue(info.isOneImpliedInputRequired());

		// without expression, the parts are joined by the boolean operator
		info = info("ce2");
		assertEquals("(ac2 or ac3)", info.toString());
		assertFalse(info.isOneImpliedInputRequired());
		assertFalse(xp.conditionalExpressions().getInfo(xp.getById("ce3")).isPresent());
	}

	@Test
	public void rejectsMalformedExpressions() {
		for (String id : new String[] { "ce4", "ce5" }) { // missing ')', unknown part
			try {
				info(id);
				fail(id);
			} catch (MalformedModelException e) {
				// The message is also the assertion's text, so a failure shows what was actually
				// reported.
				assertTrue(e.getMessage(), e.getMessage().contains(xp.getById(id).attributeValue("expression")));
			}
		}
	}

}
