/*
 * Checks that ProjectType.forCodeName maps the lowercase name "mobile" to its constant and rejects
 * an unknown name with IllegalArgumentException.
 */
package com.cyderex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProjectTypeTest {

	@Test
	public void codeNamesAreConstantNamesInAnyCase() {
		assertEquals(ProjectType.MOBILE, ProjectType.forCodeName("mobile"));
		try {
			ProjectType.forCodeName("webapp");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
