/*
 * Models one user interaction, meaning an event and the navigation flow it follows, as a node in
 * the webapp data-flow graph, recording what data it reads and writes. The static factories hand a
 * kind string, the event or events and an Init callback to ModelProvider.createOrRetrieveNode, and
 * initNode fills in source elements, inputs and outputs. For panel-component events, the shared
 * helper also fills three side sets: redundant, confidential and direct (input-to-output
 * pass-through) data. During analysis, getRenewedOutputs uses the direct pairs so a pass-through
 * output counts as renewed only when its paired input was renewed. isConfidentialOutput reads the
 * confidential set.
 */
package com.cyderex.generator.logic;

import static com.google.common.base.Preconditions.checkArgument;
import static com.cyderex.generator.logic.WebappDatum.Source.COMPONENT_OUTPUT;
import static com.cyderex.generator.logic.WebappDatum.Source.PARAMETER_BINDING;
import static com.cyderex.generator.logic.WebappDatum.Target.COMPONENT_INPUT;
import static com.cyderex.generator.logic.WebappDatum.Target.PASSED;
import static com.cyderex.generator.logic.WebappDatum.Target.SESSION_PARAMETER;
import static com.cyderex.generator.logic.WebappDatum.Target.VARIABLE;
import static com.cyderex.generator.logic.WebappDatum.ofFlowBindings;
import static com.cyderex.generator.logic.WebappDatum.ofFlowTargetsWithInfo;
import static com.cyderex.generator.logic.WebappDatum.ofParameterBindingTarget;
import static com.cyderex.model.FlowType.DATA;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.logic.WebappDatum.FlowBoundDataCouple;
import com.cyderex.generator.logic.WebappDatum.FlowBoundDatum;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.GraphWriter.Group;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.elements.WRChainCollectorElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.ParameterBindingInfo;
import com.cyderex.model.query.ParameterBindingInfo.SourceType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * The primary triple describes the event the node stands for, while the companion triple is filled
 * only for the drag side of a drag-and-drop couple.
 */
class InteractionNode extends WebappNode implements IFComponentAwareNode {

    /**
     * Null for nodes built by ofPanelEvent, so getIFComponent returns null for them.
     */
    private final Element viewComp;
    private final Element viewEvent;
    private final Element navFlow;

    /**
     * All three are null unless the node comes from ofDragDropEventCouple; the constructor checks
     * that component and flow are set together, but does not check the event.
     */
    private final Element companionViewComp;
    private final Element companionViewEvent;
    private final Element companionNavFlow;

    /**
     * Filled only by the panel-component helper from the panel propagation's redundant bindings,
     * and read through isRedundantOutput.
     */
    private Set<WebappDatum> redundantOutputs = Sets.newHashSet();
    private Set<WebappDatum> confidentialOutputs = Sets.newHashSet();
    /**
     * directs holds both ends of every pass-through pair, and directMap maps each input to its
     * output; if the same input is added twice, directMap keeps only the latest output while
     * directs keeps both.
     */
    private Set<WebappDatum> directs = Sets.newHashSet();
    private Map<WebappDatum, WebappDatum> directMap = Maps.newHashMap();

    protected InteractionNode(String id,
                              Element viewComp,
                              Element viewEvent,
                              Element navFlow) {
        // A node without a companion passes null for all three companion elements, which satisfies
        // the constructor's assertion.
        this(id, viewComp, viewEvent, navFlow, null, null, null);
    }

    protected InteractionNode(String id,
                              Element viewComp,
                              Element viewEvent,
                              Element navFlow,
                              Element companionViewComp,
                              Element companionViewEvent,
                              Element companionNavFlow) {
        super(id);

        // check parameters
        assert (companionViewComp == null && companionNavFlow == null)
                || (companionViewComp != null && companionNavFlow != null);

        this.viewComp = viewComp;
        this.viewEvent = viewEvent;
        this.navFlow = navFlow;

        this.companionViewComp = companionViewComp;
        this.companionViewEvent = companionViewEvent;
        this.companionNavFlow = companionNavFlow;
    }

