/*
 * Tests EnsemblesExplorer.isOpenedOrReplacedMember on the IntModel.xml fixture. page2 counts as
 * opened, while page1 and the module mod1 do not, and an element that is not an ensemble member is
 * refused.
 */
package com.cyderex.model.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnsemblesExplorerTest {

	@Test
	public void tellsMembersOpenedInAWindow() throws Exception {
		Explorer xp = IntModelFixture.explorer();
		// nf4 opens page2 (through its component det2) in a window
		assertTrue(xp.ensembles().isOpenedOrReplacedMember(xp.getById("page2")));
		assertFalse(xp.ensembles().isOpenedOrReplacedMember(xp.getById("page1")));
		assertFalse(xp.ensembles().isOpenedOrReplacedMember(xp.getById("mod1")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesNonMembers() throws Exception {
		Explorer xp = IntModelFixture.explorer();
		// det1 is a component, not an ensemble member, so the call throws
		// IllegalArgumentException.
		xp.ensembles().isOpenedOrReplacedMember(xp.getById("det1"));
	}
}
