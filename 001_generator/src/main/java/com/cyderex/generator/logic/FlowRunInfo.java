package com.cyderex.generator.logic;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.query.ParameterBindingInfo;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.web.elements.XorSubPageElements;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Collects info about a particular model flow.
 */
public class FlowRunInfo extends AbstractRunInfo {

    /*
     * Model flow information.
     */
    private final Element modelFlow;
    /**
     * This is null when the flow has no id attribute, in which case toString prints "Link null run
     * information".
     */
    private final String modelFlowId;

    /**
     * Target's file id.
     */
    private final String realTargetId;

    /**
     * Whether the target's file is secure.
     */
    private final boolean targetSecure;

    /**
     * Source id.
     */
    private final String sourceId;

    /**
     * Panel or module of the source.
     */
    private final String sourcePanelId;

    /**
     * Panel or module of the target.
     */
    private final String targetPanelId;

    /**
     * Navigator.
     */
    private final boolean navigator;

    /**
     * Returns true if its source involves a companion component.
     */
    private final boolean companion;

    /**
     * Does the target involve necessarily a panel (i.e. a panel must be defined
     * as the beginning of the target chain).
     */
    private final boolean startPanelIdRequiredByTarget;

    /**
     * Points to reachable alternative page.
     */
    private final List<ReachableXorSubPage> reachableXorSubPages;

    /**
     * Fields being set by this link.
     */
    private final List<ContextPropagation> contextPropagations;

    /**
     * Causes the close of panels and windows on its source.
     */
    private final List<PanelCloseAction> panelCloseActions;

    /**
     * Causes the open of panel and windows on its target. Can be at most one
     */
    private final PanelOpenAction panelOpenAction;

    /**
     * Following modelFlow.
     */
    private final String followingModelFlowId;

    /**
     * Refresh modes.
     */
    private final boolean isFullRefresh;
    private final boolean isSelectiveRefresh;

    /**
     * Preserved parameters.
     */
    private final Set<PreservedParam> preservedParametersFull;
    /**
     * Both sets stay empty unless panelRunInfo has nav flow info for this flow.
     */
    private final Set<PreservedParam> preservedParametersSelective;

