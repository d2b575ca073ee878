/*
 * Tests IntModelExplorer, the query layer over flows, parameters and panels, on the IntModel.xml
 * fixture, with a fresh explorer for each test. Flow queries accept zero or more FlowType filters,
 * and panels and modules count as entered or exited by the flows of what they contain. Parameter
 * bindings are decoded into ParameterBindingInfo values, whose source and target types decide
 * which getters carry data. Other tests cover component parameters, panel contents, settings taken
 * from ancestors, implicit exits and session effects.
 */
package com.cyderex.model.query;

import static com.cyderex.model.query.IntModelFixture.idSet;
import static com.cyderex.model.query.IntModelFixture.ids;
import static com.cyderex.model.query.IntModelFixture.set;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.model.FlowType;
import com.cyderex.model.query.IntModelExplorer.InaccessibleEventPolicy;
import com.cyderex.model.query.ParameterBindingInfo.SourceType;
import com.cyderex.model.query.ParameterBindingInfo.TargetType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

public class IntModelExplorerTest {

	private Explorer xp;
	private IntModelExplorer im;

	@Before
	public void setUp() throws Exception {
		xp = IntModelFixture.explorer();
		im = xp.intModel();
	}

	@Test
	public void filtersEnteringAndExitingFlowsByKind() {
		Element op1 = xp.getById("op1");
		// With no filter, every exiting flow comes back, in the order sf1 then adf1.
		assertEquals(asList("sf1", "adf1"), ids(im.getExitingFlows(op1)));
		assertEquals(asList("adf1"), ids(im.getExitingFlows(op1, FlowType.DATA)));
		assertEquals(asList("sf1"), ids(im.getExitingFlows(op1, FlowType.NOT_DATA)));
		// Several types select the union of their flows: SUCCESS gives sf1 and DATA gives adf1.
		assertEquals(asList("sf1", "adf1"), ids(im.getExitingFlows(op1, FlowType.SUCCESS, FlowType.DATA)));
		assertEquals(asList("adf1"), ids(im.getEnteringFlows(xp.getById("op2"))));
		// op2 is entered only by the data flow adf1, so filtering by NOT_DATA leaves nothing.
		assertTrue(Iterables.isEmpty(im.getEnteringFlows(xp.getById("op2"), FlowType.NOT_DATA)));

		// a panel is entered by the flows to its components, from inside and outside alike
		Element page1 = xp.getById("page1");
		// Sets are compared here because the order of flows gathered through page1's components is
		// not asserted. The data flow df1 is the only one that NOT_DATA removes.
		assertEquals(set("nf5", "df1", "nf1", "nf8"), idSet(im.getEnteringFlows(page1)));
		assertEquals(set("nf5", "nf1", "nf8"), idSet(im.getEnteringFlows(page1, FlowType.NOT_DATA)));
		assertEquals(set("nf5", "nf1", "nf2", "nf11", "nf12"), idSet(im.getExitingFlows(page1, FlowType.NAVIGATION)));
		// getNavigationFlowsByTopPanel gives the same set as filtering page1's exiting flows by
		// NAVIGATION.
		assertEquals(idSet(im.getExitingFlows(page1, FlowType.NAVIGATION)), idSet(im.getNavigationFlowsByTopPanel(page1)));
	}

	@Test
	public void followsFlowsAcrossTheModuleBoundary() {
		Element mod1 = xp.getById("mod1");
		assertEquals(asList("nf2"), ids(im.getEnteringFlows(mod1)));
		assertEquals(asList("nf3"), ids(im.getExitingFlows(mod1)));
		assertEquals(asList("hp1"), ids(im.getOutgoingTeleportTargets(mod1)));
		// nf3, which exits mod1, also counts among the flows entering act1, together with nf9 and
		// nf11.
		assertEquals(set("nf9", "nf3", "nf11"), idSet(im.getEnteringFlows(xp.getById("act1"), FlowType.NAVIGATION)));
	}

