package com.cyderex.model.query.mobile;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.model.mobile.elements.ScreenElements;
import com.cyderex.model.mobile.elements.ToolbarElements;

import java.util.Collection;

import org.dom4j.Element;

/**
 * Queries on the mobile model: screens, toolbars and screen sets.
 */
public class MobileModelExplorer {

	private final MobileExplorer explorer;

	public MobileModelExplorer(MobileExplorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns all the top screens.
	 */
	public Collection<Element> getAllScreens() {
		ImmutableList.Builder<Element> screens = ImmutableList.builder();
		for (Element panel : explorer.getIndex().getAllTopPrimaryPanels()) {
			if (ScreenElements.is(panel)) {
				screens.add(panel);
			}
		}
		return screens.build();
	}

	/**
	 * Returns the toolbars shown with a panel: its own toolbars, then those of its enclosing
	 * containers, nearest first; none for a toolbar or a panel that ignores toolbars.
	 */
	public Collection<Element> getEffectiveToolbars(Element panel) {
		if (ToolbarElements.is(panel) || "true".equals(panel.attributeValue("ignoreToolbars"))) {
			return ImmutableList.of();
		}
		ImmutableList.Builder<Element> toolbars = ImmutableList.builder();
		for (Element e = panel; e != null; e = e.getParent()) {
			for (Object child : e.elements("Toolbar")) {
				toolbars.add((Element) child);
			}
		}
		return toolbars.build();
	}

	/**
	 * Returns the closest screen set enclosing a panel that preserves the visited views
	 * ({@code @history="true"}), if any.
	 */
	public Optional<Element> getPreservingScreenSet(Element panel) {
		for (Element e = panel.getParent(); e != null; e = e.getParent()) {
			if ("ScreenSet".equals(e.getName()) && "true".equals(e.attributeValue("history"))) {
				return Optional.of(e);
			}
		}
		return Optional.absent();
	}
}
