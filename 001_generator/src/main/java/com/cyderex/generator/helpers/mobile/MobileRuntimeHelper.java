package com.cyderex.generator.helpers.mobile;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.RunInfoCache;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.logic.AbstractPanelRunInfo;
import com.cyderex.generator.logic.ModelProvider;
import com.cyderex.generator.logic.ScreenRunInfo;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.mobile.elements.ToolbarElements;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;

/**
 * Mobile flavour of the runtime rules: input parameters are not unique, layout views are
 * independent, master panel result beans are lendable and every element propagates on the client.
 */
public final class MobileRuntimeHelper
	extends RuntimeHelper<MobileExplorer, MobileHelpersBean> {
	MobileRuntimeHelper(MobileHelpersBean helpers) {
		super(helpers);
	}

	@Override
	public boolean useUniqueInputParameters() {
		return false;
	}

	@Override
	public boolean useIndependentLayoutViews() {
		return true;
	}

	@Override
	public boolean useLendableMasterPanelResultBeans() {
		return true;
	}

	@Override
	public RuntimeViewChange getRuntimeViewChange(
		Element startPanel, Element endPanel) {
		// Both ends are lifted to their closest top panel before any comparison, so nested panels
		// compare as the screens holding them; a panel with no top panel fails the check below.
		startPanel = MElements.getClosestTopPanel(startPanel).orNull();
		endPanel = MElements.getClosestTopPanel(endPanel).orNull();
		Preconditions.checkArgument(startPanel != null, "Start panel is invalid");
		Preconditions.checkArgument(endPanel != null, "End panel is invalid");

		// Top panels are compared by reference, not by id.
		if (startPanel == endPanel)
			return RuntimeViewChange.SAME;

		boolean startingFromToolbar = ToolbarElements.is(startPanel);
		boolean endingInToolbar = ToolbarElements.is(endPanel);

		//
		// The specification does not detail if a toolbar is reinitialized when
		// navigating to another toolbar or another view. It seems they are not,
		// therefore this kind of navigation has no effect on the runtime view.
		//

		if (startingFromToolbar && endingInToolbar &&
				startPanel.getParent() == endPanel.getParent())
			return RuntimeViewChange.SAME;

		//
		// The previous view and the toolbar where the next view is displayed
		// may be invalidated. Similarly, the current toolbar and the view where
		// it comes from may be invalidated, since when a toolbar is active, it
		// is not altered. On the other hand entering a toolbar from a view is
		// not considered to invalidate the views.
		//
		// IMPORTANT: Branching may not work if these assumptions are not
		//            accurate enough.
		//

		if (startingFromToolbar) {
			// This test runs before the ending-in-toolbar test, so a toolbar to toolbar move with
			// different parents gets MAYBE_CHANGED here if the start toolbar is effective for the
			// end panel.
			Collection<Element> effectiveToolbars =
				explorer.mobileModel().getEffectiveToolbars(endPanel);
			if (effectiveToolbars.contains(startPanel))
				return RuntimeViewChange.MAYBE_CHANGED;
		}

		if (endingInToolbar) {
			Collection<Element> effectiveToolbars =
				explorer.mobileModel().getEffectiveToolbars(startPanel);
			// Opening a toolbar that is already effective for the current view leaves the view as
			// it is.
			if (effectiveToolbars.contains(endPanel))
				return RuntimeViewChange.SAME;
		}

		//
		// Any two panels whose closest preserving parents do not match
		// generate a change in the runtime view. On the other hand, two panels
		// whose closest preserving parents are the same may or may not change
		// it, since the specification does not detail if different panels
		// with the same closest preserving parent share the set of previously
		// visited views or not.
		//
		// IMPORTANT: Branching may not be acceptable if the previous
		//            assumptions are wrong.
		//

		Element startPreservingScreenSet =
			explorer.mobileModel().getPreservingScreenSet(startPanel).orNull();
		Element endPreservingScreenSet =
			explorer.mobileModel().getPreservingScreenSet(endPanel).orNull();

		// Two panels with no preserving screen set both give null, so they also count as
		// MAYBE_CHANGED.
		if (startPreservingScreenSet == endPreservingScreenSet)
			return RuntimeViewChange.MAYBE_CHANGED;

		return RuntimeViewChange.CHANGED;
	}

	@Override
	public PropagationMode getPropagationMode(Element element) {
		return PropagationMode.CLIENT;
	}

	/**
	 * One cache per cache scope, sized to a quarter of all screens; 40 screens give an initial
	 * size of 10. Each run info is built, and its debug info dumped, only when this initializer is
	 * invoked for that screen.
	 */
	public ScreenRunInfo getScreenRunInfo(Element screen) {
		RunInfoCache<Element, ScreenRunInfo> runInfoCache =
			cache.get(new Cache.Initializer0<RunInfoCache<Element, ScreenRunInfo>>() {
				@Override
				public RunInfoCache<Element, ScreenRunInfo> init() {
					Collection<Element> screens =
						explorer.mobileModel().getAllScreens();
					return new RunInfoCache<Element, ScreenRunInfo>(
						screens.size() / 4);
				}
			});

		return retrieveRunInfo(screen, runInfoCache,
			new RunInfoInit<ScreenRunInfo>() {
				@Override
				public ScreenRunInfo init(Element screen) {
					ModelProvider modelProvider = getModelProvider();
					ScreenRunInfo runInfo = new ScreenRunInfo(screen,
						modelProvider);
					dumpRunInfoDebugInfo(runInfo);
					return runInfo;
				}
			});
	}

	@Override
	protected AbstractPanelRunInfo doGetPanelRunInfo(Element topPanel) {
		// On mobile every top panel is served as a screen run info.
		return getScreenRunInfo(topPanel);
	}

	@MixinMethod
	public Set<Element> getSecondarySubmitFlows(Element flow) {
		// Rejects anything that is not a navigation flow.
		NavigationFlowElements.checkArgument(flow);

		Element sourceTopPanel = MElements.getClosestTopPanel(flow).orNull();
		Preconditions.checkArgument(sourceTopPanel != null,
			"Must start from within a top panel - %s", flow);

		Element target = FlowElements.getTargetFloating(flow);
		Optional<Element> targetTopPanel = MElements.getClosestTopPanel(target);

		if (targetTopPanel.isPresent()) {
			// The flow *really* targets a panel
			return explorer.chains().getSecondaryInterPanelFlows(
				targetTopPanel.get(), sourceTopPanel);
		}

		// A target with no enclosing top panel can only be a chain component; this holds only when
		// assertions are enabled.
		assert ChainComponentElements.is(target);

		//
		// When targeted by this flow the chain branches. There are two
		// possible branches:
		// - By definition, when branching some flows take the active panel on
		//   the last branching point, which is indeed targeted by this flow.
		//   This happens anyway and always when the chain is composed exactly
		//   of one branch (by definition this flow, missing the end panel. In
		//   more complex chains this is anyway justified as an optimization if
		//   all these flows are independent and therefore their combinations
		//   are not possible to the runtime (similar considerations applies to
		//   the alternative branch).
		// - Any other panel reachable by the chain. This panels have the
		//   chance to get the controls transferred.
		//

		Set<Element> secondaryFlowsOfReachablePanels = null;

		for (Element reachableTopPanel : explorer.chains().getReachableTopPanels(target)) {
			Set<Element> reachableSecondaryFlows =
				explorer.chains().getSecondaryInterPanelFlows(reachableTopPanel,
					sourceTopPanel);
			if (reachableSecondaryFlows.isEmpty())
				continue;

			if (secondaryFlowsOfReachablePanels == null) {
				secondaryFlowsOfReachablePanels =
					Sets.newHashSet(reachableSecondaryFlows);
			} else {
				secondaryFlowsOfReachablePanels.addAll(reachableSecondaryFlows);
			}
		}

		Set<Element> secondaryFlowsOfChain =
			explorer.chains().getSecondaryActivatingFlows(target, sourceTopPanel);

		if (secondaryFlowsOfReachablePanels != null) {
			// Sets.union returns a live view over both sets rather than a copy, so later changes
			// to either set show through.
			return Sets.union(secondaryFlowsOfChain,
				secondaryFlowsOfReachablePanels);
		} else {
			return secondaryFlowsOfChain;
		}
	}
}
