package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;

import org.dom4j.Element;

/**
 * More static utilities for dom4j elements.
 */
public final class Elements2 {

	private Elements2() {
	}

	/**
	 * Gets the whitespace-separated tokens of an attribute value.
	 * @param element the element
	 * @param attributeName the attribute name
	 * @return the tokens of the attribute value, empty if the attribute is missing
	 */
	public static TokenList attributeTokens(Element element, String attributeName) {
		Preconditions.checkNotNull(attributeName);
		return TokenList.of(element.attributeValue(attributeName));
	}

	/**
	 * Tells whether a node lies in the subtree of an ancestor element (the ancestor excluded).
	 * @param ancestor the ancestor element
	 * @param node the node
	 * @return whether {@code ancestor} is an ancestor of {@code node}
	 */
	public static boolean contains(Element ancestor, Element node) {
		Preconditions.checkNotNull(ancestor);
		for (Element e = node.getParent(); e != null; e = e.getParent()) {
			if (e == ancestor) {
				return true;
			}
		}
		return false;
	}
}