    @Override
    public Element getIFComponent() {
        return getViewComponent();
    }

    public Element getViewComponent() {
        return viewComp;
    }

    public Element getViewEvent() {
        return viewEvent;
    }

    public Element getNavigationFlow() {
        return navFlow;
    }

    public Element getCompanionViewComponent() {
        return companionViewComp;
    }

    public Element getCompanionViewEvent() {
        return companionViewEvent;
    }

    public Element getCompanionNavigationFlow() {
        return companionNavFlow;
    }

    // redundant data

    protected void addRedundantOutput(WebappDatum output) {
        Preconditions.checkNotNull(output);
        redundantOutputs.add(output);
    }

    /**
     * Takes a plain Datum and relies on equals matching the WebappDatum instances stored by
     * addRedundantOutput.
     */
    boolean isRedundantOutput(Datum output) {
        return redundantOutputs.contains(output);
    }

    // confidential data

    protected void addConfidentialOutput(WebappDatum output) {
        Preconditions.checkNotNull(output);
        confidentialOutputs.add(output);
    }

    // direct data

    protected void addDirect(WebappDatum input, WebappDatum output) {
        Preconditions.checkNotNull(input);
        Preconditions.checkNotNull(output);
        directs.add(input);
        directs.add(output);
        directMap.put(input, output);
    }

    // factories

    static InteractionNode ofPanelEvent(final Element event, ModelProvider mp) {
        // Builds a node for a panel-level event, whose view component is null; the node id is "i$"
        // followed by the event id.
        return mp.createOrRetrieveNode("interaction-panelEvent", event,
                new ModelProvider.Init<InteractionNode>() {
                    @Override
                    public InteractionNode initNode() {
                        // orNull yields null when the event follows no flow, and then the node
                        // keeps only the event as its source and has no outputs.
                        Element navFlow = EventElements.getFollowedFlow(event).orNull();
                        InteractionNode n = new InteractionNode(
                                "i$" + event.attributeValue("id"),
                                null, event, navFlow);

                        // node
                        n.addSourceElement(event);
                        if (navFlow != null)
                            n.addSourceElement(navFlow);
                        if (navFlow != null) {
                            // Only component inputs, session parameters and variables become
                            // outputs here, with no PASSED targets and no inputs, unlike the
                            // panel-component path.
                            for (WebappDatum d : WebappDatum.ofFlowTargets(navFlow,
                                    EnumSet.of(COMPONENT_INPUT, SESSION_PARAMETER, VARIABLE),
                                    mp)) {
                                n.addOutput(d);
                            }
                        }

                        return n;
                    }
                });
    }

    static InteractionNode ofPanelComponentEvent(final Element event, ModelProvider mp) {
        return mp.createOrRetrieveNode("interaction-panelComponentEvent", event,
                new ModelProvider.Init<InteractionNode>() {
                    @Override
                    public InteractionNode initNode() {
                        // The nearest floating element around the event becomes the node's view
                        // component.
                        Element panelComp = MElements.getClosestFloating(event);
                        Element navFlow = EventElements.getFollowedFlow(event).orNull();
                        InteractionNode n = new InteractionNode(
                                "i$" + event.attributeValue("id"),
                                panelComp, event, navFlow);

                        // node
                        n.addSourceElement(event);
                        if (navFlow != null)
                            n.addSourceElement(navFlow);
                        // All data bookkeeping, including the redundant, confidential and direct
                        // sets, happens only when a flow exists.
                        if (navFlow != null)
                            addPanelComponentNavigationFlowData(n, navFlow, mp);

                        return n;
                    }
                });
    }

