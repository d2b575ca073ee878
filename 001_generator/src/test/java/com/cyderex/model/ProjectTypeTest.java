package com.cyderex.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProjectTypeTest {

	@Test
	public void codeNamesAreConstantNamesInAnyCase() {
		assertEquals(ProjectType.WEBPROJECT, ProjectType.forCodeName("WEBPROJECT"));
		assertEquals(ProjectType.MOBILE, ProjectType.forCodeName("mobile"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownCodeNameIsRejected() {
		ProjectType.forCodeName("webapp");
	}
}