    /**
     * Constructs the run information of a model flow.
     *
     * @param modelFlow
     *            The model flow to work on.
     * @param panelRunInfo
     *            The current run information of the source panel, or
     *            <code>null</code>. Used to determine selective or full
     *            refresh and to access the panel preserved fields.
     * @param modelProvider
     *            The model provider.
     */
    public FlowRunInfo(Element modelFlow, AbstractPanelRunInfo panelRunInfo, ModelProvider modelProvider) {
        super(modelProvider);
        Preconditions.checkNotNull(modelFlow);
        // This is assigned before any compute method runs, because computeContextPropagations,
        // computeEnsembleActions, computePreservedParams and computeWindowConfiguration read the
        // field instead of taking it as a parameter.
        this.modelFlow = modelFlow;
        modelFlowId = modelFlow.attributeValue("id", null);

        Element source = FlowElements.getSourceFloating(modelFlow);
        Element target = FlowElements.getTargetFloating(modelFlow);
        Optional<Element> sourceTopPanel = MElements.getClosestTopPanel(source);
        Optional<Element> targetTopPanel = MElements.getClosestTopPanel(target);

        boolean toPanelComp = PanelComponentElements.is(target);
        boolean toXorSubPage = XorSubPageElements.is(target);
        boolean isNavFlow = NavigationFlowElements.is(modelFlow);

        Optional<Element> sourceEvent;
        // The event test uses FlowElements.getSource, not the floating source used for sourceId
        // and the top panels.
        if (EventElements.is(FlowElements.getSource(modelFlow))) {
            sourceEvent = Optional.of(FlowElements.getSource(modelFlow));
        } else {
            sourceEvent = Optional.absent();
        }

        /*
         * Target information.
         */
        if (toPanelComp && targetTopPanel.isPresent()) {

            // The file targeted by this model flow.
            realTargetId = targetTopPanel.get().attributeValue("id");

            // Whether the target of this model flow is secure.
            targetSecure = xp.intModel().getEffectiveSecureElement(targetTopPanel.get()).isPresent();

        } else if ((toXorSubPage || PageElements.is(target)) && targetTopPanel.isPresent()) {

            // The file targeted by this model flow.
            realTargetId = targetTopPanel.get().attributeValue("id");

            // Whether the target of this model flow is secure.
            targetSecure = xp.intModel().getEffectiveSecureElement(targetTopPanel.get()).isPresent();

        } else {

            // The file targeted by this model flow.
            realTargetId = xpn.getCallDelegate(target).attributeValue("id");

            // Whether the target of this model flow is secure.
            targetSecure = xp.intModel().getEffectiveSecureElement(target).isPresent();
        }

        // Following link.
        if ("Area".equals(target.getName())) {
            // The id of the area's default element plus ".link", for example "a7" gives "a7.link".
            // Targets not named "Area" get null.
            followingModelFlowId = xp.asOldWeb().webModel().getDefaultElement(target).attributeValue("id") + ".link";
        } else {
            followingModelFlowId = null;
        }

        /*
         * Source information.
         */
        // The file from which this model flow originates.
        sourceId = source.attributeValue("id");
        // The panel to which the source belongs to or null if no panel.
        sourcePanelId = sourceTopPanel.isPresent() ? sourceTopPanel.get().attributeValue("id") : null;
        // The panel to which that link operates on or null if no panel.
        targetPanelId = targetTopPanel.isPresent() ? targetTopPanel.get().attributeValue("id") : null;

        /*
         * Functional information.
         */
        // Whether this is navigation model flow.
        navigator = !"DataFlow".equals(modelFlow.getName());

        // Whether this model flow is part of a companion control.
        companion = isNavFlow && sourceEvent.isPresent() && xpn.isAjaxDragEvent(sourceEvent.get());

        // Set to true if panel is required by target, because it might belong
        // to an onPreparePage chain of the panel.
        boolean mayBeSelective = isNavFlow && sourceEvent.isPresent()
                && xpn.isSelectiveRefreshEvent(sourceEvent.get());
        // This reads realTargetId, so it must stay after the target block. It is true for a
        // navigation flow whose source event is a selective-refresh event, or when the target id
        // resolves to a chain component.
        startPanelIdRequiredByTarget = mayBeSelective || ChainComponentElements.is(xp.getById(realTargetId));

        // Xor subpages reachable by this model flow.
        ImmutableList.Builder<ReachableXorSubPage> builder = ImmutableList.builder();
        for (Element subPage : xpn.getReachableXorSubPages(modelFlow)) {
            // A sub page counts as protected only when the attribute is exactly "true". A missing
            // attribute or "TRUE" gives false.
            builder.add(new ReachableXorSubPage(subPage.attributeValue("id"),
                    "true".equals(subPage.attributeValue("protected"))));
        }
        reachableXorSubPages = builder.build();

        // The context propagations for this model flow.
        contextPropagations = computeContextPropagations();

        // The elements used to identify the ensemble: the top panel if any,
        // otherwise the flow end itself.
        Element sourceEnsembleElement = MoreObjects.firstNonNull(sourceTopPanel.orNull(), source);
        // MoreObjects.firstNonNull throws NullPointerException if both arguments are null.
        Element targetEnsembleElement = MoreObjects.firstNonNull(targetTopPanel.orNull(), target);

        // Auto-close-future-sibling-detached-panels settings.
        List<PanelCloseAction> panelCloseActions = Lists.newArrayList();
        List<PanelOpenAction> panelOpenActions = Lists.newArrayList();
        computeEnsembleActions(sourceEnsembleElement, targetEnsembleElement, panelCloseActions, panelOpenActions);
        this.panelCloseActions = ImmutableList.copyOf(panelCloseActions);
        // computeEnsembleActions adds at most one open action, so only the first element is read.
        this.panelOpenAction = !panelOpenActions.isEmpty() ? panelOpenActions.get(0) : null;

        // Refresh modes and preserved parameters.
        Boolean[] refreshModes = new Boolean[] { false, false };
        ImmutableSet.Builder<PreservedParam> preservedParametersFull = ImmutableSet.builder();
        ImmutableSet.Builder<PreservedParam> preservedParametersSelective = ImmutableSet.builder();
        // refreshModes is filled in place: index 0 holds full refresh and index 1 selective
        // refresh. Both start false.
        computePreservedParams(panelRunInfo, preservedParametersFull, preservedParametersSelective, refreshModes);
        this.isFullRefresh = refreshModes[0];
        // An ajaxEnabled value of exactly "true" forces selective refresh even when the panel info
        // says otherwise. Full and selective refresh can both end up true.
        this.isSelectiveRefresh = refreshModes[1] || "true".equals(modelFlow.attributeValue("ajaxEnabled"));
        this.preservedParametersFull = preservedParametersFull.build();
        this.preservedParametersSelective = preservedParametersSelective.build();

        // This runs after every step above, including the nested compute methods, has finished
        // with xp, xpn and runtimeHelper. Any use of those moved below this call would come after
        // the release.
        releaseHelpers();
    }

    /*
     * Refresh modes and preserved parameters.
     */