    /**
     * The drop side is the primary triple and the drag side is the companion; both events must
     * follow a flow or checkArgument throws IllegalArgumentException. For flows with ids f1 (drag)
     * and f2 (drop), the id is "i$f1+f2".
     */
    static InteractionNode ofDragDropEventCouple(final Element dragEvent, final Element dropEvent,
                                                 ModelProvider mp) {
        return mp.createOrRetrieveNode("interaction-dragDropEventCouple", dragEvent, dropEvent,
                new ModelProvider.Init<InteractionNode>() {
                    @Override
                    public InteractionNode initNode() {
                        Element dragComp = MElements.getClosestFloating(dragEvent);
                        Element dropComp = MElements.getClosestFloating(dropEvent);

                        Element dragFlow = EventElements.getFollowedFlow(dragEvent).orNull();
                        checkArgument(dragFlow != null, "Drag event has no flow - %s", dragEvent);
                        Element dropFlow = EventElements.getFollowedFlow(dropEvent).orNull();
                        checkArgument(dropFlow != null, "Drop event has no flow - %s", dropEvent);

                        InteractionNode n = new InteractionNode(
                                "i$" + dragFlow.attributeValue("id") + "+" + dropFlow.attributeValue("id"),
                                dropComp, dropEvent, dropFlow,
                                dragComp, dragEvent, dragFlow);

                        // node
                        n.addSourceElement(dragEvent);
                        n.addSourceElement(dropEvent);
                        n.addSourceElement(dragFlow);
                        n.addSourceElement(dropFlow);
                        // Both flows feed the same node, so their data accumulates in its sets,
                        // and data produced by both flows is stored once.
                        addPanelComponentNavigationFlowData(n, dragFlow, mp);
                        addPanelComponentNavigationFlowData(n, dropFlow, mp);

                        return n;
                    }
                });
    }

    // helpers

    private static void addPanelComponentNavigationFlowData(InteractionNode n, Element navFlow,
                                                            ModelProvider mp) {
        assert n != null;
        assert navFlow != null;

        Explorer xp = mp.getExplorer();

        // panel elements
        Element panelComp = FlowElements.getSourceFloating(navFlow);
        // Expects the flow's source component to sit inside a top panel; get() is called with no
        // presence check.
        Element panel = MElements.getClosestTopPanel(panelComp).get();
        Iterable<Element> enteringFlows = xp.intModel().getEnteringFlows(panelComp);

        // panel keeper
        Set<WebappDatum> compSelfInputs = Sets.newLinkedHashSet();
        // Self-updated input parameters of the source component are later re-emitted as outputs,
        // since the interaction refreshes them.
        for (WebappDatum d : WebappDatum.ofInputParameters(panelComp, mp)) {
            if (d.isSelfUpdated())
                compSelfInputs.add(d);
        }

        // explicitly integrate compute flow info
        n.addInput(WebappDatum.ofResultBean(panelComp));
        for (Element inputFlow : enteringFlows) {
            for (WebappDatum d : WebappDatum.ofFlowTargets(inputFlow,
                    WebappDatum.BindingDestinationType.TARGET, EnumSet.of(PASSED), mp)) {
                n.addInput(d);
            }
        }

        // output data
        for (WebappDatum d : WebappDatum.ofFlowTargets(navFlow,
                EnumSet.of(COMPONENT_INPUT, SESSION_PARAMETER, PASSED, VARIABLE), mp)) {
            n.addOutput(d);
        }
        for (WebappDatum d : compSelfInputs) {
            n.addOutput(d);
        }
        // The flow-activation datum is emitted unless the flow's ignoreReachable attribute is
        // exactly "true".
        if (!"true".equals(navFlow.attributeValue("ignoreReachable")))
            n.addOutput(WebappDatum.ofMasterNavigationFlowActivation(navFlow));

        // form backbone
        if (isFormSubmitFlow(panelComp, navFlow, mp)) {
            for (Element viewComp : xp.intModel().getFormBasedViewComponents(panel)) {
                for (String formPropertyName : xp.intModel().getFormProperties(viewComp))
                    n.addOutput(WebappDatum.ofFormProperty(formPropertyName, mp));

                // Validation errors are emitted for a form component only if it has validation and
                // lists this very flow among its validation flows.
                if (xp.validation().hasValidation(viewComp)
                        && xp.validation().getValidationFlows(viewComp).contains(navFlow)) {
                    n.addOutput(WebappDatum.ofValidationErrors(viewComp));
                }
            }
            // Data from chain-side flows counts only if it comes from a component output parameter
            // marked providedByForm="true".
            for (Element additionalFlow : getAdditionalFormPropagatedFlows(navFlow, xp)) {
                for (FlowBoundDatum boundDatum : ofFlowTargetsWithInfo(additionalFlow,
                        COMPONENT_OUTPUT, null, mp)) {
                    if (isProvidedByFormSource(boundDatum.bindingInfo, mp)) {
                        n.addOutput(boundDatum.datum);
                    }
                }
            }
        }

        // propagated data
        for (ParameterBindingInfo binding : xp.panelPropagation()
                .getRedundantParameterBindingInfos(navFlow)) {
            for (WebappDatum d : ofParameterBindingTarget(binding, null,
                    EnumSet.of(COMPONENT_INPUT, SESSION_PARAMETER, PASSED, VARIABLE), mp)) {
                n.addRedundantOutput(d);
            }
        }

        // confidential data
        for (FlowBoundDatum boundDatum : ofFlowTargetsWithInfo(navFlow, COMPONENT_OUTPUT, null, mp)) {
            if (isConfidentialSource(boundDatum.bindingInfo, mp)) {
                n.addConfidentialOutput(boundDatum.datum);
            }
        }

        // direct data
        for (FlowBoundDataCouple passing : ofFlowBindings(navFlow,
                PARAMETER_BINDING, PASSED, mp)) {
            n.addDirect(passing.source, passing.target);
        }
    }

