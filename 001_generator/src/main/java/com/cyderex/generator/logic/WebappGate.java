/*
 * Builds the gate nodes that mark where control enters or leaves a panel, a chain, a panel event,
 * a validation failure, an intrapanel flow, or the outside of the application. Each public static
 * factory passes a kind string, one or two key values and an initializer to the model provider's
 * createOrRetrieveNode, and most initializers hand off to a private builder shared by an
 * entry/exit pair that differs only in its exit flag. Builders gather datums into a GateData and
 * addGateData turns them into inputs on exit gates or outputs on entry gates, remembering the
 * panel-only subset for entries. The overrides then let the analysis pair exit gates with entry
 * gates, pick producers for local-context inputs, keep old values for unavailable outputs and
 * style gates in graph output.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.GraphWriter;
import com.cyderex.generator.runmodel.ModelRef;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeGraphOptions;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.ParameterBindingInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * Gate whose extra fields record which model element it was built from (event, validation flow,
 * intrapanel flow, chain component, fallback panel). Those fields drive the extra pairing rules in
 * matchesGate and isValidFlowExitGate. They are set only by the static builders, through private
 * setters, right after construction.
 */
class WebappGate extends Gate implements TranslatedNode, IFComponentAwareNode {

	/* Option indicating whether to collect, in gate nodes, information on which
	 * source elements were involved in producing that node.
	 */
    static boolean trackSourceElements = false;
    
    /**
     * Decided once per gate at construction: gates created while the static flag is false keep
     * null here for life, even if the flag is switched on later.
     */
    private final Set<Element> sourceElements =
    		WebappGate.trackSourceElements ? Sets.<Element> newHashSet() : null;
    
    /**
     * Does nothing when tracking is off or the element is null, so callers need no check of their
     * own.
     */
    @Override
    public final void addSourceElement(final Element element) {
    	if (this.sourceElements != null && element != null) {
    		this.sourceElements.add(element);
    	}
    }
    
    @Override
    public final Set<Element> getSourceElements() {
    	// Throws IllegalStateException for gates built without tracking. Otherwise it returns a
    	// read-only view, so elements added later still show through it.
    	Preconditions.checkState(this.sourceElements != null,
    			"Source elements are not being tracked");
    	return Collections.unmodifiableSet(this.sourceElements);
    }
    
    // null while there are no panel-only outputs
    private Set<WebappDatum> panelOnlyOutputs = null;
    /**
     * Empty or null input is stored as null, so the field is null exactly when there is nothing
     * panel-only. Otherwise the input is copied into an immutable set, which also drops
     * duplicates.
     */
    private void setPanelOnlyOutputs(Collection<WebappDatum> panelOnlyOutputs) {
		if (panelOnlyOutputs == null || panelOnlyOutputs.isEmpty()) {
			this.panelOnlyOutputs = null;
		}
		else {
			this.panelOnlyOutputs = ImmutableSet.copyOf(panelOnlyOutputs);
		}
	}
    Set<WebappDatum> getPanelOnlyOutputs() {
    	// Callers get an empty set instead of the internal null.
    	return this.panelOnlyOutputs != null ? this.panelOnlyOutputs : ImmutableSet.<WebappDatum>of();
    }
    
    
    /**
     * Auto access and a validation flow exclude each other; the asserts in both setters enforce
     * this only when assertions are enabled.
     */
    private boolean autoAccess = false;
	private void setAutoAccess(boolean autoAccess) {
		assert this.validationFlow == null :
			"Gate cannot be marked for both automatic and validation-failed access";
		this.autoAccess = autoAccess;
	}
	boolean isAutoAccess() {
		return autoAccess;
	}
    
    /**
     * Non-null only for gates built from a panel event; it is the key of the first extra pairing
     * rule in matchesGate.
     */
    private Element panelEvent = null;
	private void setPanelEvent(Element panelEvent) {
		this.panelEvent = panelEvent;
	}
    Element getPanelEvent() {
    	return this.panelEvent;
    }
    
    
    private Element validationFlow = null;
	private void setValidationFlow(Element validationFlow) {
		assert !this.autoAccess :
			"Gate cannot be marked for both automatic and validation-failed access";
		this.validationFlow = validationFlow;
	}
    Element getValidationFlow() {
    	return this.validationFlow;
    }
    
    
    /**
     * Non-null only for intrapanel gates; it is the key of the second pairing rule in matchesGate
     * and the source of getIFComponent.
     */
    private Element intrapanelFlow = null;
	private void setIntrapanelFlow(Element intrapanelFlow) {
		this.intrapanelFlow = intrapanelFlow;
	}
    Element getIntrapanelFlow() {
    	return this.intrapanelFlow;
    }
    
    /** See {@link IFComponentAwareNode}. */
    @Override
    public Element getIFComponent() {
    	// Gives the floating source of the intrapanel flow, or null for every other kind of gate.
    	return this.intrapanelFlow != null ?
    			FlowElements.getSourceFloating(this.intrapanelFlow)
    			: null;
    }
    
    
    /**
     * Set by the panel-to-chain, chain-to-panel, direct chain entry and direct chain exit
     * builders; the implicit chain builders leave it null.
     */
    private Element chainComp = null;
	private void setChainComponent(Element chainComp) {
		this.chainComp = chainComp;
	}
    Element getChainComponent() {
    	return this.chainComp;
    }
    