    private void computePreservedParams(AbstractPanelRunInfo panelRunInfo,
            ImmutableSet.Builder<PreservedParam> fullParams, ImmutableSet.Builder<PreservedParam> selectiveParams,
            Boolean[] refreshModes) {
        AbstractPanelRunInfo.NavFlowInfo info = null;
        if (panelRunInfo != null) {
            info = panelRunInfo.getNavFlowInfo(modelFlow);
        }
        if (info != null) {
            refreshModes[0] = info.isFullRefresh();
            refreshModes[1] = info.isSelectiveRefresh();
        } else {
            // Without nav flow info, which includes a null panelRunInfo, the flow counts as a full
            // refresh only, and both preserved-parameter sets stay empty.
            refreshModes[0] = true;
        }
        if (info != null) {
            for (String paramId : info.getFullRefreshPreservedParameterIds()) {
                fullParams.add(new PreservedParam(paramId));
            }
            for (String paramId : info.getSelectiveRefreshPreservedParameterIds()) {
                selectiveParams.add(new PreservedParam(paramId));
            }
        }
    }


    /*
     * Context propagations.
     */

    /**
     * Computes and returns the context propagations for this model flow.
     * 
     * @return The context propagations for this model flow.
     */
    private List<ContextPropagation> computeContextPropagations() {
        ImmutableList.Builder<ContextPropagation> contextPropagations = ImmutableList.builder();

        // Compute context propagations from parameter bindings.
        for (ParameterBindingInfo bindingInfo : xp.intModel().getParameterBindingInfos(modelFlow)) {

            // Compute target parameters
            String targetParam = null;
            // Each target type fills only its own fields. The others stay null or false, and
            // append is set only for session-parameter targets.
            String targetSessionParam = null;
            boolean append = false;
            boolean passed = false;
            switch (bindingInfo.getTargetType()) {
                case COMPONENT_INPUT:
                    targetParam = bindingInfo.getTargetParam();
                    break;
                case SESSION_PARAMETER:
                    targetParam = bindingInfo.getTargetParam();
                    targetSessionParam = bindingInfo.getTargetSessionParam();
                    append = bindingInfo.isAppendToTargetSession();
                    break;
                case VARIABLE:
                    targetParam = bindingInfo.getTargetParam();
                    break;
                case PASSED:
                    targetParam = bindingInfo.getTargetParam();
                    passed = true;
                    break;
                default:
                    // With assertions disabled, an unmatched type falls through here and leaves
                    // the target fields at their defaults.
                    assert false;
            }

            // Compute source parameters
            String value = null;
            // Exactly one source case applies per binding, and it sets value, sourceParam,
            // sourceSessionParam or sourceBindingId. The rest stay null.
            String sourceCompId = null;
            String sourceParam = null;
            String sourceSessionParam = null;
            String sourceBindingId = null;
            switch (bindingInfo.getSourceType()) {
                case CONSTANT:
                    value = bindingInfo.getSourceValue();
                    break;
                case COMPONENT_OUTPUT:
                    // The component id stored is that of the closest floating element around the
                    // bound component, not the component's own id.
                    sourceCompId = MElements.getId(MElements.getClosestFloating(
                            xp.getById(bindingInfo.getSourceComponentId())));
                    sourceParam = bindingInfo.getSourceParam();
                    break;
                case SESSION_PARAMETER:
                    sourceCompId = MElements.getId(MElements.getClosestFloating(
                            xp.getById(bindingInfo.getSourceComponentId())));
                    sourceSessionParam = bindingInfo.getSourceSessionParam();
                    break;
                case PARAMETER_BINDING:
                    sourceCompId = MElements.getId(MElements.getClosestFloating(
                            xp.getById(bindingInfo.getSourceComponentId())));
                    sourceBindingId = bindingInfo.getSourceBindingId();
                    break;
                default:
                    assert false;
            }

            // Add the context propagation
            contextPropagations.add(new ContextPropagation(targetParam,
                    targetSessionParam, append, false, passed, value,
                    sourceCompId, sourceParam, sourceSessionParam,
                    sourceBindingId));
        }

        // Compute context propagations from navigation flows set xors sub-pages.
        if (NavigationFlowElements.is(modelFlow)) {
            // Each xor sub page set by a navigation flow targets the id of its parent xor page,
            // with the sub page id as the constant value and savePrevious true. For example, sub
            // page "s2" under xor "x1" gives targetParam "x1" and value "s2". These entries always
            // follow the binding entries.
            for (Element subPage : xpn.getSetXorSubPages(modelFlow)) {
                Element xorPage = subPage.getParent();
                String targetParam = xorPage.attributeValue("id");
                String value = subPage.attributeValue("id");
                contextPropagations.add(new ContextPropagation(targetParam,
                        null, false, true, false, value, null, null, null,
                        null));
            }
        }
        // The list keeps the binding order first, then the xor sub page order, and cannot be
        // modified.
        return contextPropagations.build();
    }

    /*
     * Auto-close-future-sibling-detached-panels settings.
     */

