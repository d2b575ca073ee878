package com.cyderex.model.query;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.query.domain.ClassInfo;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Queries on the mapping of the domain model to Java. A class maps to a Java class named after
 * it, in the package named after its enclosing {@code Package}s (lower case); a class nested in
 * another maps to a nested Java class ({@code catalog.Product$Variant}). Names are made valid
 * Java identifiers.
 */
public class DataMappingExplorer {

	public DataMappingExplorer(Explorer explorer) {
		Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns the mapping information of a domain class.
	 */
	public ClassInfo getClassInfo(Element dclass) {
		DomainClassElements.checkArgument(dclass);
		List<String> packages = Lists.newArrayList();
		List<String> classes = Lists.newArrayList();
		for (Element e = dclass; e != null; e = e.getParent()) {
			if (DomainClassElements.is(e)) {
				classes.add(0, toJavaIdentifier(e.attributeValue("name", e.attributeValue("id"))));
			} else if ("Package".equals(e.getName())) {
				packages.add(0, toJavaIdentifier(e.attributeValue("name", e.attributeValue("id"))).toLowerCase(Locale.ENGLISH));
			}
		}
		String className = Joiner.on('$').join(classes);
		return new ClassInfo(packages.isEmpty() ? className : Joiner.on('.').join(packages) + "." + className);
	}

	private static String toJavaIdentifier(String name) {
		Preconditions.checkArgument(name != null && !name.isEmpty(), "Unnamed domain element");
		StringBuilder s = new StringBuilder(name.length() + 1);
		if (!Character.isJavaIdentifierStart(name.charAt(0))) {
			s.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			s.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		return s.toString();
	}
}