    /**
     * Returns an empty list when the flow does not end at a chain component. Otherwise it gathers
     * form-sourced data flows into the target first, then into every reachable chain component, in
     * that order. The list can hold duplicates.
     */
    private static List<Element> getAdditionalFormPropagatedFlows(Element formPostFlow, Explorer xp) {
        assert formPostFlow != null;
        assert xp.viewComponentTypes().isFormBased(
                FlowElements.getSourceFloating(formPostFlow).getName());

        Element target = FlowElements.getTargetFloating(formPostFlow);
        if (!ChainComponentElements.is(target))
            return ImmutableList.of();

        List<Element> flows = Lists.newArrayList();
        addIncomingFormDataFlows(flows, target, xp);
        for (Element rechableComp : xp.chains().getReachableComponents(target)) {
            if (ChainComponentElements.is(rechableComp)) {
                addIncomingFormDataFlows(flows, rechableComp, xp);
            }
        }
        return flows;
    }

    /**
     * Looks only one collector level deep: a data flow from a collector is replaced by the
     * collector's own incoming data flows that start at form-based view components. A direct flow
     * from a form-based view component is kept as is, and every other flow is skipped.
     */
    private static void addIncomingFormDataFlows(Collection<Element> flows, Element chainComp, Explorer xp) {
        assert chainComp != null;
        assert ChainComponentElements.is(chainComp);

        Iterable<Element> incomingDataFlows = xp.intModel().getEnteringFlows(chainComp, DATA);
        for (Element flow : incomingDataFlows) {
            Element flowSource = FlowElements.getSourceFloating(flow);
            if (WRChainCollectorElements.is(flowSource)) {
                Iterable<Element> collectorIncomingDataFlows = xp.intModel().getEnteringFlows(flowSource, DATA);
                for (Element collectorFlow : collectorIncomingDataFlows) {
                    Element collectorFlowSource = FlowElements.getSourceFloating(collectorFlow);
                    if (ViewComponentElements.is(collectorFlowSource)
                            && xp.viewComponentTypes().isFormBased(collectorFlowSource.getName())) {
                        flows.add(collectorFlow);
                    }
                }
            } else if (ViewComponentElements.is(flowSource)
                    && xp.viewComponentTypes().isFormBased(flowSource.getName())) {
                flows.add(flow);
            }
        }
    }

