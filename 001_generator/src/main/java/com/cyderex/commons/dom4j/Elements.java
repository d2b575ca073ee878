package com.cyderex.commons.dom4j;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Typed static utilities for dom4j elements, using only the public {@link Element} API.
 */
@SuppressWarnings("unchecked")
public final class Elements {

	private Elements() {
	}

	/**
	 * Selects the elements matched by an XPath.
	 * @param context the context element
	 * @param xpath the XPath expression
	 * @return a new list of the matched elements (other matched nodes are left out)
	 */
	public static List<Element> selectElements(Element context, String xpath) {
		List<Element> result = Lists.newArrayList();
		for (Object node : context.selectNodes(xpath)) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * Selects the first element matched by an XPath, in document order.
	 * @param context the context element
	 * @param xpath the XPath expression
	 * @return the first matched element, or {@code null} if none
	 */
	@Nullable
	public static Element selectSingleElement(Element context, String xpath) {
		for (Object node : context.selectNodes(xpath)) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Gets the child elements with the given name.
	 * @param parent the parent element
	 * @param name the child name
	 * @return a new list of the matching children
	 */
	public static List<Element> selectChildElements(Element parent, String name) {
		return Lists.newArrayList(elements(parent, name));
	}

	/**
	 * Gets the child elements, iterated over a snapshot: the children may be detached while iterating.
	 * @param parent the parent element
	 * @return the child elements
	 */
	public static Iterable<Element> elementIterable(Element parent) {
		return elements(parent);
	}

	/**
	 * Gets the child elements with the given name, iterated over a snapshot.
	 * @param parent the parent element
	 * @param name the child name
	 * @return the matching child elements
	 */
	public static Iterable<Element> elementIterable(Element parent, String name) {
		return elements(parent, name);
	}

	/**
	 * Gets the child elements with the given qualified name, iterated over a snapshot.
	 * @param parent the parent element
	 * @param name the child name
	 * @return the matching child elements
	 */
	public static Iterable<Element> elementIterable(Element parent, QName name) {
		return elements(parent, name);
	}

	/**
	 * Gets the child elements.
	 * @param parent the parent element
	 * @return the list given by {@link Element#elements()}
	 */
	public static List<Element> elements(Element parent) {
		return parent.elements();
	}

	/**
	 * Gets the child elements with the given name.
	 * @param parent the parent element
	 * @param name the child name
	 * @return the list given by {@link Element#elements(String)}
	 */
	public static List<Element> elements(Element parent, String name) {
		return parent.elements(name);
	}

	/**
	 * Gets the child elements with the given qualified name.
	 * @param parent the parent element
	 * @param name the child name
	 * @return the list given by {@link Element#elements(QName)}
	 */
	public static List<Element> elements(Element parent, QName name) {
		return parent.elements(name);
	}

	/**
	 * Gets the attributes of an element.
	 * @param element the element
	 * @return the attributes
	 */
	public static Iterable<Attribute> attributeIterable(Element element) {
		return attributes(element);
	}

	/**
	 * Gets the attributes of an element.
	 * @param element the element
	 * @return exactly the list given by {@link Element#attributes()}
	 */
	public static <A extends Attribute> List<A> attributes(Element element) {
		return element.attributes();
	}
}