    /**
     * Compute the actions for closing and opening hidden panel after processing
     * the specified flow.
     *
     * @param sourceElement
     *            The element identifying the ensemble and the source of this
     *            model flow.
     * @param targetElement
     *            The element identifying the ensemble and the target of this
     *            model flow.
     * @param panelCloseActions
     *            The list to be added with the close panel actions.
     * @param panelOpenActions
     *            The list to be added with the open panel actions. Might not
     *            contain more than one open panel action.
     */
    private void computeEnsembleActions(Element sourceElement, Element targetElement,
            List<PanelCloseAction> panelCloseActions, List<PanelOpenAction> panelOpenActions) {
        EnsembleRunInfo ensembleRunInfo = null;
        // The source ensemble element is looked up first. The target is tried only when the source
        // has no EnsembleRunInfo, so the source ensemble wins when both have one.
        for (Element element : new Element[] { sourceElement, targetElement }) {
            ensembleRunInfo = runtimeHelper.getEnsembleRunInfo(element);
            if (ensembleRunInfo != null) {
                break;
            }
        }

        // Retrieve the member actions of this link.
        EnsembleRunInfo.MemberActions memberActions = null;
        if (ensembleRunInfo != null) {
            memberActions = ensembleRunInfo.getMemberActions(modelFlow);
        }
        // With no ensemble, or no member actions for this flow, both output lists stay empty. The
        // constructor then stores an empty close list and a null open action.
        if (memberActions == null) {
            return;
        }

        // The LinkedHashSet removes close lists with the same elements and keeps insertion order.
        // That order becomes the order of panelCloseActions.
        Set<List<Element>> fixedClosedLists = Sets.newLinkedHashSet();
        // The merge flag is taken from any close list that allows a full replace and is then
        // applied to every list, so the non-empty lists must agree on isFullReplacePossible. This
        // is checked only when assertions are enabled.
        assert areCloseListsConsistentWithOpen(memberActions) : "Close lists should be consistent w.r.t. full replace";
        Element opened = memberActions.getOpened();
        boolean mergeClosedListsWithOpened;
        // Merging happens only when a panel is opened and at least one close list allows a full
        // replace. With nothing opened, every close list is kept whole.
        if (opened != null) {
            boolean fullReplacePossible = false;
            for (EnsembleRunInfo.ClosedList closedList : memberActions.getClosedLists()) {
                if (closedList.isFullReplacePossible()) {
                    fullReplacePossible = true;
                    break;
                }
            }
            mergeClosedListsWithOpened = fullReplacePossible;
        } else {
            mergeClosedListsWithOpened = false;
        }

        for (EnsembleRunInfo.ClosedList closedList : memberActions.getClosedLists()) {
            List<Element> closedListElements = closedList.getElements();
            if (mergeClosedListsWithOpened && closedListElements.size() > 0) {
                // With merging on, the first element of each non-empty close list is dropped and
                // the opened panel is not emitted as a separate open action (see fixedOpened
                // below). For example, [A, B, C] becomes [B, C], and [A] becomes the empty list.
                // The size check keeps empty lists as they are, since subList(1, 0) would throw.
                // The subList view is read only while the PanelCloseAction constructor copies its
                // ids.
                fixedClosedLists.add(closedListElements.subList(1, closedListElements.size()));
            } else {
                fixedClosedLists.add(closedListElements);
            }
        }

        Element fixedOpened;
        if (mergeClosedListsWithOpened) {
            fixedOpened = null;
        } else {
            fixedOpened = opened;
        }

        // An empty close list is always added last, so a flow with member actions gets at least
        // one PanelCloseAction. Because the set compares lists by their elements, an empty list
        // produced by merging (for example from [A]) is kept only once, at the position where it
        // first appeared.
        fixedClosedLists.add(ImmutableList.<Element>of());

        for (List<Element> closedElements : fixedClosedLists) {
            // Every close action of this flow shares the same prepare flag from the member
            // actions.
            panelCloseActions.add(new PanelCloseAction(closedElements, memberActions.isPrepareForClose()));
        }
        if (fixedOpened != null) {
            // The window configuration is computed only when an open action is emitted. This is
            // also the only point where toNormalizedEffectName can throw out of the constructor.
            panelOpenActions.add(new PanelOpenAction(fixedOpened, computeWindowConfiguration()));
        }
    }

    private boolean areCloseListsConsistentWithOpen(EnsembleRunInfo.MemberActions memberActions) {
        if (memberActions.getOpened() == null) {
            return true;
        }
        Boolean fullReplacePossible = null;
        for (EnsembleRunInfo.ClosedList closedList : memberActions.getClosedLists()) {
            // Empty close lists are skipped, so their full-replace flag never counts as a
            // conflict.
            if (closedList.getElements().isEmpty()) {
                continue;
            }
            // A null Boolean means no non-empty list has been seen yet. The first such list sets
            // the value that every later list must match.
            if (fullReplacePossible == null) {
                fullReplacePossible = closedList.isFullReplacePossible();
            } else if (fullReplacePossible.booleanValue() != closedList.isFullReplacePossible()) {
                return false;
            }
        }
        return true;
    }