    /**
     * True only when the component is form based and the id of the flow's source event is among
     * the component's submit layout event ids; a non-form component returns false without looking
     * at the flow.
     */
    private static boolean isFormSubmitFlow(Element panelComp, Element flow, ModelProvider mp) {
        assert panelComp != null;
        assert flow != null;

        Explorer xp = mp.getExplorer();
        ExplorerNorms xpn = mp.getExplorerNorms();

        if (xp.intModel().isFormBased(panelComp)) {
            Collection<String> eventIds = xpn.getSubmitLayoutEventIds(panelComp);
            Element event = FlowElements.getSource(flow);
            return eventIds.contains(event.attributeValue("id"));
        } else {
            return false;
        }
    }

    /**
     * Matches the binding's source parameter by name against the source component's output
     * parameters, and the first match wins. It returns false for non-component sources, for no
     * match, and for any providedByForm value other than exactly "true".
     */
    private static boolean isProvidedByFormSource(ParameterBindingInfo bindingInfo, ModelProvider mp) {
        assert bindingInfo != null;

        Explorer xp = mp.getExplorer();

        if (!SourceType.COMPONENT_OUTPUT.equals(bindingInfo.getSourceType())) {
            return false;
        }
        Element panelComp = xp.getById(bindingInfo.getSourceComponentId());

        Element foundOutputParamEl = null;
        for (Element outputParamEl : xp.intModel().getOutputParameters(panelComp)) {
            if (bindingInfo.getSourceParam().equals(outputParamEl.attributeValue("name"))) {
                foundOutputParamEl = outputParamEl;
                break;
            }
        }
        if (foundOutputParamEl == null) {
            return false;
        }

        return "true".equals(foundOutputParamEl.attributeValue("providedByForm"));
    }

    /**
     * Same lookup as isProvidedByFormSource, but it tests the output parameter's confidential
     * attribute for exactly "true".
     */
    private static boolean isConfidentialSource(ParameterBindingInfo bindingInfo, ModelProvider mp) {
        assert bindingInfo != null;

        Explorer xp = mp.getExplorer();

        if (!SourceType.COMPONENT_OUTPUT.equals(bindingInfo.getSourceType())) {
            return false;
        }
        Element panelComp = xp.getById(bindingInfo.getSourceComponentId());

        Element foundOutputParamEl = null;
        for (Element outputParamEl : xp.intModel().getOutputParameters(panelComp)) {
            if (bindingInfo.getSourceParam().equals(outputParamEl.attributeValue("name"))) {
                foundOutputParamEl = outputParamEl;
                break;
            }
        }
        if (foundOutputParamEl == null) {
            return false;
        }

        return "true".equals(foundOutputParamEl.attributeValue("confidential"));
    }

    /**
     * Starts from all outputs, drops every datum in directs, then adds back the outputs whose
     * paired input was renewed. For example, with outputs {a, b, q} and a direct pair p to q:
     * renewed inputs {x} give {a, b}, and renewed inputs {p} give {a, b, q}.
     */
    @Override
    protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, AnalyzeContext analyzeContext) {
        Set<Datum> renewedInputs = spurs.getRenewedInputs();

        // lookup renewed direct outputs
        Set<Datum> directRenewedOutputs = Sets.newHashSet();
        for (Datum input : renewedInputs) {
            if (directs.contains(input)) {
                directRenewedOutputs.add(directMap.get(input));
            }
        }

        // rebuild renewed outputs
        Set<Datum> allRenewedOutputs = Sets.newHashSet(getOutputs());
        // Pass-through outputs are renewed only through their input, so they are removed here even
        // when other inputs changed.
        allRenewedOutputs.removeAll(directs);
        allRenewedOutputs.addAll(directRenewedOutputs);
        return allRenewedOutputs;
    }

    @Override
    protected boolean isConfidentialOutput(Datum output, AnalyzeContext analyzeContext) {
        return confidentialOutputs.contains(output);
    }

    @Override
    protected Group buildGraphNodeGroup(GraphWriter graphWriter, Group group,
                                        NodeGraphOptions options) {
        // All interaction nodes share the "Interactions" group and its node attributes, which draw
        // them as orange filled records.
        Group g = group.getGroup("Interactions");
        g.setNodeAttribute("shape", "record");
        g.setNodeAttribute("style", "filled");
        g.setNodeAttribute("fillcolor", "orange");
        return g;
    }

}
