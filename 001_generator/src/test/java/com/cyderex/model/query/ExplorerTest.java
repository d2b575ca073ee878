/*
 * Tests Explorer lookups by id and through reference attributes. The first test reads an expanded
 * project through an ExpandDocumentFactory whose module strategy is given the context, then
 * switches expansion on for one scope. It then sets the project again with a ZoneAwareIndex so
 * that module-prefixed ids resolve to virtual elements. The second test builds a small project in
 * memory and checks single and multi-valued reference attributes, including empty and dangling
 * references.
 */
package com.cyderex.model.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.ZoneAwareIndex;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.generator.expand.ExpandDocumentFactory;
import com.cyderex.generator.expand.ExpansionState;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.generator.helpers.ModulesExpandStrategy;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.cyderex.model.problems.IllegalIdException;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ExplorerTest {

	@Test
	public void findsElementsOfAnExpandedProject() throws Exception {
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File(".")).cache(new ZoneAwareCache()).build();

		// as ProjectHelper.parseExpandWebProject reads a project
		ExpandDocumentFactory factory = new ExpandDocumentFactory(new ModulesExpandStrategy(wr), ExpansionState.DISABLED);
		// The expand factory copies the default factory's XPath namespace mappings, so XPath
		// queries on the expanded document use the same prefixes.
		factory.setXPathNamespaceURIs(DocumentFactory.getInstance().getXPathNamespaceURIs());
		EnhancedSAXReader reader = new EnhancedSAXReader(factory);
		ExpandDocument doc;
		try (InputStream in = ExplorerTest.class.getResourceAsStream("ExpandProject.xml")) {
			doc = (ExpandDocument) reader.read(in);
		}
		Element root = doc.getRootElement();

		// The project is set before updateReplacements is called, because the strategy finds
		// definitions through this context's explorer.
		wr.setProject(root);
		Explorer xp = wr.getExplorer();
		Element module = xp.getById("mod1");
		assertEquals("HybridModuleDefinition", xp.getById(module, "definition").getName());

		// the strategy finds the definition through the explorer: the module gives way to its page
		assertTrue(doc.updateReplacements());
		// Inside the ENABLED scope, the children of sv1 are page1, page2 and hp1. The finally
		// block restores the previous state even when the assertion fails.
		doc.enterExpansionScope(ExpansionState.ENABLED);
		try {
			assertEquals(Lists.newArrayList("page1", "page2", "hp1"), ids(xp.getById("sv1")));
		} finally {
			doc.exitExpansionScope();
		}

		// with the index read along, ids in a module context denote virtual elements
		wr.setProject(root, new ZoneAwareIndex(reader.getIndex(), wr));
		Element cartPage = xp.getById("[mod1]hp1");
		// The prefixed id gives a VirtualElement whose real element is the same instance that the
		// plain id hp1 returns.
		assertSame(xp.getById("hp1"), ((VirtualElement) cartPage).getRealElement());

		try {
			xp.getById("nothing");
			fail();
		} catch (IllegalIdException expected) {
		}
		// For an unknown id, getById throws IllegalIdException while getByIdOptional returns
		// absent.
		assertFalse(xp.getByIdOptional("nothing").isPresent());
	}

	@Test
	public void followsReferenceAttributes() {
		Element root = DocumentHelper.createElement("WebProject");
		// The roles value has two spaces between its ids, and both ids still resolve in order, so
		// repeated spaces are tolerated.
		Element page = root.addElement("Page").addAttribute("id", "page1").addAttribute("roles", "r1  r2");
		root.addElement("Role").addAttribute("id", "r1");
		root.addElement("Role").addAttribute("id", "r2");
		// An empty componentId counts as no reference: the optional lookup is absent and getById
		// throws.
		Element cell = root.addElement("Cell").addAttribute("componentId", "");
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File(".")).build();
		wr.setProject(root);
		Explorer xp = wr.getExplorer();

		assertEquals(Lists.newArrayList("r1", "r2"), ids(xp.getByIdsOptional(page, "roles")));
		// A missing attribute gives an empty result rather than an error.
		assertTrue(xp.getByIdsOptional(page, "missing").isEmpty());
		assertFalse(xp.getByIdOptional(cell, "componentId").isPresent());
		try {
			xp.getById(cell, "componentId");
			fail();
		} catch (IllegalIdException expected) {
		}
		// Once one listed id, r3, has no element, the whole multi-valued lookup throws instead of
		// skipping it.
		page.addAttribute("roles", "r1 r3");
		try {
			xp.getByIdsOptional(page, "roles");
			fail();
		} catch (IllegalIdException expected) {
		}
	}

	private static List<String> ids(Element parent) {
		return ids(Elements.elementIterable(parent));
	}

	private static List<String> ids(Iterable<Element> elements) {
		List<String> ids = Lists.newArrayList();
		for (Element e : elements) {
			ids.add(e.attributeValue("id"));
		}
		return ids;
	}
}