    private WindowConfiguration computeWindowConfiguration() {
        // Returns null unless ajaxOpenWindow is exactly "true". A null configuration means the
        // panel opens in the current target.
        if (!"true".equals(modelFlow.attributeValue("ajaxOpenWindow"))) {
            return null;
        }
        boolean useTitle = "true".equals(modelFlow.attributeValue("ajaxWindowUseTitle"));
        // TODO: Check whether might be localized (e.g. when used in Link?)
        String modeledTitle = StringUtils.defaultIfEmpty(modelFlow.attributeValue("ajaxWindowTitle"), "");

        String title;
        boolean titleLocalized;
        if (useTitle) {
            title = modeledTitle;
            titleLocalized = false;
        } else {
            title = null;
            titleLocalized = false;
        }
        // A missing or non-numeric value falls back to the default: "abc" gives 200 for width,
        // "640" gives 640.
        int width = NumberUtils.toInt(modelFlow.attributeValue("ajaxWindowWidth"), 200);
        int height = NumberUtils.toInt(modelFlow.attributeValue("ajaxWindowHeight"), 300);
        boolean resizable = "true".equals(modelFlow.attributeValue("ajaxWindowResizable"));
        boolean autoResizing = "true".equals(modelFlow.attributeValue("ajaxWindowAutoResizing"));
        boolean closable = "true".equals(modelFlow.attributeValue("ajaxWindowClosable"));
        boolean maximizable = "true".equals(modelFlow.attributeValue("ajaxWindowMaximizable"));
        boolean minimizable = "true".equals(modelFlow.attributeValue("ajaxWindowMinimizable"));
        boolean draggable = "true".equals(modelFlow.attributeValue("ajaxWindowDraggable"));
        boolean modal = "true".equals(modelFlow.attributeValue("ajaxWindowModal"));
        String className = StringUtils.defaultIfEmpty(modelFlow.attributeValue("ajaxWindowClassName"), "");
        // Missing effects default to "Effect.Appear" and "Effect.Fade", which both normalize to
        // "fade".
        String showEffect = StringUtils.defaultIfEmpty(modelFlow.attributeValue("ajaxWindowShowEffect"), "Effect.Appear");
        String hideEffect = StringUtils.defaultIfEmpty(modelFlow.attributeValue("ajaxWindowHideEffect"), "Effect.Fade");

        // Each key is put exactly once, because ImmutableMap.Builder rejects duplicate keys when
        // the map is built.
        ImmutableMap.Builder<String, String> paramsBuilder = ImmutableMap.builder();
        paramsBuilder.put("width", Integer.toString(width));
        paramsBuilder.put("height", Integer.toString(height));
        paramsBuilder.put("resizable", Boolean.toString(resizable));
        paramsBuilder.put("autoResizing", Boolean.toString(autoResizing));
        paramsBuilder.put("closable", Boolean.toString(closable));
        paramsBuilder.put("maximizable", Boolean.toString(maximizable));
        paramsBuilder.put("minimizable", Boolean.toString(minimizable));
        paramsBuilder.put("draggable", Boolean.toString(draggable));
        paramsBuilder.put("modal", Boolean.toString(modal));
        paramsBuilder.put("className", className);
        paramsBuilder.put("showEffect", toNormalizedEffectName(showEffect));
        paramsBuilder.put("hideEffect", toNormalizedEffectName(hideEffect));

        Map<String, String> params = paramsBuilder.build();
        return new WindowConfiguration(title, titleLocalized, params);
    }

    private String toNormalizedEffectName(String oldEffect) {
        // Blank names and Element.show or Element.hide map to the empty string. The show and hide
        // variants of each effect map to one name, for example "Effect.BlindUp" gives "blind".
        if (StringUtils.isBlank(oldEffect)) {
            return "";
        }
        if ("Effect.Appear".equals(oldEffect) || "Effect.Fade".equals(oldEffect)) {
            return "fade";
        }
        if ("Effect.BlindDown".equals(oldEffect) || "Effect.BlindUp".equals(oldEffect)) {
            return "blind";
        }
        if ("Effect.SlideDown".equals(oldEffect) || "Effect.SlideUp".equals(oldEffect)) {
            return "slide";
        }
        if ("Effect.Grow".equals(oldEffect) || "Effect.Shrink".equals(oldEffect)) {
            return "scale";
        }
        if ("Element.show".equals(oldEffect) || "Element.hide".equals(oldEffect)) {
            return "";
        }
        // Any effect name outside the pairs above, including different letter case, throws and
        // aborts construction of the whole FlowRunInfo.
        throw new RuntimeException("No compatible new effect found for " + oldEffect);
    }

