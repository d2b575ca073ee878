/*
 * Checks, against the model from IntModelFixture, how the panel propagation explorer classifies
 * components on entry and how it follows navigation flows. The classifications are access,
 * context-free, history, multi-condition and hoisted. setUp builds a fresh explorer before each
 * test and takes its panel propagation view from that explorer, so both fields always refer to the
 * same model.
 */
package com.cyderex.model.query;

import static java.util.Arrays.asList;
import static com.cyderex.model.query.IntModelFixture.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PanelPropagationExplorerTest {

	private Explorer xp;
	private PanelPropagationExplorer pp;

	@Before
	public void setUp() throws Exception {
		xp = IntModelFixture.explorer();
		pp = xp.panelPropagation();
	}

	@Test
	public void tellsHowComponentsAreComputedOnEntry() {
		assertTrue(pp.isAccess(xp.getById("det2")));
		assertFalse(pp.isAccess(xp.getById("det1")));
		assertTrue(pp.isContextFree(xp.getById("frm1")));
		assertFalse(pp.isContextFree(xp.getById("lst1")));
		// a scroller that navigates to itself keeps its state, and needs nothing else
		assertTrue(pp.isHistory(xp.getById("scr1")));
		assertTrue(pp.isContextFree(xp.getById("scr1")));
		assertFalse(pp.isHistory(xp.getById("lst1")));
		// det1 is fed by lst1 or by the master container's list
		assertTrue(pp.isMultiCondition(xp.getById("det1")));
		assertFalse(pp.isMultiCondition(xp.getById("lst1")));
		assertTrue(pp.isHoisted(xp.getById("pc1")));
		assertFalse(pp.isHoisted(xp.getById("det2")));
	}

	@Test
	public void propagatesANavigation() {
		assertTrue(pp.isActivatingFlow(xp.getById("nf1")));
		assertFalse(pp.isActivatingFlow(xp.getById("df1")));
		// det1 has exactly one master navigation flow, nf8, and the compared list holds element
		// ids in iteration order.
		assertEquals(asList("nf8"), ids(pp.getMasterNavigationFlows(xp.getById("det1"))));
		// following nf1 from lst1 propagates again what lst1 got from scr1
		List<ParameterBindingInfo> redundant = Lists.newArrayList(pp.getRedundantParameterBindingInfos(xp.getById("nf1")));
		assertEquals(1, redundant.size());
		assertEquals("df1", redundant.get(0).getFlowId());
		assertEquals("block", redundant.get(0).getTargetParam());
		// nf11 propagates nothing already received, so its copy is empty.
		assertTrue(Lists.newArrayList(pp.getRedundantParameterBindingInfos(xp.getById("nf11"))).isEmpty());
	}
}
