/*
 * Tests the static MElements and PanelElements helpers against the fixture Project.xml, which is
 * loaded once into a shared root element before any test runs. Elements are fetched by id with an
 * XPath search over the whole document. Results are compared as lists of ids, so the order in
 * which the helpers return flows matters. The tests cover filtering flows by FlowType, finding the
 * nearest enclosing top panel, chain component and module definition, reading properties, and
 * checking whether an element is a panel.
 */
package com.cyderex.model.elements;

import static com.cyderex.model.FlowType.DATA;
import static com.cyderex.model.FlowType.NOT_DATA;
import static com.cyderex.model.FlowType.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

public class MElementsTest {

	private static Element root;

	@BeforeClass
	public static void load() throws Exception {
		root = new SAXReader().read(MElementsTest.class.getResource("Project.xml")).getRootElement();
	}

	private static Element byId(String id) {
		// The XPath matches an element with that id at any depth, and selectSingleNode takes the
		// first match. A mistyped id therefore reaches the helper under test as null instead of
		// failing here.
		return (Element) root.selectSingleNode("//*[@id='" + id + "']");
	}

	private static List<String> ids(Iterable<Element> elements) {
		List<String> ids = Lists.newArrayList();
		for (Element e : elements) {
			ids.add(MElements.getId(e));
		}
		return ids;
	}

	private static String id(Optional<Element> e) {
		// Turns an absent result into null, so a missing enclosing element can be asserted with
		// assertEquals(null, ...).
		return e.isPresent() ? MElements.getId(e.get()) : null;
	}

	@Test
	public void flowsByKind() {
		Element op = byId("op1");
		assertEquals(Lists.newArrayList("sf1", "ef1", "df2"), ids(MElements.getOutgoingFlows(op)));
		assertEquals(Lists.newArrayList("sf1"), ids(MElements.getOutgoingFlows(op, SUCCESS)));
		// NOT_DATA keeps both sf1 and ef1 and drops only the data flow df2, so it selects more
		// than SUCCESS does.
		assertEquals(Lists.newArrayList("sf1", "ef1"), ids(MElements.getOutgoingFlows(op, NOT_DATA)));
		assertEquals(Lists.newArrayList("df2"), ids(MElements.getOutgoingFlows(op, DATA)));
		// A page with no outgoing flows gives an empty result rather than null.
		assertTrue(ids(MElements.getOutgoingFlows(byId("page2"))).isEmpty());
		assertEquals(Lists.newArrayList("nf1", "df1"), ids(MElements.getIncomingFlows(byId("page2"))));
		assertEquals(Lists.newArrayList("sf1", "ef1"), ids(MElements.getIncomingFlows(byId("opd1"), NOT_DATA)));
		assertTrue(ids(MElements.getIncomingFlows(byId("page1"))).isEmpty());
	}

	@Test
	public void closestEnclosingElements() {
		// a component of a XOR sub-page belongs to the outer page; an operation to no panel
		assertEquals("page1", id(MElements.getClosestTopPanel(byId("det1"))));
		assertEquals("page1", id(MElements.getClosestTopPanel(byId("nf1"))));
		// The operation op1 has no enclosing panel, so the lookup is absent.
		assertEquals(null, id(MElements.getClosestTopPanel(byId("op1"))));

		assertEquals("op1", id(MElements.getClosestChainComponent(byId("sf1"))));
		assertEquals(null, id(MElements.getClosestChainComponent(byId("lst1"))));

		assertEquals("cmd1", id(MElements.getClosestModuleDefinition(byId("mlst1"))));
		assertEquals(null, id(MElements.getClosestModuleDefinition(byId("lst1"))));
	}

	@Test
	public void propertyValue() {
		assertEquals(Optional.of("mixed"), MElements.getPropertyValue(root, "propagationMode"));
		assertEquals(Optional.absent(), MElements.getPropertyValue(root, "ajaxDebug"));
		// The property is read from the element that is passed in: page1 does not see the
		// propagationMode set on the root.
		assertEquals(Optional.absent(), MElements.getPropertyValue(byId("page1"), "propagationMode"));
	}

	@Test
	public void panelCheckRejectsOtherElements() {
		assertTrue(PanelElements.is(byId("sp1")));
		assertFalse(PanelElements.is(byId("lst1")));
		// A null element simply counts as not a panel; it raises no error.
		assertFalse(PanelElements.is(null));
		// checkArgument returns normally for a panel and throws IllegalArgumentException for any
		// other element.
		PanelElements.checkArgument(byId("page1"));
		try {
			PanelElements.checkArgument(byId("lst1"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
