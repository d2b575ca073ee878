/*
 * Builds the shared IntModel.xml explorer for the query tests and turns result elements into lists
 * or sets of ids. explorer builds a web-project context with a ZoneAwareCache, batch mode, the
 * components plugin folder from the test resources and tolerated missing properties. It then reads
 * the XML and gives the root and the reader's index to setProject before returning the explorer.
 * Each call builds a new context, so tests never share cached state.
 */
package com.cyderex.model.query;

import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * The explorer of {@code IntModel.xml}, in a context built as the web generator builds its own.
 */
public final class IntModelFixture {

	private IntModelFixture() {
	}

	/**
	 * The caller's target type decides X, so a test can assign the result straight to the explorer
	 * type it needs.
	 */
	public static <X extends Explorer> X explorer() throws Exception {
		// Turning the resource URL into a File only works when the test resources sit in a
		// directory on disk.
		File componentsPlugin = new File(IntModelFixture.class.getResource("components").toURI());
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File("."))
				.cache(new ZoneAwareCache())
				.batchMode(true)
				.addComponentsPlugin(componentsPlugin)
				.tolerateMissingProperties()
				.build();
		EnhancedSAXReader reader = new EnhancedSAXReader();
		try (InputStream in = IntModelFixture.class.getResourceAsStream("IntModel.xml")) {
			Element root = reader.read(in).getRootElement();
			wr.setProject(root, reader.getIndex());
		}
		return wr.getExplorer();
	}

	/** The ids of the elements, in order. */
	public static List<String> ids(Iterable<Element> elements) {
		ImmutableList.Builder<String> ids = ImmutableList.builder();
		for (Element e : elements) {
			ids.add(e.attributeValue("id"));
		}
		return ids.build();
	}

	/** The ids of the elements, in any order. */
	public static Set<String> idSet(Iterable<Element> elements) {
		// ImmutableSet.copyOf drops duplicate ids, so a set cannot show that an id came back
		// twice.
		return ImmutableSet.copyOf(ids(elements));
	}

	public static Set<String> set(String... ids) {
		return ImmutableSet.copyOf(ids);
	}
}