    /*
     * Getters.
     */

    /**
     * Returns the target's file id.
     *
     * @return The target's file id.
     */
    public String getRealTargetId() {
        return realTargetId;
    }

    /**
     * Returns whether the target's file is secure.
     *
     * @return Whether the target's file is secure.
     */
    public boolean isTargetSecure() {
        return targetSecure;
    }

    /**
     * Returns the source id.
     *
     * @return The source id.
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Returns the panel or module to which the source belongs or
     * <code>null</code> if there is none.
     *
     * @return The source panel or <code>null</code>.
     */
    public String getSourcePanelId() {
        return sourcePanelId;
    }

    /**
     * Returns the panel or module of the target.
     *
     * @return The panel or module of the target.
     */
    public String getTargetPanelId() {
        return targetPanelId;
    }

    /**
     * Returns whether this model flow is a navigator or a data flow.
     *
     * @return Whether this model flow is a navigator or a data flow.
     */
    public boolean isNavigator() {
        return navigator;
    }

    /**
     * Returns whether this model flow is part of a companion component.
     *
     * @return Whether this model flow is part of a companion component.
     */
    public boolean isCompanion() {
        return companion;
    }

    /**
     * Returns whether the panel is necessarily involved during the execution of
     * the target (e.g. the target this model flow belongs to an
     * onPreparePageChain).
     *
     * @return Whether the panel is necessarily involved during the execution of
     *         the target.
     */
    public boolean isStartPanelIdRequiredByTarget() {
        return startPanelIdRequiredByTarget;
    }

    /**
     * Returns the alternative subpages.
     *
     * @return The alternative subpages.
     */
    public List<ReachableXorSubPage> getReachableXorSubPages() {
        return reachableXorSubPages;
    }

    /**
     * Returns whether this model flow performs a full refresh.
     *
     * @return Whether this model flow performs a full refresh.
     */
    public boolean isFullRefresh() {
        return isFullRefresh;
    }
	
	/**
     * Returns whether this model flow performs a selective refresh.
     *
     * @return Whether this model flow performs a selective refresh.
     */
	public boolean isSelectiveRefresh() {
		return isSelectiveRefresh;
	}

    /**
     * Returns the parameters that should be preserved by in a full refresh.
     * This set might be not empty only if the source is a panel.
     *
     * @return The parameters that should be preserved by in a full refresh.
     */
    public Set<PreservedParam> getFullRefreshPreservedParameters() {
        return preservedParametersFull;
    }

    /**
     * Returns the parameters that should be preserved by in a selective
     * refresh. This set might be not empty only if the source is a panel.
     *
     * @return The parameters that should be preserved by in a selective
     *         refresh.
     */
    public Set<PreservedParam> getSelectiveRefreshPreservedParameters() {
        return preservedParametersSelective;
    }

    /**
     * Returns the fields being set by this link separating them in the case
     * they are modeled in the source or in the target component.
     *
     * @return The fields being set by this link.
     */
    public List<ContextPropagation> getContextPropagations() {
        return contextPropagations;
    }

    /**
     * Returns the actions triggered by this link, related to the closing of
     * panels and/or windows.
     *
     * @return The panel close actions.
     */
    public List<PanelCloseAction> getPanelCloseActions() {
        return panelCloseActions;
    }

    /**
     * Returns the action triggered by this link, related to the opening of at
     * most one panel in a window.
     *
     * @return The panel open action or <code>null</code>.
     */
    public PanelOpenAction getPanelOpenAction() {
        return panelOpenAction;
    }

    /**
     * Returns the following model flow.
     *
     * @return The following model flow.
     */
    public String getFollowingFlowId() {
        return followingModelFlowId;
    }

    /*
     * Debug.
     */

    @Override
    public void dumpDebugInfo(File directory) {
        Preconditions.checkNotNull(directory);
    }

    /*
     * Object.
     */

    @Override
    public String toString() {
        return "Link " + modelFlowId + " run information";
    }

    /*
     * Helper classes.
     */

    /**
     * Wraps a link context propagation from a constant, a component output
     * parameter, a session parameter or another binding to a component input
     * parameter, a session parameter or a variable.
     */
    public static final class ContextPropagation implements Comparable<ContextPropagation> {

        /**
         * Target parameter id.
         */
        private final String targetParam;

        /**
         * Session parameter id or null if the target is not a session
         * parameter.
         */
        private final String targetSessionParam;

        /**
         * If true, appends the value of the source param to the existing value
         * of the target session param.
         */
        private final boolean append;

        /**
         * If true, the previous value is saved. Set for the propagations to
         * xor pages.
         */
        private final boolean savePrevious;

