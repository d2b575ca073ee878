package com.cyderex.model.elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

/**
 * Walks of the model tree shared by the element helpers.
 */
final class Trees {

	private Trees() {
	}

	/** The root element of the tree holding the element. */
	static Element root(Element e) {
		Element root = e;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/** The element of the same tree whose {@code @id} is the given id, or null. */
	@Nullable
	static Element findById(Element e, @Nullable String id) {
		if (id == null || id.isEmpty()) {
			return null;
		}
		return findById0(root(e), id);
	}

	@Nullable
	private static Element findById0(Element e, String id) {
		if (id.equals(e.attributeValue("id"))) {
			return e;
		}
		for (Object child : e.elements()) {
			Element found = findById0((Element) child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The elements of the tree holding the element that satisfy the predicate, in document order. */
	static List<Element> findAll(Element e, Predicate<Element> predicate) {
		ImmutableList.Builder<Element> found = ImmutableList.builder();
		findAll0(root(e), predicate, found);
		return found.build();
	}

	private static void findAll0(Element e, Predicate<Element> predicate, ImmutableList.Builder<Element> found) {
		if (predicate.apply(e)) {
			found.add(e);
		}
		for (Object child : e.elements()) {
			findAll0((Element) child, predicate, found);
		}
	}

	/** The closest ancestor-or-self of the element that satisfies the predicate, or null. */
	@Nullable
	static Element closest(@Nullable Element e, Predicate<Element> predicate) {
		for (Element current = e; current != null; current = current.getParent()) {
			if (predicate.apply(current)) {
				return current;
			}
		}
		return null;
	}

	/** The ancestors of the element (self excluded) that satisfy the predicate, nearest first. */
	static List<Element> ancestors(Element e, Predicate<Element> predicate) {
		ImmutableList.Builder<Element> found = ImmutableList.builder();
		for (Element current = e.getParent(); current != null; current = current.getParent()) {
			if (predicate.apply(current)) {
				found.add(current);
			}
		}
		return found.build();
	}

	/** Whether the element is a model element (no namespace) of one of the given names. */
	static boolean named(@Nullable Element e, String... names) {
		if (e == null || !e.getNamespaceURI().isEmpty()) {
			return false;
		}
		for (String name : names) {
			if (name.equals(e.getName())) {
				return true;
			}
		}
		return false;
	}
}
