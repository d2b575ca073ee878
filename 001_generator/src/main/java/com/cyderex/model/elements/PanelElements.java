package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.web.elements.XorPageElements;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Panels: {@code Page}, {@code Screen}, {@code MasterContainer}, {@code Toolbar}.
 */
public final class PanelElements {

	private PanelElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "Page", "Screen", "MasterContainer", "Toolbar");
	}

	/**
	 * Whether the element is a top-level panel: a panel whose parent is neither a panel nor an
	 * {@code Alternative}.
	 */
	public static boolean isTop(@Nullable Element e) {
		return is(e) && e.getParent() != null && !is(e.getParent()) && !XorPageElements.is(e.getParent());
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a panel - %s", e);
	}

	/**
	 * The panel's own events, direct children or in its {@code Events} bag.
	 */
	public static Iterable<Element> getBoundaryEvents(Element panel) {
		checkArgument(panel);
		return ViewComponentElements.getEvents(panel);
	}

	/**
	 * @see MElements#getClosestTopPanel(Element)
	 */
	public static Optional<Element> getClosestTopPanel(Element e) {
		return MElements.getClosestTopPanel(e);
	}
}
