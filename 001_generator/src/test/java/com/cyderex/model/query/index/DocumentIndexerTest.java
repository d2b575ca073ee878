/*
 * Checks the index over an expanded sample project and DocumentIndexer's handling of duplicated
 * ids. The first test loads ExpandProject.xml as the context's project and queries the explorer's
 * index in several ways: by id, by id reference with and without an element name, by category, and
 * per panel. The second test drives the indexer by hand through start, startElement, endElement
 * and end, then reads the result.
 */
package com.cyderex.model.query.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class DocumentIndexerTest {

	@Test
	public void indexesCategoriesReferencesAndPanels() throws Exception {
		Element root = new SAXReader().read(DocumentIndexerTest.class.getResource("/com/cyderex/model/query/ExpandProject.xml"))
				.getRootElement();
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File(".")).build();
		wr.setProject(root);
		Index index = wr.getExplorer().getIndex();
		Element page1 = index.getById("page1");

		// Without an element name, every element whose to attribute refers to page2 is returned;
		// adding NavigationFlow narrows this to nf1.
		assertEquals(ids("nf1", "df1"), ids(index.getByIdRef("page2", QName.get("to"))));
		assertEquals(ids("nf1"), ids(index.getByIdRef("page2", QName.get("to"), QName.get("NavigationFlow"))));
		assertEquals(ids("mod1"), ids(index.getByIdRef("hmd1", QName.get("definition"))));
		assertEquals(ids("sv1"), ids(index.getByIdRef("page1", QName.get("landmarks"))));

		// Lists are compared with equals, so these assertions also fix the order in which the
		// index returns elements.
		assertEquals(ids("page1", "page2", "hp1"), ids(index.getAllTopPrimaryPanels()));
		assertEquals(ids("lst1", "det1"), ids(index.getAllViewComponents()));
		assertEquals(ids("cls1", "cls2"), ids(index.getAllDomainClasses()));
		// Subclass ids are compared as sets, so their order is not checked.
		assertEquals(ImmutableSet.of("cls2"), ImmutableSet.copyOf(index.getDomainClassSubClasseIds("cls1")));
		assertEquals(ids("page2"), ids(index.getAllProtectedElements()));
		assertEquals(ids("page1"), ids(index.getAllPossibleEntranceElements()));

		assertEquals(ids("nf1", "df1"), ids(index.getPanelFlows(page1)));
		assertEquals(ids("nf1"), ids(index.getPanelNavigationFlows(page1)));
		assertTrue(index.getPanelFlows(index.getById("page2")).isEmpty());
		assertEquals(ImmutableSet.of("sel1"), ImmutableSet.copyOf(index.getGenericPageAjaxEventIds(page1)));
		assertEquals(ids("page1"), ids(index.getAjaxGenericPages()));
		assertEquals(ids("page1"), ids(index.getSelectiveRefreshGenericPages()));
		assertTrue(index.getGenericPageWaitingDialogEventIds(page1).isEmpty());
	}

	@Test
	public void keepsTheFirstOfDuplicatedIds() {
		Element root = DocumentHelper.createElement("WebProject");
		Element first = root.addElement("Page").addAttribute("id", "p");
		Element second = root.addElement("Page").addAttribute("id", "p");
		DocumentIndexer indexer = new DocumentIndexer();
		indexer.start();
		// The events mimic a parse: the root and its children are opened in document order, then
		// closed innermost first, with second closed before first.
		for (Element e : new Element[] { root, first, second }) {
			indexer.startElement(e);
		}
		for (Element e : new Element[] { second, first, root }) {
			indexer.endElement(e);
		}
		IndexerResult result = indexer.end();

		// The repeated id is reported once, and getById returns the element met first.
		assertEquals(ImmutableSet.of("p"), result.getDuplicatedElementIds());
		assertSame(first, result.getIndex().getById("p"));
	}

	/**
	 * Turns expected ids into a list that compares directly with the overload below.
	 */
	private static List<String> ids(String... ids) {
		return Lists.newArrayList(ids);
	}

	/**
	 * Maps elements to their id attributes in iteration order.
	 */
	private static List<String> ids(Iterable<Element> elements) {
		List<String> ids = Lists.newArrayList();
		for (Element e : elements) {
			ids.add(e.attributeValue("id"));
		}
		return ids;
	}
}