        /**
         * True if the target is a passed parameter.
         */
        private final boolean passed;

        /**
         * The value in case this field is set by a constant.
         */
        private final String value;

        /**
         * The component source in case this field is set by a component.
         */
        private final String sourceCompId;

        /**
         * The component output param in the case that the link field is set by
         * a component or null if the source is a session parameter.
         */
        private final String sourceParam;

        /**
         * The session parameter in the case that the link field is set by a
         * session parameter.
         */
        private final String sourceSessionParam;

        /**
         * The id of the source parameter binding in the case that the link
         * field is set by a binding.
         */
        private final String sourceBindingId;

        /*
         * Constructors.
         */

        /**
         * Builds a context propagation.
         */
        private ContextPropagation(String targetParam, String targetSessionParam, boolean append, boolean savePrevious,
                boolean passed, String value, String sourceCompId, String sourceParam, String sourceSessionParam,
                String sourceBindingId) {
            this.targetParam = targetParam;
            this.targetSessionParam = targetSessionParam;
            this.append = append;
            this.savePrevious = savePrevious;
            this.passed = passed;
            this.value = value;
            this.sourceCompId = sourceCompId;
            this.sourceParam = sourceParam;
            this.sourceSessionParam = sourceSessionParam;
            this.sourceBindingId = sourceBindingId;
        }

        /*
         * Getters.
         */

        public String getTargetParam() {
            return targetParam;
        }

        public String getTargetSessionParam() {
            return targetSessionParam;
        }

        public boolean isAppend() {
            return append;
        }

        public boolean isPassed() {
            return passed;
        }

        public boolean isSavePrevious() {
            return savePrevious;
        }

        public String getValue() {
            return value;
        }

        public String getSourceComponentId() {
            return sourceCompId;
        }

        public String getSourceParam() {
            return sourceParam;
        }

        public String getSourceSessionParam() {
            return sourceSessionParam;
        }

        public String getSourceBindingId() {
            return sourceBindingId;
        }

        /*
         * Comparation.
         */

        @Override
        public int compareTo(ContextPropagation o) {
            // Null parts render as "null", for example "null|p|null". Propagations that differ
            // only in value or source component compare as 0, so a sorted set keeps just one of
            // them.
            String leftKey = sourceBindingId + '|' + targetParam + '|' + targetSessionParam;
            String rightKey = o.sourceBindingId + '|' + o.targetParam + '|' + o.targetSessionParam;
            return leftKey.compareTo(rightKey);
        }
    }

    /**
     * Contains information about the ensemble of panel to be closed by a
     * particular link.
     */
    public static final class PanelCloseAction implements Comparable<PanelCloseAction> {

        /**
         * The identifier of the panels to close or at most one panel of an
         * outer ensemble.
         */
        private final List<String> panelIds;

        /**
         * True if this hide action should be prepared for a subsequent open
         * panel action in the same callback.
         */
        private final boolean prepare;

        /*
         * Constructors.
         */

        private PanelCloseAction(List<Element> panels, boolean prepare) {
            assert panels != null;
            ImmutableList.Builder<String> idsBuilder = ImmutableList.builder();
            for (Element panel : panels) {
                if (ModuleElements.is(panel)) {
                    // Module elements are prefixed with "shell:", so module "m1" gives "shell:m1".
                    // Other panels keep their plain id.
                    idsBuilder.add("shell:" + panel.attributeValue("id"));
                } else {
                    idsBuilder.add(panel.attributeValue("id"));
                }
            }
            // The ids are copied into an immutable list, so later changes to the passed element
            // list do not affect this action.
            this.panelIds = idsBuilder.build();
            this.prepare = prepare;
        }

        /*
         * Getters.
         */

        /**
         * Returns the identifier of the panels to close or at most one panel
         * of an outer ensemble.
         *
         * @return The identifier of the panels to close.
         */
        public List<String> getPanelIds() {
            return panelIds;
        }

        /**
         * Returns whether this hide action should be prepared for a subsequent
         * open panel action in the same callback.
         *
         * @return Whether this hide action should be prepared.
         */
        public boolean isPrepare() {
            return prepare;
        }

        /*
         * Comparation.
         */

        @Override
        public int compareTo(PanelCloseAction o) {
            // Actions are ordered by the text of their id lists, for example "[a, b]". An empty
            // action sorts as "[]".
            return panelIds.toString().compareTo(o.panelIds.toString());
        }
    }

    /**
     * Contains information about the panel to be opened by a particular link.
     * Can be a window ensemble.
     */
    public static final class PanelOpenAction implements Comparable<PanelOpenAction> {

        /**
         * The identifier of the panel to open.
         */
        private final String panelId;

        /**
         * The configuration of the modal window - can be null.
         */
        private final WindowConfiguration windowConfiguration;

        /*
         * Constructors.
         */

