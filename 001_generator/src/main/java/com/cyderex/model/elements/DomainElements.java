package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

/**
 * Elements of the domain model: the {@code DomainModel} subtree.
 */
public final class DomainElements {

	private static final Predicate<Element> DOMAIN_MODEL = new Predicate<Element>() {
		@Override
		public boolean apply(Element e) {
			return Trees.named(e, "DomainModel");
		}
	};

	private DomainElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && Trees.closest(e, DOMAIN_MODEL) != null;
	}

	/**
	 * The outermost domain {@code Class} holding the element (or the element itself).
	 */
	public static Optional<Element> getClosestTopMappedElement(Element e) {
		Element top = null;
		for (Element current = e; current != null; current = current.getParent()) {
			if (DomainClassElements.is(current)) {
				top = current;
			}
		}
		return Optional.fromNullable(top);
	}
}
