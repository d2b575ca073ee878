/*
 * Tests how DomainModelExplorer navigates the domain classes, attributes and roles of Filters.xml,
 * reusing the mobile explorer that ConditionalExpressionsExplorerTest builds. It checks role
 * targets and opposite roles, dotted role paths, key attributes and attribute expressions. It also
 * checks that a path with the wrong kind of element, or with an unknown step, throws
 * IllegalIdException.
 */
package com.cyderex.model.query;

import static com.cyderex.model.query.IntModelFixture.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.model.problems.IllegalIdException;
import com.cyderex.model.query.domain.AttributeExpressionInfo;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

public class DomainModelExplorerTest {

	private Explorer xp;
	private DomainModelExplorer dm;

	@Before
	public void setUp() throws Exception {
		xp = ConditionalExpressionsExplorerTest.filtersExplorer();
		dm = xp.domainModel();
	}

	@Test
	public void navigatesRoles() {
		// the first role goes from the source class to the target class, the second back
		assertEquals("cls1", dm.getTargetDomainClass(xp.getById("role1")).attributeValue("id"));
		assertEquals("cls2", dm.getTargetDomainClass(xp.getById("role2")).attributeValue("id"));
		assertEquals("role2", dm.getOppositeRole(xp.getById("role1")).attributeValue("id"));
		// A role expression is a dotted path of role ids followed step by step: role2.role1 ends
		// on role1.
		assertEquals("role1", dm.getRoleByExpression("role2.role1").attributeValue("id"));
		// att1 names an attribute, not a role, and role1.nothing has an unknown second step, so
		// both are rejected.
		for (String expression : new String[] { "att1", "role1.nothing" }) {
			try {
				dm.getRoleByExpression(expression);
				fail(expression);
			} catch (IllegalIdException e) {
				// expected
			}
		}
	}

	@Test
	public void findsKeysAndAttributeExpressions() {
		// Key attributes come back as an ordered list, att1 before att5.
		assertEquals(ImmutableList.of("att1", "att5"), ids(dm.getKeyAttributes(xp.getById("cls3"))));

		AttributeExpressionInfo info = dm.getAttributeExpressionInfo("role2.att4");
		assertEquals("att4", info.getAttribute().attributeValue("id"));
		assertEquals(ImmutableList.of("role2"), ids(info.getRoles()));
		// A bare attribute id gives an expression with an empty list of roles.
		assertEquals(ImmutableList.of(), dm.getAttributeExpressionInfo("att2").getRoles());
		try {
			// The last step must be an attribute, so a class id in that position throws.
			dm.getAttributeExpressionInfo("role1.cls1");
			fail();
		} catch (IllegalIdException e) {
			// expected: not an attribute
		}
	}
}