	@Test
	public void readsBindingSourcesAndTargets() {
		List<ParameterBindingInfo> nf1 = bindings("nf1");
		// Bindings keep their order within a flow, so index 0 and index 1 are the first and second
		// bindings of nf1.
		assertEquals("nf1", nf1.get(0).getFlowId());
		assertEquals("det1", nf1.get(0).getFlowTargetId());
		assertBinding(nf1.get(0), SourceType.COMPONENT_OUTPUT, "lst1", "att1", TargetType.COMPONENT_INPUT, "key");
		// A CONSTANT source carries its text in getSourceValue ("10"), and a VARIABLE target names
		// the variable in getTargetParam.
		assertEquals(SourceType.CONSTANT, nf1.get(1).getSourceType());
		assertEquals("10", nf1.get(1).getSourceValue());
		assertEquals(TargetType.VARIABLE, nf1.get(1).getTargetType());
		assertEquals("var1", nf1.get(1).getTargetParam());

		List<ParameterBindingInfo> nf2 = bindings("nf2");
		// A SESSION_PARAMETER target also names the parameter in getTargetSessionParam and can be
		// marked to append to it.
		assertBinding(nf2.get(0), SourceType.COMPONENT_OUTPUT, "frm1", "fld1", TargetType.SESSION_PARAMETER, "UserCtxParam");
		assertEquals("UserCtxParam", nf2.get(0).getTargetSessionParam());
		assertTrue(nf2.get(0).isAppendToTargetSession());
		// A SESSION_PARAMETER source still records frm1 as its component, and a PASSED target
		// carries the binding id pb4 as its parameter.
		assertEquals(SourceType.SESSION_PARAMETER, nf2.get(1).getSourceType());
		assertEquals("RoleCtxParam", nf2.get(1).getSourceSessionParam());
		assertEquals("frm1", nf2.get(1).getSourceComponentId());
		assertEquals(TargetType.PASSED, nf2.get(1).getTargetType());
		assertEquals("pb4", nf2.get(1).getTargetParam());

		// nf3 passes on what nf2 bound: its source is the binding pb4, with mod1 as the source
		// component.
		ParameterBindingInfo passedOn = bindings("nf3").get(0);
		assertEquals(SourceType.PARAMETER_BINDING, passedOn.getSourceType());
		assertEquals("pb4", passedOn.getSourceBindingId());
		assertEquals("mod1", passedOn.getSourceComponentId());
		assertEquals("role", passedOn.getTargetParam());

		// a component id may prefix the source parameter, which may hold dots itself
		assertBinding(bindings("nf8").get(0), SourceType.COMPONENT_OUTPUT, "mlst1", "data.oid", TargetType.COMPONENT_INPUT, "key");
	}

	@Test
	public void findsComponentParametersDeclaredAndBound() {
		Element det1 = xp.getById("det1");
		// Input parameters are compared by name and in order, oid before key.
		assertEquals(asList("oid", "key"), names(im.getInputParameters(det1)));
		assertEquals(asList("att1"), names(im.getOutputParameters(xp.getById("lst1"))));
		assertEquals(asList("det1"), ids(im.getInputParameterPanelComponents(xp.getById("page1"), "key")));
		// Looked up as det1:oid, the parameter maps to UserCtxParam, while key gives absent.
		assertEquals("UserCtxParam", im.getInputTargetSessionParameter(det1, "det1:oid").get());
		assertFalse(im.getInputTargetSessionParameter(det1, "key").isPresent());
		// For the module mod1, the lookup by UserCtxParam returns that same session parameter
		// name.
		assertEquals("UserCtxParam", im.getInputTargetSessionParameter(xp.getById("mod1"), "UserCtxParam").get());
		assertTrue(im.supportsInputParameters(det1));
		assertFalse(im.supportsInputParameters(xp.getById("fev1")));
	}