    /**
     * For a direct chain entry this holds the chain component itself, because there is no flow.
     */
    private Element chainFlow = null;
    private void setChainFlow(Element chainFlow) {
		this.chainFlow = chainFlow;
	}
    Element getChainFlow() {
    	return this.chainFlow;
    }
    
    
    /**
     * True for the direct panel gates and the implicit chain-to-panel gates. For flow-based gates
     * it is true unless the flow's preserveForm attribute is exactly "true", compared
     * case-sensitively, so "TRUE" or a missing attribute still discard.
     */
    private boolean discardFormProperties = false;
    private void setDiscardFormProperties(boolean discardFormProperties) {
		this.discardFormProperties = discardFormProperties;
	}
    boolean isDiscardFormProperties() {
    	return this.discardFormProperties;
    }
    
    
    /**
     * Set only by the implicit chain-to-panel builder; when non-null, isValidFlowExitGate accepts
     * only entry gates of this panel.
     */
    private Element implicitFallbackPanel = null;
    private void setImplicitFallbackPanel(Element implicitFallbackPanel) {
		this.implicitFallbackPanel = implicitFallbackPanel;
	}
    Element getImplicitFallbackPanel() {
    	return this.implicitFallbackPanel;
    }
    
    
    /**
     * Filled only by the intrapanel builder, for both directions, from the flow's redundant
     * parameter bindings. Lookups take any Datum and rely on its equals and hashCode.
     */
    private Set<WebappDatum> redundantOutputs = Sets.newHashSet();
    protected void addRedundantOutput(WebappDatum output) {
    	Preconditions.checkNotNull(output);
    	this.redundantOutputs.add(output);
    }
    boolean isRedundantOutput(Datum output) {
    	return redundantOutputs.contains(output);
    }
	
	
    /**
     * Only this class's builders call this; the id, exit flag and external model ref are fixed
     * here and the rest is set afterwards.
     */
    protected WebappGate(String id, boolean exit, ModelRef<?> externalModelRef) {
        super(id, exit, externalModelRef);
    }
    
    
	/**
	 * Entry into a panel from outside: id "g$null_2_" plus the panel id, under the landmark model.
	 */
	static WebappGate ofPanelEntryDirect(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("webappGate-panelEntryDirect", panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	final ExplorerNorms xpn = mp.getExplorerNorms();
	    		final ModelRef<?> externalModel = LandmarkModel.Ref.of(mp);
		    	final WebappGate n = new WebappGate(
		    			"g$null_2_" + panel.attributeValue("id"),
		    			false, externalModel);
		    	
				n.setDiscardFormProperties(true); // allow clearing on entry
		    	
		    	// Every XOR page of the panel is bound to its default value, so entering from
		    	// outside always starts on the default sub pages.
		    	for (Element xorPage : xpn.getXorPages(panel)) {
	    			final String xorPageDefaultValue = WebappDatum.getXorPageDefaultValue(xorPage);
	    			n.addMetaBinding(WebappDatum.ofXorPage(xorPage), xorPageDefaultValue);
	    		}
		    	
		    	return n;
			}
		});
    }
	
	
    /**
     * Exit from a panel to outside, id "<panelId>" followed by "_2_null". No datums are attached,
     * so the gate has no inputs from this builder.
     */
    static WebappGate ofPanelExitDirect(final Element panel, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitDirect", panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
	    		final ModelRef<?> externalModel = LandmarkModel.Ref.of(mp);
		    	final WebappGate n = new WebappGate(
		    			"g$" + panel.attributeValue("id") + "_2_null",
		    			true, externalModel);
		    	
				n.setDiscardFormProperties(true); // force clearing on exit
		    	
		    	return n;
			}
		});
    }
    
	
	/**
	 * Auto entries and exits use the panel's own model and carry no data; matchesGate pairs them
	 * only through the autoAccess flag.
	 */
	static WebappGate ofPanelEntryAuto(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("webappGate-panelEntryAuto", panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
	    		final ModelRef<?> externalModel = PanelModel.Ref.of(panel, mp);
		    	final WebappGate n = new WebappGate(
		    			"g$auto_2_" + panel.attributeValue("id"),
		    			false, externalModel);
		    	
				n.setAutoAccess(true);
		    	
		    	return n;
			}
		});
    }
	
	
    static WebappGate ofPanelExitAuto(final Element panel, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitAuto", panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
	    		final ModelRef<?> externalModel = PanelModel.Ref.of(panel, mp);
		    	final WebappGate n = new WebappGate(
		    			"g$" + panel.attributeValue("id") + "_2_auto",
		    			true, externalModel);
		    	
				n.setAutoAccess(true);
		    	
		    	return n;
			}
		});
    }
    
	
    /**
     * The entry and exit factories use different kind strings for the same validation flow, so
     * their keys stay distinct.
     */
    static WebappGate ofPanelEntryFromValidationFailure(final Element validationFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelEntryFromValidationFailure", validationFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelValidationFailure(validationFlow, false, mp);
			}
		});
    }
    
	
    static WebappGate ofPanelExitToValidationFailure(final Element validationFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitFromValidationFailure", validationFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelValidationFailure(validationFlow, true, mp);
			}
		});
    }
	
    
	/**
	 * The panel is found from the flow's source, and IllegalArgumentException is raised if that
	 * source is not inside a panel. For a flow with id "v1", the exit gate's id is
	 * "g$v1_validation-failing" and the entry gate's is "g$v1_validation-failed".
	 */
	private static WebappGate ofPanelValidationFailure(final Element validationFlow,
			final boolean exit, final ModelProvider mp) {
    	Preconditions.checkNotNull(validationFlow);
    	
    	final Element source = FlowElements.getSource(validationFlow);
		final Optional<Element> panel = MElements.getClosestTopPanel(source);
    	Preconditions.checkArgument(panel.isPresent(),
    			"Flow does not start form a panel");
    	
		final ModelRef<?> externalModel = PanelModel.Ref.of(panel.get(), mp);
    	final WebappGate n = new WebappGate(		
    			"g$" + validationFlow.attributeValue("id")
    					+ (exit ? "_validation-failing" : "_validation-failed"),
    			exit, externalModel);
    	
    	// Safe against the setter's assert because a fresh gate never has autoAccess set.
    	n.setValidationFlow(validationFlow);
    	
    	final GateData gateData = getPanelValidationFailureData(panel.get(), validationFlow, mp);
    	addGateData(n, gateData);
    	
    	return n;
	}

	
	/**
	 * Adds one validation-errors datum per form-based view component of the panel whose validation
	 * flows include this one. Nothing is panel-only, so entry gates built from this data end with
	 * no panel-only outputs.
	 */
	private static GateData getPanelValidationFailureData(final Element panel,
			final Element validationFlow, final ModelProvider mp) {
		assert (panel != null);
    	assert (validationFlow != null);
    	
		final Explorer xp = mp.getExplorer();
    	
    	final GateData data = new GateData();
    	
    	for (final Element viewComp : xp.intModel().getFormBasedViewComponents(panel)) {
    		if (xp.validation().hasValidation(viewComp)) {
    			if (xp.validation().getValidationFlows(viewComp).contains(validationFlow)) {
    				data.add(WebappDatum.ofValidationErrors(viewComp));
    			}
    		}
    	}
    	
    	return data;
	}
    
    
	static WebappGate ofPanelExitDuringEvent(final Element event, final ModelProvider mp) {
		return mp.createOrRetrieveNode("webappGate-panelExitDuringEvent", event, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelDuringEvent(event, true, mp);
			}
		});
    }
	
    
	static WebappGate ofPanelEntryDuringEvent(final Element event, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelEntryDuringEvent", event, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelDuringEvent(event, false, mp);
			}
		});
    }
	
    
	/**
	 * Needs the event to sit inside a panel. For event id "e1" the exit id is "g$e1_2_event" and
	 * the entry id is "g$event_2_e1". No datums are attached; pairing relies on the shared event.
	 */
	private static WebappGate ofPanelDuringEvent(final Element event,
			final boolean exit, final ModelProvider mp) {
    	Preconditions.checkNotNull(event);
    	
		final Optional<Element> panel = MElements.getClosestTopPanel(event);
    	Preconditions.checkArgument(panel.isPresent(),
    			"Event is not located in a panel");
    	
    	final String eventId = event.attributeValue("id");
    	
		final ModelRef<?> externalModel = PanelModel.Ref.of(panel.get(), mp);
    	final WebappGate n = new WebappGate(		
    			"g$" + (exit ? eventId : "event")
    					+ "_2_" + (exit ? "event" : eventId),
    			exit, externalModel);
    	
    	n.setPanelEvent(event);
    	
    	return n;
	}
    
    
    static WebappGate ofPanelExitIntra(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitIntra", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelIntra(navFlow, true, mp);
			}
		});
    }
    
	
    static WebappGate ofPanelEntryIntra(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelEntryIntra", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelIntra(navFlow, false, mp);
			}
		});
    }
    
	
	/**
	 * For flow id "f1" the exit id is "g$f1_2_intra" and the entry id is "g$intra_2_f1". The panel
	 * comes from the flow's source, so a source outside any panel raises IllegalArgumentException.
	 */
	private static WebappGate ofPanelIntra(final Element navFlow,
			final boolean exit, final ModelProvider mp) {
    	final Explorer xp = mp.getExplorer();
    	final ExplorerNorms xpn = mp.getExplorerNorms();
    	
    	Preconditions.checkNotNull(navFlow);
    	
    	final Element source = FlowElements.getSource(navFlow);
    	final Element target = FlowElements.getTarget(navFlow);
    	final Optional<Element> panel = MElements.getClosestTopPanel(source);

    	Preconditions.checkArgument(panel.isPresent(),
    			"Flow does not start form a panel");
    	
    	final String flowId = navFlow.attributeValue("id");
    	
		final ModelRef<?> externalModel = PanelModel.Ref.of(panel.get(), mp);
    	final WebappGate n = new WebappGate(		
    			"g$" + (exit ? flowId : "intra")
    					+ "_2_" + (exit ? "intra" : flowId),
    			exit, externalModel);
    	
    	n.setIntrapanelFlow(navFlow);
    	n.setDiscardFormProperties(!"true".equals(navFlow.attributeValue("preserveForm")));
    	
    	// Add XOR subpage ID bindings from the target panel
    	final boolean panelPointing = (target == panel.get());
    	// The target is compared by identity with the enclosing panel: only a flow pointing at the
    	// panel element itself yields a refresh datum.
    	final GateData gateData = getPanelIntraData(panel.get(), navFlow, panelPointing, mp);
    	addGateData(n, gateData);
    	// Only entry gates get XOR bindings. Each sub page set by the flow binds its parent XOR
    	// page to the sub page id.
    	if (!exit) {
	    	for (Element subPage : xpn.getSetXorSubPages(navFlow)) {
	    		Element xorPage = subPage.getParent();
	    		n.addMetaBinding(WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
	    	}
    	}
    	
    	// These datums are marked redundant on both the entry and the exit gate; they are not
    	// added as inputs or outputs here.
    	for (final ParameterBindingInfo binding :
    			xp.panelPropagation().getRedundantParameterBindingInfos(navFlow)) {
    		for (final WebappDatum d : WebappDatum.ofParameterBindingTarget(binding,
    				null, EnumSet.of(
        					WebappDatum.Target.COMPONENT_INPUT,
        					WebappDatum.Target.SESSION_PARAMETER,
        					WebappDatum.Target.PASSED,
        					WebappDatum.Target.VARIABLE),
        					mp)) {
    			n.addRedundantOutput(d);
    		}
    	}
    	
    	return n;
	}

	
	/**
	 * Target datums of the flow, of four kinds, go into the regular set. Every form property of
	 * every view component in the panel, plus the flow's master navigation activation, is
	 * panel-only. A refresh datum is added only for panel-pointing flows.
	 */
	private static GateData getPanelIntraData(final Element panel,
			final Element navFlow, final boolean panelPointing,
			final ModelProvider mp) {
		assert (panel != null);
		assert (navFlow != null);
		
		final Explorer xp = mp.getExplorer();
		
		final GateData data = new GateData();
		
    	for (final WebappDatum d : WebappDatum.ofFlowTargets(navFlow, 
    			EnumSet.of(
    					WebappDatum.Target.COMPONENT_INPUT,
    					WebappDatum.Target.SESSION_PARAMETER,
    					WebappDatum.Target.PASSED,
    					WebappDatum.Target.VARIABLE),
    			mp)) {
    		data.add(d);
    	}
    	
		
		for (final Element viewComp : xp.intModel().getViewComponents(panel)) {
			for (final String formPropertyName : xp.intModel().getFormProperties(viewComp)) {
				data.addPanelOnly(WebappDatum.ofFormProperty(formPropertyName, mp));
			}
		}
		
	
    	data.addPanelOnly(WebappDatum.ofMasterNavigationFlowActivation(navFlow));
		
		if (panelPointing) {
	    	data.add(WebappDatum.ofPanelRefresh());
		}
		
    	return data;
	}
	
	
    static WebappGate ofPanelExitToPanel(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitToPanel", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelToPanel(navFlow, true, mp);
			}
		});
    }
    
	
    static WebappGate ofPanelEntryFromPanel(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelEntryFromPanel", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelToPanel(navFlow, false, mp);
			}
		});
    }
    
	
	/**
	 * The external model is the target panel for the exit gate and the source panel for the entry
	 * gate, and both directions share the id "g$<sourcePanelId>_2_<flowId>". Both ends must lie in
	 * a panel, or IllegalArgumentException is raised.
	 */
	private static WebappGate ofPanelToPanel(final Element flow,
			final boolean exit, final ModelProvider mp) {
    	final ExplorerNorms xpn = mp.getExplorerNorms();
    	
    	Preconditions.checkNotNull(flow);
    	
    	final Element source = FlowElements.getSource(flow);
    	final Optional<Element> sourcePanel = MElements.getClosestTopPanel(source);
    	Preconditions.checkArgument(sourcePanel.isPresent(),
        		"Flow " + flow.attributeValue("name") + "[" + flow.attributeValue("id")
        				+ "] does not start form a panel");

    	final Element target = FlowElements.getTarget(flow);
    	final Optional<Element> targetPanel = MElements.getClosestTopPanel(target);
    	Preconditions.checkArgument(targetPanel.isPresent(),
        		"Flow does not end in a panel");

		final ModelRef<?> externalModel = PanelModel.Ref.of(
				exit ? targetPanel.get() : sourcePanel.get(), mp);
    	final WebappGate n = new WebappGate(		
    			"g$" + sourcePanel.get().attributeValue("id")
					+ "_2_" + flow.attributeValue("id"),
    			exit, externalModel);
    	
    	n.setDiscardFormProperties(!"true".equals(flow.attributeValue("preserveForm")));
    	
    	// Add XOR subpage ID bindings from the target panel
    	final GateData gateData = getPanelToPanelData(sourcePanel.get(), targetPanel.get(), mp);
    	addGateData(n, gateData);
    	if (!exit) {
	    	final Set<Element> setXorPages = Sets.newHashSet();
	    	for (Element subPage : xpn.getSetXorSubPages(flow)) {
	    		final Element xorPage = subPage.getParent();
	    		setXorPages.add(xorPage);
	    		n.addMetaBinding(WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
	    	}
	    	// Example: the target panel has XOR pages A and B and the flow sets sub page a2 of A.
	    	// Then A is bound to a2 above and B is bound here to its default value.
	    	for (Element xorPage : xpn.getXorPages(targetPanel.get())) {
	    		if (setXorPages.contains(xorPage)) {
	    			continue;
	    		}
	    		// XOR pages not targeted must be explicitly reset to
	    		// their unique default sub page ID.
    			final String xorPageDefaultValue = WebappDatum.getXorPageDefaultValue(xorPage);
    			n.addMetaBinding(WebappDatum.ofXorPage(xorPage), xorPageDefaultValue);
	    	}
    	}
    	
    	return n;
	}

	
	/**
	 * A flow counts when its target's enclosing top panel is the target panel by identity. Flows
	 * ending outside any panel give null and never match, because targetPanel is non-null.
	 * VARIABLE targets are left out, and nothing is panel-only.
	 */
	private static GateData getPanelToPanelData(final Element sourcePanel,
			final Element targetPanel, final ModelProvider mp) {
		assert (sourcePanel != null);
		assert (targetPanel != null);
		final Explorer xp = mp.getExplorer();
		
		final GateData data = new GateData();
		
		for (final Element effectiveSourcePanel : getAllEffectiveSourcePanels(sourcePanel, mp)) {
			for (final Element flow : xp.intModel().getExitingFlows(effectiveSourcePanel)) {
				final Element targetEnclosingPanel = MElements.getClosestTopPanel(FlowElements.getTarget(flow)).orNull();
				if (targetPanel == targetEnclosingPanel) {
			    	for (final WebappDatum d : WebappDatum.ofFlowTargets(flow,
			    			EnumSet.of(
			    					WebappDatum.Target.COMPONENT_INPUT,
			    					WebappDatum.Target.SESSION_PARAMETER,
			    					WebappDatum.Target.PASSED),
			    			mp)) {
			    		data.add(d);
			    	}
				}
			}
		}
		
		return data;
	}

	
    static WebappGate ofPanelExitToChain(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelExitToChain", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelToChain(navFlow, true, mp);
			}
		});
    }
    
	
    static WebappGate ofChainEntryFromPanel(final Element navFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-chainEntryFromPanel", navFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofPanelToChain(navFlow, false, mp);
			}
		});
    }
    
	
	/**
	 * The source panel is looked up from the flow element itself rather than from its source. The
	 * flow's floating target must be a chain component and also one of that chain's entry
	 * components, otherwise IllegalArgumentException is raised.
	 */
	private static WebappGate ofPanelToChain(final Element navFlow,
			final boolean exit, final ModelProvider mp) {
    	Preconditions.checkNotNull(navFlow);
    	final Explorer xp = mp.getExplorer();
    	
    	final Optional<Element> sourcePanel = MElements.getClosestTopPanel(navFlow);
    	Preconditions.checkArgument(sourcePanel.isPresent(),
    			"Flow does not start form a panel");
    	
    	final Element chainComp = FlowElements.getTargetFloating(navFlow);
    	Preconditions.checkArgument(ChainComponentElements.is(chainComp),
    			"Flow does not end in a chain");
    	
		final Set<Element> chainEntryComps = xp.chains().getEntryComponents(chainComp);
		final Set<Element> allChainComps = xp.chains().getAllComponents(chainComp);
    	Preconditions.checkArgument(chainEntryComps.contains(chainComp),
    			"Flow target is not a chain \"entry\" component");
    	
		// The exit gate refers to the chain's model and the entry gate to the source panel's
		// model. For flow "f1" into component "c1", both directions share the id "g$f1_2_c1".
		final ModelRef<?> externalModel = exit
				? ChainModel.Ref.of(chainComp, mp)
				: PanelModel.Ref.of(sourcePanel.get(), mp);
		final WebappGate n = new WebappGate(
				"g$" + navFlow.attributeValue("id")
					+ "_2_" + chainComp.attributeValue("id"),
    			exit, externalModel);
    	
    	n.setChainComponent(chainComp);
    	n.setChainFlow(navFlow);
    	
    	final GateData gateData = getPanelToChainData(sourcePanel.get(), allChainComps, mp);
    	addGateData(n, gateData);
    	
    	return n;
	}

    
	/**
	 * Builds three groups, all in the regular set. First, target datums of any flow from the panel
	 * or its masters into any component of the chain. Second, session-parameter sources of every
	 * flow leaving any chain component. Third, every form property of the panel and its masters,
	 * which here are not panel-only.
	 */
	private static GateData getPanelToChainData(final Element panel,
			final Set<Element> allChainComps, final ModelProvider mp) {
		assert (panel != null);
		assert (allChainComps != null);
		
		final Explorer xp = mp.getExplorer();
		
		final GateData data = new GateData();
		
		for (final Element effectivePanel : getAllEffectiveSourcePanels(panel, mp)) {
			for (final Element flow : xp.intModel().getExitingFlows(effectivePanel)) {
				final Element target = FlowElements.getTargetFloating(flow);
		    	if (allChainComps.contains(target)) {
		    		for (final WebappDatum d : WebappDatum.ofFlowTargets(flow,
			    			EnumSet.of(
			    					WebappDatum.Target.COMPONENT_INPUT,
			    					WebappDatum.Target.SESSION_PARAMETER,
			    					WebappDatum.Target.PASSED),
			    			mp)) {
			    		data.add(d);
			    	}
		    	}
			}
		}
	    	
		// Add session parameter bindings and associated datums
		for (final Element chainComp : allChainComps) {
			for (final Element flow : MElements.getOutgoingFlows(chainComp)) {
		    	for (final WebappDatum d : WebappDatum.ofFlowSources(flow,
		    			WebappDatum.Source.SESSION_PARAMETER, mp)) {
		    		data.add(d);
		    	}
			}
		}
		
		// Add the form properties involved from the source panel (and its
		// associated master panels)
		for (final Element effectivePanel : getAllEffectiveSourcePanels(panel, mp)) {
			for (final Element viewComp : xp.intModel().getViewComponents(effectivePanel)) {
				for (final String formPropertyName : xp.intModel().getFormProperties(viewComp)) {
					data.add(WebappDatum.ofFormProperty(formPropertyName, mp));
				}
			}
		}
		
		return data;
	}
    
    
    static WebappGate ofChainExitToPanel(final Element chainFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-chainExitToPanel", chainFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofChainToPanel(chainFlow, true, mp);
			}
		});
    }
    
	
    static WebappGate ofPanelEntryFromChain(final Element chainFlow, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-panelEntryFromChain", chainFlow, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofChainToPanel(chainFlow, false, mp);
			}
		});
    }
    
	
	/**
	 * The flow's floating source is taken as the chain component whose whole chain contributes
	 * data, and the floating target must be inside a panel. The exit gate refers to the target
	 * panel's model and the entry gate to the chain's model. The id is
	 * "g$<chainCompId>_2_<flowId>".
	 */
	private static WebappGate ofChainToPanel(final Element chainFlow,
			final boolean exit, final ModelProvider mp) {
    	Preconditions.checkNotNull(chainFlow);
    	final Explorer xp = mp.getExplorer();
    	final ExplorerNorms xpn = mp.getExplorerNorms();
    	
    	final Element chainComp = FlowElements.getSourceFloating(chainFlow);
    	final Set<Element> allChainComps = xp.chains().getAllComponents(chainComp);

    	final Element target = FlowElements.getTargetFloating(chainFlow);
		final Optional<Element> targetPanel = MElements.getClosestTopPanel(target);
		Preconditions.checkArgument(targetPanel.isPresent(),
    			"Flow does not end in a panel");
    	
		final ModelRef<?> externalModel = exit
				? PanelModel.Ref.of(targetPanel.get(), mp)
				: ChainModel.Ref.of(chainComp, mp);
		final WebappGate n = new WebappGate(
				"g$" + chainComp.attributeValue("id")
					+ "_2_" + chainFlow.attributeValue("id"),
    			exit, externalModel);
		
		n.setChainComponent(chainComp);
    	n.setChainFlow(chainFlow);
    	
    	n.setDiscardFormProperties(!"true".equals(chainFlow.attributeValue("preserveForm")));
    	
    	boolean panelPointing = (target == targetPanel.get());
    	final GateData gateData = getChainToPanelData(allChainComps, panelPointing, targetPanel.get(), mp);
    	addGateData(n, gateData);
    	// Entry gates bind only the XOR pages this flow sets; unlike panel-to-panel entries, other
    	// XOR pages of the target panel are not reset to defaults.
    	if (!exit) {
	    	for (final Element subPage : xpn.getSetXorSubPages(chainFlow)) {
	    		final Element xorPage = subPage.getParent();
	    		n.addMetaBinding(WebappDatum.ofXorPage(xorPage), subPage.attributeValue("id"));
	    	}
    	}
    	
		return n;
	}
	
	
    /**
     * The key uses the chain id rather than the component, so components that report the same
     * chain id share a key for a given panel.
     */
    static WebappGate ofChainExitToImplicitPanel(final Element chainComp, final Element panel, final ModelProvider mp) {
    	final Explorer xp = mp.getExplorer();
    	final String chainId = xp.chains().getChainId(chainComp);
    	return mp.createOrRetrieveNode("webappGate-chainExitToImplicitPanel", chainId, panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofChainToPanelImplicit(chainComp, panel, true, mp);
			}
		});
    }
    
	
    static WebappGate ofPanelEntryImplicitFromChain(final Element chainComp, final Element panel, final ModelProvider mp) {
    	final Explorer xp = mp.getExplorer();
    	final String chainId = xp.chains().getChainId(chainComp);
    	return mp.createOrRetrieveNode("webappGate-panelEntryImplicitFromChain", chainId, panel, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	return ofChainToPanelImplicit(chainComp, panel, false, mp);
			}
		});
    }
    
	
	/**
	 * The id is "g$<chainId>_2_impl_<panelId>". The gate always discards form properties, never
	 * counts as panel-pointing, and sets no chain component or flow; only the fallback panel links
	 * it to its target.
	 */
	private static WebappGate ofChainToPanelImplicit(final Element chainComp,
			final Element panel,
			final boolean exit, final ModelProvider mp) {
    	assert (chainComp != null);
    	assert (panel != null);
    	final Explorer xp = mp.getExplorer();
    	
		final String chainId = xp.chains().getChainId(chainComp);
		final Set<Element> allChainComps = xp.chains().getAllComponents(chainComp);
    	
		final ModelRef<?> externalModel = exit
				? PanelModel.Ref.of(panel, mp)
				: ChainModel.Ref.of(chainComp, mp);
		final WebappGate n = new WebappGate(
				"g$" + chainId
					+ "_2_impl_" + panel.attributeValue("id"),
    			exit, externalModel);
		
		/* Unlike for a "normal" chain-to-panel gate, no chain entries are
		 * associated with gates leaving the chain without reaching an actual
		 * exit component.
		 */
    	
    	n.setDiscardFormProperties(true);
    	n.setImplicitFallbackPanel(panel);
    	
    	boolean panelPointing = false;
    	final GateData gateData = getChainToPanelData(allChainComps, panelPointing, panel, mp);
    	addGateData(n, gateData);
    	
		return n;
	}

	
	/**
	 * Rules for each chain component: flows that also enter the panel give COMPONENT_INPUT and
	 * PASSED datums as regular and VARIABLE datums as panel-only. Session-parameter targets of
	 * every exiting flow are panel-only, even when the flow does not enter the panel. Each
	 * affected session parameter is panel-only too. Finally come the panel's form properties as
	 * panel-only and, for panel-pointing flows, a refresh.
	 */
	private static GateData getChainToPanelData(final Set<Element> allChainComps,
			final boolean panelPointing, final Element panel, final ModelProvider mp) {
		assert (allChainComps != null);
		assert (panel != null);
		
		final Explorer xp = mp.getExplorer();

		// Copied into a hash set so the membership test for each exiting flow is a lookup rather
		// than a scan.
		final Set<Element> panelEnteringFlows = Sets.newHashSet(
				xp.intModel().getEnteringFlows(panel));
		
		final GateData data = new GateData();
		
		// Add datums resulting from form-related bindings (not panel-only)
	    for (final Element chainComp : allChainComps) {
		    for (final Element flow : xp.intModel().getExitingFlows(chainComp)) {
		    	if (panelEnteringFlows.contains(flow)) {
			    	for (final WebappDatum d : WebappDatum.ofFlowTargets(flow,
			    			EnumSet.of(
			    					WebappDatum.Target.COMPONENT_INPUT,
			    					WebappDatum.Target.PASSED),
			    			mp)) {
			    		data.add(d);
			    	}
			    	// add this for the time being
			    	for (final WebappDatum d : WebappDatum.ofFlowTargets(flow,
			    			EnumSet.of(
			    					WebappDatum.Target.VARIABLE),
			    			mp)) {
			    		data.addPanelOnly(d);
			    	}
		    	}
		    	// add this for the time being
    	    	for (final WebappDatum d : WebappDatum.ofFlowTargets(flow,
    	    			WebappDatum.Target.SESSION_PARAMETER, mp)) {
    	    		data.addPanelOnly(d);
    	    	}
		    }
		    // add this for the time being
		    for (final String sessionParamName : xp.intModel().getAffectedSessionParameters(chainComp)) {
	    		// this is simply an "overwrite reset"
	    		final WebappDatum d = WebappDatum.ofSessionParameter(sessionParamName);
	    		data.addPanelOnly(d);
	    	}
		}
		
	    // Add the panel-only data of the target panel
		for (final Element viewComp : xp.intModel().getViewComponents(panel)) {
			for (final String formPropertyName : xp.intModel().getFormProperties(viewComp)) {
				data.addPanelOnly(WebappDatum.ofFormProperty(formPropertyName, mp));
			}
		}
	    
    	if (panelPointing) {
    		data.add(WebappDatum.ofPanelRefresh());
    	}
    	
		return data;
	}
    
    
    /**
     * Input parameters are added directly as outputs, bypassing GateData, so this entry gate has
     * no panel-only outputs.
     */
    static WebappGate ofChainEntryDirect(final Element chainComp, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-chainEntryDirect", chainComp, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
		    	final Element chainFlow = chainComp;
				final ModelRef<?> externalModel = LandmarkModel.Ref.of(mp);
				final WebappGate n = new WebappGate(
						"g$null_2_" + chainComp.attributeValue("id"),
		    			false, externalModel);
				
				n.setChainComponent(chainComp);
				n.setChainFlow(chainFlow);

				// Add input parameters
				for (WebappDatum d : WebappDatum.ofInputParameters(chainComp, mp)) {
					n.addOutput(d);
				}
				
				return n;
			}
		});
    }

	
    /**
     * Sets only the chain component; the chain flow stays null and no datums are attached.
     */
    static WebappGate ofChainExitDirect(final Element chainComp, final ModelProvider mp) {
    	return mp.createOrRetrieveNode("webappGate-chainExitDirect", chainComp, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
	    		final ModelRef<?> externalModel = LandmarkModel.Ref.of(mp);
		    	final WebappGate n = new WebappGate(
		    			"g$" + chainComp.attributeValue("id") + "_2_null",
		    			true, externalModel);
		    	
				n.setChainComponent(chainComp);
		    	
		    	return n;
			}
		});
    }
    
    
    /**
     * The chain id is computed once outside the initializer to form the key and again inside to
     * form the gate id "g$<chainId>_2_impl_null". The gate carries no chain component, flow or
     * data.
     */
    static WebappGate ofChainExitDirectImplicit(final Element chainComp, final ModelProvider mp) {
    	final Explorer xp = mp.getExplorer();
    	final String chainId = xp.chains().getChainId(chainComp);
    	return mp.createOrRetrieveNode("webappGate-chainExitDirectImplicit", chainId, new ModelProvider.Init<WebappGate>() {
    		@Override public WebappGate initNode() {
    			final Explorer xp = mp.getExplorer();
    			final String chainId = xp.chains().getChainId(chainComp);
	    		final ModelRef<?> externalModel = LandmarkModel.Ref.of(mp);
		    	final WebappGate n = new WebappGate(
		    			"g$" + chainId + "_2_impl_null",
		    			true, externalModel);
		    	return n;
			}
		});
	}

	
    /**
     * The given panel comes first, followed by its effective master panels. When there are
     * masters, the result is a lazy concatenated view rather than a copy.
     */
    private static Iterable<Element> getAllEffectiveSourcePanels(final Element sourcePanel, final ModelProvider mp) {
    	assert (sourcePanel != null);
    	final Explorer xp = mp.getExplorer();
    	final Collection<Element> sourcePanelColl = ImmutableList.of(sourcePanel);
    	final Collection<Element> masterPanels = xp.intModel().getEffectiveMasterPanels(sourcePanel);
    	if (masterPanels.isEmpty()) {
			return sourcePanelColl;
		}
		return Iterables.concat(sourcePanelColl, masterPanels);
	}

    
    /**
     * Both lists start as a shared immutable empty list and are swapped for a mutable list on the
     * first add. The isEmpty test is valid because nothing is ever removed. Duplicates are kept.
     */
    private static final class GateData {
    	Collection<WebappDatum> all = ImmutableList.of();
    	Collection<WebappDatum> panelOnly = ImmutableList.of();
    	
		void add(WebappDatum datum) {
    		if (all.isEmpty()) {
    			all = Lists.newArrayList();
    		}
    		all.add(datum);
    	}
    	
		void addPanelOnly(WebappDatum datum) {
			// Every panel-only datum also enters the full list, so panelOnly is always a subset of
			// all.
			add(datum);
    		if (panelOnly.isEmpty()) {
    			panelOnly = Lists.newArrayList();
    		}
    		panelOnly.add(datum);
    	}
    }
    
    
    /**
     * Exit gates take every datum as an input, entry gates as an output. Only entry gates record
     * the panel-only part. That call replaces any earlier value, so a gate should receive GateData
     * once.
     */
    private static void addGateData(WebappGate gate, GateData data) {
    	boolean exit = gate.isExit();
		for (WebappDatum d : data.all) {
			if (exit) {
				gate.addInput(d);
			}
			else {
				gate.addOutput(d);
			}
		}
		if (!exit) {
			gate.setPanelOnlyOutputs(data.panelOnly);
		}
    }


	
    @Override
    protected Set<Node> getAdditionalInputProducers(final Datum input,
    		final NodeSpurs spurs, final AnalyzeContext analyzeContext) {
    	// Falls back to unavailable producers only when no producer is available and the input
    	// lives in LOCAL_CONTEXT or LOCAL_CONTEXT_COPY_OF_FORM storage. In every other case it
    	// adds no producers.
    	final Set<Node> availableProducers
				= spurs.getAvailableInputProducers(input);
    	if (availableProducers.isEmpty()
    			&& (WebappStorage.LOCAL_CONTEXT.equals(input.getStorage())
    					|| WebappStorage.LOCAL_CONTEXT_COPY_OF_FORM.equals(input.getStorage()))) {
    		return spurs.getUnavailableInputProducers(input);
    	}
    	return ImmutableSet.of();
    }
    
    
    @Override
    protected OutputPolicy getUnavailableOutputPolicy(final Datum output,
    		final Set<Node> consumers, final NodeSpurs spurs,
    		final AnalyzeContext analyzeContext) {
    	// Give precedence to old values instead of clearing or resetting
    	return OutputPolicy.PROVIDE_OLD_VALUE;
    }

    
    //@? review if this makes sense
    @Override
    protected boolean isValidFlowExitGate(Gate entryGate) {
    	// A gate with a fallback panel accepts only entry gates whose external model ref is a
    	// PanelModel.Ref for that same panel element; any other ref type is rejected. Gates
    	// without a fallback panel accept every entry gate.
    	if (this.implicitFallbackPanel != null) {
    		final ModelRef<?> ref = entryGate.getExternalModelRef();
    		if (ref instanceof PanelModel.Ref
    				&& ((PanelModel.Ref) ref).getPanel() == this.implicitFallbackPanel) {
    			return true;
    		}
    		return false;
    	}
    	return true;
    }
    

	@Override
	public boolean matchesGate(final Gate gate) {
		// After the base rule, four extra rules are tried in order: event, intrapanel flow, auto
		// access, validation flow. The first rule whose key is set on this gate and equal, by
		// identity, on the other gate decides. It returns true only when the two exit flags
		// differ.
		if (super.matchesGate(gate)) {
			return true;
		}
		
		// Additional matching basis 1: same panel event
		if (this.panelEvent != null && (gate instanceof WebappGate)
				&& ((WebappGate) gate).panelEvent == this.panelEvent) {
			// Example: the entry and exit gates built from the same event match, while two exit
			// gates for that event do not.
			final boolean gateIsExit = gate.isExit();
			if ((gateIsExit && !this.isExit()) || (!gateIsExit && this.isExit())) {
				return true;
			}
			return false;
		}
		
		// Additional matching basis 2: same intrapanel flow
		if (this.intrapanelFlow != null && (gate instanceof WebappGate)
				&& ((WebappGate) gate).intrapanelFlow == this.intrapanelFlow) {
			final boolean gateIsExit = gate.isExit();
			if ((gateIsExit && !this.isExit()) || (!gateIsExit && this.isExit())) {
				return true;
			}
			return false;
		}
		
		// Additional matching basis 3: auto exit or entry
		if (this.autoAccess && (gate instanceof WebappGate)
				&& ((WebappGate) gate).autoAccess == this.autoAccess) {
			final boolean gateIsExit = gate.isExit();
			if ((gateIsExit && !this.isExit()) || (!gateIsExit && this.isExit())) {
				return true;
			}
			return false;
		}
		
		// Additional matching basis 4: same validation flow
		if (this.validationFlow != null && (gate instanceof WebappGate)
				&& ((WebappGate) gate).validationFlow == this.validationFlow) {
			final boolean gateIsExit = gate.isExit();
			if ((gateIsExit && !this.isExit()) || (!gateIsExit && this.isExit())) {
				return true;
			}
			return false;
		}
		return false;
	}
        
        
    @Override
    protected GraphWriter.Group buildGraphNodeGroup(final GraphWriter graphWriter,
    	final GraphWriter.Group group, final NodeGraphOptions options)  {
    	// Every gate is placed in a "Gates" subgroup drawn as filled pink records; the options
    	// argument is not used.
    	final GraphWriter.Group g = group.getGroup("Gates");
    	g.setNodeAttribute("shape", "record");
    	g.setNodeAttribute("style", "filled");
    	g.setNodeAttribute("fillcolor", "pink");
    	return g;
    }

}