        private PanelOpenAction(Element panel, WindowConfiguration windowConfiguration) {
            assert panel != null;
            if (ModuleElements.is(panel)) {
                // The same "shell:" prefix as in PanelCloseAction is used, so open and close ids
                // for a module match.
                this.panelId = "shell:" + panel.attributeValue("id");
            } else {
                this.panelId = panel.attributeValue("id");
            }
            this.windowConfiguration = windowConfiguration;
        }

        /*
         * Getters.
         */

        /**
         * Returns panel identifier.
         *
         * @return The panel identifier.
         */
        public String getPanelId() {
            return panelId;
        }

        /**
         * Returns the window configuration or null if the panel open in
         * current target.
         *
         * @return The window configuration or null if the panel open in
         *         current target.
         */
        public WindowConfiguration getWindowConfiguration() {
            return windowConfiguration;
        }

        /*
         * Comparation.
         */

        @Override
        public int compareTo(PanelOpenAction o) {
            return panelId.compareTo(o.panelId);
        }
    }

    /**
     * The parameter to be preserved after activating this link.
     * <p>
     * Its equality is based on the parameter id.
     */
    public static final class PreservedParam implements Comparable<PreservedParam> {

        /**
         * The unique id of the preserved param.
         */
        private final String id;

        /*
         * Constructors.
         */

        /**
         * Constructs a preserved param.
         *
         * @param id
         *            The unique id of the preserved param.
         */
        private PreservedParam(String id) {
            this.id = id;
        }

        /*
         * Getters.
         */

        /**
         * Returns the unique id of the preserved param.
         *
         * @return The unique id of the preserved param.
         */
        public String getId() {
            return id;
        }

        /*
         * Comparation.
         */

        @Override
        public int compareTo(PreservedParam o) {
            return id.compareTo(o.id);
        }

        /*
         * Object.
         */

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof PreservedParam))
                return false;
            PreservedParam that = (PreservedParam) obj;
            // Equality and hashCode use only the id, so the set builders drop repeated ids. The id
            // must not be null, because equals, hashCode and compareTo dereference it.
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * A subpage reachable by this model flow.
     */
    public static final class ReachableXorSubPage implements Comparable<ReachableXorSubPage> {

        /**
         * The id of the xor or sub page.
         */
        private final String id;

        /**
         * If true, the subpage is protected.
         */
        private final boolean protectd;

        /*
         * Constructors.
         */

        /**
         * Constructs a reachable xor sub page.
         *
         * @param id
         *            The id of the xor or sub page.
         * @param protectd
         *            True if the subpages is protected.
         */
        private ReachableXorSubPage(String id, boolean protectd) {
            this.id = id;
            this.protectd = protectd;
        }

        /*
         * Getters.
         */

        /**
         * Returns the id of the xor or sub page.
         *
         * @return The id of the xor or sub page.
         */
        public String getId() {
            return id;
        }

        /**
         * Returns true if the sub pages is protected.
         *
         * @return True if the sub pages is protected.
         */
        public boolean isProtected() {
            return protectd;
        }

        /*
         * Comparation.
         */

        @Override
        public int compareTo(ReachableXorSubPage o) {
            // Ordering uses only the id; the protected flag is ignored.
            return id.compareTo(o.id);
        }
    }

    /**
     * The configuration of a modal window.
     */
    public static final class WindowConfiguration {

        /**
         * The title of the modal window.
         */
        private final String title;

        /**
         * True if the title should be localized.
         */
        private final boolean titleLocalized;

        /**
         * The map of parameters to be set. The key is the name of the parameter
         * and the value the constant value itself. Never null.
         */
        private final Map<String, String> params;

        /*
         * Constructors.
         */

        /**
         * Constructs a window configuration.
         *
         * @param title
         *            The title of the modal window.
         * @param titleLocalized
         *            True if the title is localized.
         * @param params
         *            The map of parameters to be set. The key is the name of
         *            the parameter and the value the constant value itself.
         */
        private WindowConfiguration(String title, boolean titleLocalized, Map<String, String> params) {
            this.title = title;
            this.titleLocalized = titleLocalized;
            // ImmutableMap.copyOf rejects null keys and values, so every parameter value must be
            // non-null.
            this.params = ImmutableMap.copyOf(params);
        }

        /*
         * Getters.
         */

        /**
         * Returns the title of the modal window.
         *
         * @return The title of the modal window.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns whether the title is localized. Only if the title is not
         * null.
         *
         * @return Whether the title is localized.
         */
        public boolean isTitleLocalized() {
            return titleLocalized;
        }

        /**
         * Returns the map of parameters to be set. The key is the name of the
         * parameter and the value the constant value itself. Never null.
         *
         * @return The map of parameters to be set.
         */
        public Map<String, String> getParams() {
            return params;
        }
    }

}