	@Test
	public void listsThePanelComponents() {
		Element page2 = xp.getById("page2");
		// getPanelComponents includes pc1, which getViewComponents leaves out, and both keep the
		// order det2, det4, det3.
		assertEquals(asList("det2", "pc1", "det4", "det3"), ids(im.getPanelComponents(page2)));
		assertEquals(asList("det2", "det4", "det3"), ids(im.getViewComponents(page2)));
		assertEquals(asList("sp1", "sp2"), ids(im.getSubPanels(page2)));
		assertEquals(asList("frm1"), ids(im.getFormBasedViewComponents(xp.getById("page1"))));
		// Form properties come back as strings, which is why the list is compared directly; a list
		// component such as lst1 has none.
		assertEquals(asList("fld1", "fld2"), Lists.newArrayList(im.getFormProperties(xp.getById("frm1"))));
		assertTrue(Iterables.isEmpty(im.getFormProperties(xp.getById("lst1"))));
	}

	@Test
	public void inheritsSettingsFromAncestors() {
		// det1 takes mc1 as its master panel, while det2 gets an empty list rather than null.
		assertEquals(asList("mc1"), ids(im.getEffectiveMasterPanels(xp.getById("det1"))));
		assertTrue(im.getEffectiveMasterPanels(xp.getById("det2")).isEmpty());
		// det3 returns page2 as its protected element, while det1 has none.
		assertSame(xp.getById("page2"), im.getEffectiveProtectedElement(xp.getById("det3")).get());
		assertFalse(im.getEffectiveProtectedElement(xp.getById("det1")).isPresent());
		// det1 yields DISABLE and hp1 yields HIDE, each setting resolved from the element or its
		// ancestors.
		assertEquals(InaccessibleEventPolicy.DISABLE, im.getInaccessibleEventPolicy(xp.getById("det1")));
		assertEquals(InaccessibleEventPolicy.HIDE, im.getInaccessibleEventPolicy(xp.getById("hp1")));
		assertTrue(im.isEntrance(xp.getById("page1")));
		assertFalse(im.isEntrance(xp.getById("page2")));
	}

	@Test
	public void tellsImplicitExitsAndSessionEffects() {
		assertTrue(im.hasExitingImplicitFlow(xp.getById("op1")));
		assertTrue(im.hasExitingImplicitFlow(xp.getById("act1")));
		assertFalse(im.hasExitingImplicitFlow(xp.getById("mod1")));
		// aopd1 has an implicit break in ChainsExplorerTest, yet it has no exiting implicit flow
		// here, so the two queries differ.
		assertFalse(im.hasExitingImplicitFlow(xp.getById("aopd1")));
		// op2 affects two session parameters, listed in order, while op1 gives an empty iterable.
		assertEquals(asList("UserCtxParam", "RoleCtxParam"), Lists.newArrayList(im.getAffectedSessionParameters(xp.getById("op2"))));
		assertTrue(Iterables.isEmpty(im.getAffectedSessionParameters(xp.getById("op1"))));
	}

	private List<ParameterBindingInfo> bindings(String flowId) {
		// Copies the bindings into a list so that tests can index them.
		return Lists.newArrayList(im.getParameterBindingInfos(xp.getById(flowId)));
	}

	/**
	 * Checks all fields of a binding whose source is a parameter, and that such a binding carries
	 * no constant value.
	 */
	private static void assertBinding(ParameterBindingInfo info, SourceType sourceType, String sourceComponentId,
			String sourceParam, TargetType targetType, String targetParam) {
		assertEquals(sourceType, info.getSourceType());
		assertEquals(sourceComponentId, info.getSourceComponentId());
		assertEquals(sourceParam, info.getSourceParam());
		assertNull(info.getSourceValue());
		assertEquals(targetType, info.getTargetType());
		assertEquals(targetParam, info.getTargetParam());
	}

	/**
	 * Parameters are compared by their name attribute, not by id.
	 */
	private static List<String> names(Iterable<Element> params) {
		List<String> names = Lists.newArrayList();
		for (Element param : params) {
			names.add(param.attributeValue("name"));
		}
		return names;
	}
}
