/*
 * Checks the layout model explorer over Layout.xml, read with the test components plugin and a
 * zone-aware cache. setUp loads the project together with the reader's index. It then picks out
 * page1, its two grid cells, the component in the first cell and that component's field by XPath.
 * The tests read conditions, titles, placements, layouts and layout managers of these elements.
 * The placement test detaches an element, and because setUp reloads everything before each test,
 * no other test sees that change.
 */
package com.cyderex.model.query.webold;

import static com.cyderex.model.query.IntModelFixture.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutManagerType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.layout.LayoutManagerInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

public class LayoutModelExplorerTest {

	private OldWebExplorer xp;
	private LayoutModelExplorer lm;
	private Element page, cell1, cell2, component, field;

	@Before
	public void setUp() throws Exception {
		File components = new File(LayoutModelExplorerTest.class.getResource("/com/cyderex/model/query/components").toURI());
		// The context gets a ZoneAwareCache instead of its default cache, and components from the
		// plugin folder in the test resources.
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File(".")).cache(new ZoneAwareCache())
				.addComponentsPlugin(components).build();
		EnhancedSAXReader reader = new EnhancedSAXReader();
		// The resource name is resolved relative to this class's package, and the stream is closed
		// once the document and its index are read.
		try (InputStream in = LayoutModelExplorerTest.class.getResourceAsStream("Layout.xml")) {
			wr.setProject(reader.read(in).getRootElement(), reader.getIndex());
		}
		xp = wr.getExplorer();
		lm = xp.layoutModel();
		page = xp.getById("page1");
		// Cell[1] and Cell[2] are XPath positions, counted from one.
		cell1 = Elements.selectSingleElement(page, "layout:Grid/layout:Row/layout:Cell[1]");
		cell2 = Elements.selectSingleElement(page, "layout:Grid/layout:Row/layout:Cell[2]");
		component = Elements.selectSingleElement(cell1, "layout:Component");
		field = Elements.selectSingleElement(component, "layout:Field");
	}

	@Test
	public void readsVisibilityAndDisableConditions() {
		ConditionInfo visibility = lm.getCondition(cell1, ConditionType.VISIBILITY);
		assertTrue(visibility.isPresent());
		// cell1's visibility condition is the plain expression cexp1, neither a variable nor
		// negated.
		assertEquals("cexp1", visibility.getConditionId().get());
		assertFalse(visibility.isVariable());
		assertFalse(visibility.isNegated());
		assertFalse(lm.getCondition(cell1, ConditionType.DISABLE).isPresent()); // cells have none
		assertFalse(lm.getCondition(cell2, ConditionType.VISIBILITY).isPresent());

		// On the field, the disable condition refers to the variable var1 and is negated.
		ConditionInfo disable = lm.getCondition(field, ConditionType.DISABLE);
		assertEquals("var1", disable.getConditionId().get());
		assertTrue(disable.isVariable());
		assertTrue(disable.isNegated());
		assertFalse(lm.getCondition(field, ConditionType.VISIBILITY).isPresent());

		// only conditions on variables use variables
		assertEquals(ImmutableList.of("var1"), ids(lm.getUsedVariables(field)));
		assertTrue(lm.getUsedVariables(cell1).isEmpty());
	}

	@Test
	public void titlesPagesAndLayoutElements() {
		assertEquals("Products", lm.getTitle(page));
		assertEquals("Search", lm.getTitle(component));
		assertEquals("Keyword", lm.getTitle(field));
		// an unnamed event is titled by its flow; structure elements have no title
		assertEquals("Reset", lm.getTitle(cell2.element("Event")));
		// A cell has no title and yields the empty string rather than null.
		assertEquals("", lm.getTitle(cell1));
	}

	@Test
	public void findsThePlacementsOfComponents() {
		Element looseEvent = cell2.element("Event");
		// frm1 is placed twice, by the component in cell1 and by the loose event in cell2, in that
		// order.
		assertEquals(ImmutableList.of(component, looseEvent), ImmutableList.copyOf(lm.getLayoutElements(xp.getById("frm1"))));
		assertEquals(ImmutableList.of(field), ImmutableList.copyOf(lm.getLayoutElements(xp.getById("fld1"))));
		// A page is its own single layout element.
		assertEquals(ImmutableList.of(page), ImmutableList.copyOf(lm.getLayoutElements(page)));
		assertEquals(2, Iterables.size(lm.getLayoutElementsPlaced(xp.getById("frm1"))));
		// only the events inside the form's layout submit it
		assertEquals(ImmutableList.of("sub1"), lm.getSubmitLayoutEventIds(xp.getById("frm1")));
		// Layout ids join element names with one-based positions along the path, from page1
		// through Grid1, Row1 and Cell2 down to Event1.
		assertEquals("page1_Grid1_Row1_Cell2_Event1", lm.getLayoutId(looseEvent));

		// placements are cached until the layout changes
		looseEvent.detach();
		assertEquals(2, Iterables.size(lm.getLayoutElements(xp.getById("frm1"))));
		lm.discardCache();
		assertEquals(ImmutableList.of(component), ImmutableList.copyOf(lm.getLayoutElements(xp.getById("frm1"))));
	}

	@Test
	public void resolvesLayoutsAndLayoutManagers() {
		// inherited from the page and qualified by the style, or declared with a style
		assertEquals("WRDefault/Frame", lm.getLayout(cell1, LayoutType.CELL).getPath());
		assertEquals("Acme/Box", lm.getLayout(cell2, LayoutType.CELL).getPath());
		// A component without a declared layout gets a layout object whose path is null, not a
		// null layout.
		assertNull(lm.getLayout(component, LayoutType.COMPONENT).getPath());

		// frozen on the page, a layout manager applies to its cells
		assertEquals(LayoutManagerType.GRID, lm.getLayoutManager(cell1).getType());
		// Once the type and parameters are set on the page, the cell's manager reports them. Its
		// cellLayout value Box is qualified like an inherited layout, into WRDefault/Box.
		lm.setLayoutManagerType(page, LayoutManagerType.GRID);
		lm.setLayoutManagerParameters(page, LayoutManagerType.GRID, ImmutableMap.of("columns", "2", "cellLayout", "Box"));
		LayoutManagerInfo manager = lm.getLayoutManager(cell1);
		assertEquals(ImmutableMap.of("columns", "2", "cellLayout", "Box"), manager.getParameters());
		assertEquals("WRDefault/Box", manager.getCellLayout().getPath());
	}
}
