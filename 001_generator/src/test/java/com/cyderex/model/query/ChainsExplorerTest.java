/*
 * Tests ChainsExplorer, which groups the components linked by flows into chains, on the
 * IntModel.xml fixture. A fresh explorer is built before each test, and the chains view is taken
 * from it. Assertions compare sets of ids where the order is not fixed, and lists where a single
 * or ordered result is expected. The tests cover chain members and the chain id, entry and side
 * components, the panels a chain starts from and reaches, implicit joins, breaks and exits, and
 * flows that are secondary to a chain.
 */
package com.cyderex.model.query;

import static com.cyderex.model.query.IntModelFixture.idSet;
import static com.cyderex.model.query.IntModelFixture.ids;
import static com.cyderex.model.query.IntModelFixture.set;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChainsExplorerTest {

	private Explorer xp;
	private ChainsExplorer chains;

	@Before
	public void setUp() throws Exception {
		xp = IntModelFixture.explorer();
		chains = xp.chains();
	}

	@Test
	public void holdsTheComponentsConnectedByFlows() {
		assertEquals(set("act1", "mod1", "fev1"), idSet(chains.getAllComponents(xp.getById("mod1"))));
		// The chain id is the id of one of the chain's components: act1 for the chain holding
		// mod1, and the entry aipd1 for the chain holding op1.
		assertEquals("act1", chains.getChainId(xp.getById("mod1")));

		// the chain of an action definition: a login fed by a data flow runs on the side
		assertEquals(set("aipd1", "op1", "op2", "aopd1"), idSet(chains.getAllComponents(xp.getById("op2"))));
		assertEquals("aipd1", chains.getChainId(xp.getById("op1")));
		assertEquals(set("op2"), idSet(chains.getSideComponents(xp.getById("op1"))));
		assertEquals(set("aipd1"), idSet(chains.getEntryComponents(xp.getById("op1"))));
	}

	@Test
	public void startsFromEntriesAndPanels() {
		// entered from page1 (mod1, act1) or directly (fev1, entered by no flow)
		assertEquals(set("mod1", "fev1", "act1"), idSet(chains.getEntryComponents(xp.getById("act1"))));
		assertEquals(set("page1"), idSet(chains.getStartingPanels(xp.getById("act1"))));
		assertTrue(chains.getStartingPanels(xp.getById("fev1")).isEmpty());
		// act1 is entered both from page1 and from inside its chain
		assertTrue(chains.hasImplicitJoin(xp.getById("act1")));
		assertFalse(chains.hasImplicitJoin(xp.getById("mod1")));
	}

	@Test
	public void reachesComponentsPanelsAndImplicitExits() {
		// From mod1 only act1 is reachable, so the list holds a single id.
		assertEquals(asList("act1"), ids(chains.getReachableComponents(xp.getById("mod1"))));
		assertEquals(set("page2", "hp1"), idSet(chains.getReachableTopPanels(xp.getById("mod1"))));
		// Both fev1 and aipd1 reach implicit targets, while only aopd1, and not op1, has an
		// implicit break.
		assertTrue(chains.hasReachableImplicitTargets(xp.getById("fev1")));
		assertTrue(chains.hasReachableImplicitTargets(xp.getById("aipd1")));
		assertTrue(chains.hasImplicitBreak(xp.getById("aopd1")));
		assertFalse(chains.hasImplicitBreak(xp.getById("op1")));
	}

	@Test
	public void findsSecondaryFlows() {
		// sub1 follows nf2; its other navigation flows are secondary
		assertEquals(set("nf11"), idSet(chains.getSecondaryActivatingFlows(xp.getById("act1"))));
		assertEquals(set("nf11"), idSet(chains.getSecondaryActivatingFlows(xp.getById("act1"), xp.getById("page1"))));
		// When page2 is given as the panel, act1 has no secondary activating flows; only page1
		// yields nf11.
		assertTrue(chains.getSecondaryActivatingFlows(xp.getById("act1"), xp.getById("page2")).isEmpty());
		assertTrue(chains.getSecondaryActivatingFlows(xp.getById("mod1")).isEmpty());
		assertEquals(asList("frm1"), ids(chains.getSecondaryPrecedingComponents(xp.getById("act1"))));
		// Between page2 and page1, the only secondary flow found is nf12.
		assertEquals(set("nf12"), idSet(chains.getSecondaryInterPanelFlows(xp.getById("page2"), xp.getById("page1"))));
	}
}
