/*
 * Tests how the old web DataMappingHelper picks the data source of a class or role in a web
 * project model. The model is read with a DocumentFactory that maps the db prefix, so XPath
 * strings used on it can resolve that prefix. The expected ids distinguish a persistent class, two
 * volatile classes and a role.
 */
package com.cyderex.generator.helpers.webold;

import static org.junit.Assert.assertEquals;

import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.InputStream;

import org.dom4j.DocumentFactory;
import org.junit.Test;

public class DataMappingHelperTest {

	@Test
	public void findsTheDataSourceOfClassesAndRoles() throws Exception {
		Context wr = Context.builder(ProjectType.WEBPROJECT, new File(".")).cache(new ZoneAwareCache()).build();
		// the prefixes of XPath strings are those of the document factory
		DocumentFactory factory = new DocumentFactory();
		// Without this mapping, an XPath string using db: would have no namespace for that prefix.
		factory.setXPathNamespaceURIs(ImmutableMap.of("db", "http://www.cyderex.com/2006/WebML/Database"));
		EnhancedSAXReader reader = new EnhancedSAXReader(factory);
		try (InputStream in = getClass().getResourceAsStream("DataSources.xml")) {
			wr.setProject(reader.read(in).getRootElement(), reader.getIndex());
		}
		// The helper is taken from the helpers bean built on the same context, so it sees the
		// project loaded above.
		DataMappingHelper helper = new OldWebHelpersBean(wr).getDataMapping();
		Explorer xp = wr.getExplorer();

		assertEquals("db1", helper.getDataSourceId(xp.getById("cls1"))); // persistent
		assertEquals("session_beans", helper.getDataSourceId(xp.getById("cls2"))); // volatile
		assertEquals("application_beans", helper.getDataSourceId(xp.getById("cls3")));
		// a role is stored with its association's source class
		assertEquals("session_beans", helper.getDataSourceId(xp.getById("role1")));
	}
}
