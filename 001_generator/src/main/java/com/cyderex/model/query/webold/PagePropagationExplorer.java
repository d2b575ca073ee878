package com.cyderex.model.query.webold;

import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.web.elements.XorPageElements;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;

/**
 * How following a flow changes a page: the XOR sub-pages it shows, and the ajax drag events that
 * go with a drop event.
 */
public class PagePropagationExplorer {

	private final OldWebExplorer explorer;

	public PagePropagationExplorer(OldWebExplorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * The XOR sub-pages shown when the flow is followed: the target, if it is one, and those
	 * enclosing it; the default sub-page of a targeted XOR page.
	 */
	public Collection<Element> getReachableXorSubPages(Element flow) {
		Element target = explorer.getById(flow, "to");
		Set<Element> subPages = Sets.newLinkedHashSet();
		if (XorPageElements.is(target)) {
			subPages.addAll(explorer.getByIdOptional(target, "default").asSet());
		}
		for (Element subPage : MElements.getAncestorXorSubPagesAndSelf(target)) {
			subPages.add(subPage);
		}
		return ImmutableList.copyOf(subPages);
	}

	/**
	 * The XOR sub-pages that the navigation flow selects: those it shows, but for the ones
	 * already holding its source.
	 */
	public Collection<Element> getSetXorSubPages(Element navFlow) {
		Set<Element> sourceSubPages = ImmutableSet.copyOf(
				MElements.getAncestorXorSubPagesAndSelf(FlowElements.getSourceFloating(navFlow)));
		ImmutableList.Builder<Element> subPages = ImmutableList.builder();
		for (Element subPage : getReachableXorSubPages(navFlow)) {
			if (!sourceSubPages.contains(subPage)) {
				subPages.add(subPage);
			}
		}
		return subPages.build();
	}

	/**
	 * The ajax drag events of the page of the drop event whose followed flow leads to the same
	 * element as that of the drop event.
	 */
	public Iterable<Element> getRelatedAjaxDragEvents(Element dropEvent) {
		Preconditions.checkArgument(explorer.webModel().isAjaxDropEvent(dropEvent), "Not an ajax drop event - %s",
				dropEvent);
		Optional<Element> dropFlow = EventElements.getFollowedFlow(dropEvent);
		Optional<Element> panel = MElements.getClosestTopPanel(dropEvent);
		if (!dropFlow.isPresent() || !panel.isPresent()) {
			return ImmutableList.of();
		}
		Element target = targetFloating(dropFlow.get());
		ImmutableList.Builder<Element> dragEvents = ImmutableList.builder();
		for (Element viewComp : explorer.intModel().getViewComponents(panel.get())) {
			for (Element event : ViewComponentElements.getBoundaryEvents(viewComp)) {
				if (explorer.webModel().isAjaxDragEvent(event)) {
					Optional<Element> dragFlow = EventElements.getFollowedFlow(event);
					if (dragFlow.isPresent() && targetFloating(dragFlow.get()) == target) {
						dragEvents.add(event);
					}
				}
			}
		}
		return dragEvents.build();
	}

	private Element targetFloating(Element flow) {
		return MElements.getClosestFloating(explorer.getById(flow, "to"));
	}
}
