/*
 * Builds a node graph of one top panel's lifecycle. The panel is reached from any contained
 * element, and the graph is obtained through the ModelProvider under the key "panelModel". Entry
 * gates and return gates lead with Label.NIL into a linear chain of load phases. The last phase
 * leads to one InteractionNode per boundary event, labelled with flow or event ids, and to an auto
 * exit gate under AUTO_LINK_LABEL. Each interaction then ends in an exit gate chosen by its flow's
 * target, plus a validation-failure exit when its flow is a validation flow. Ref holds only the
 * panel element and resolves the model through PanelModel.of when asked.
 */
package com.cyderex.generator.logic;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.elements.PrimaryPanelElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.elements.WRChainCollectorElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.web.elements.AreaElements;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

final class PanelModel extends WebappModel {

	/**
	 * Equality and hash code depend only on the panel element, compared null-tolerantly through
	 * ObjectUtils; of rejects a null panel.
	 */
	static final class Ref extends WebappModel.Ref<PanelModel> {

		private final Element panel;

		private Ref(Element panel) {
			this.panel = panel;
		}

		static PanelModel.Ref of(Element panel, ModelProvider mp) {
			checkNotNull(panel);
			return new PanelModel.Ref(panel);
		}

		Element getPanel() {
			return panel;
		}

		@Override
		PanelModel getModel(ModelProvider mp) {
			return PanelModel.of(panel, mp);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PanelModel.Ref)) {
				return false;
			}
			PanelModel.Ref that = (PanelModel.Ref) obj;
			return ObjectUtils.equals(panel, that.panel);
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(panel);
		}
	}

	/**
	 * Used to match the unconditional auto-linking flow that always exits a panel,
	 * still preserving the load side-effects.
	 */
	static final Label AUTO_LINK_LABEL = Label.of("auto-link");

	/**
	 * Used to match the implicit flow that always exits a validation failure
	 * instance.
	 */
	static final Label VALIDATION_FAILED_LABEL = Label.of("validation-failed");

	private final Element panel;

	/**
	 * PanelModel.of passes the top panel's "id" attribute as the model id.
	 */
	PanelModel(String id, Element panel) {
		super(id);
		this.panel = panel;
	}

	public Element getPanel() {
		return panel;
	}

	/**
	 * Construction runs inside createOrRetrieveNode's Init callback, keyed by the element given,
	 * which may be any element inside the panel.
	 */
	static PanelModel of(final Element element, final ModelProvider mp) {
		return mp.createOrRetrieveNode("panelModel", element,
				new ModelProvider.Init<PanelModel>() {

					@Override
					public PanelModel initNode() {
						Explorer xp = mp.getExplorer();
						ExplorerNorms xpn = mp.getExplorerNorms();
						// Fails with IllegalArgumentException when the element has no enclosing
						// top panel.
						Optional<Element> panel = MElements
								.getClosestTopPanel(element);
						checkArgument(panel.isPresent(),
								"Element is not part of a panel");

						assert panel != null;

						// Collects the validation flows of form-based view components;
						// addInteractionNode later gives each interaction whose flow is in this
						// set a validation-failure exit and re-entry.
						Set<Element> validationFlows = Sets.newHashSet();
						for (Element viewComp : xp.intModel()
								.getFormBasedViewComponents(panel.get())) {
							if (xp.validation().hasValidation(viewComp)) {
								validationFlows.addAll(xp.validation()
										.getValidationFlows(viewComp));
							}
						}

						final PanelModel m = new PanelModel(panel.get()
								.attributeValue("id"), panel.get());
						m.addSourceElement(panel.get());
						// Phases are built first because every entry and return gate below links
						// to phases.first.
						final PhaseNodes phases = addPhaseNodes(m,
								panel.get(), mp);

						// Each entering flow that is not an effective data flow gets its own entry
						// gate. The gate type depends on the source: a chain component, a
						// different top panel, or this same panel.
						for (Element flow : xp.intModel().getEnteringFlows(panel.get())) {
							Element source = FlowElements.getSourceFloating(flow);
							if (!isEffectiveDataFlow(flow, xp)) {
								Optional<Element> sourcePanel = MElements.getClosestTopPanel(source);
								WebappGate entryGate;
								if (ChainComponentElements.is(source)) {
									entryGate = WebappGate.ofPanelEntryFromChain(flow, mp);
								} else if (sourcePanel.orNull() != panel.get()) {
									entryGate = WebappGate.ofPanelEntryFromPanel(flow, mp);
								} else {
									entryGate = WebappGate.ofPanelEntryIntra(flow, mp);
								}
								m.addNode(entryGate, true);
								entryGate.addFollowingNode(Label.NIL, phases.first);
							}
						}
						
						// Direct and auto entry gates are added for every panel, whatever flows
						// enter it.
						WebappGate entryGate = WebappGate.ofPanelEntryDirect(
								panel.get(), mp);
						m.addNode(entryGate, true);
						entryGate.addFollowingNode(Label.NIL, phases.first);
						
						WebappGate autoEntryGate = WebappGate.ofPanelEntryAuto(
								panel.get(), mp);
						m.addNode(autoEntryGate, true);
						autoEntryGate
								.addFollowingNode(Label.NIL, phases.first);
						
						Set<WebappGate> returnGates = Sets.newHashSet();
						for (Element viewComp : xp.intModel()
								.getViewComponents(panel.get())) {
							for (Element viewEvent : ViewComponentElements
									.getBoundaryEvents(viewComp)) {
								// Drag events get no node of their own. Each related drag event is
								// paired with its drop event into one interaction, with the drag
								// event passed as the companion.
								if (xpn.isAjaxDragEvent(viewEvent)) {
									continue;
								} else if (xpn.isAjaxDropEvent(viewEvent)) {
									for (Element dragEvent : xp.asOldWeb().pagePropagation().getRelatedAjaxDragEvents(viewEvent)) {
										InteractionNode 
												interaction = InteractionNode.ofDragDropEventCouple(dragEvent, viewEvent, mp);
										List<WebappGate> flowReturnGates = addInteractionNode(
												m, interaction,
												panel.get(), viewEvent,
												dragEvent, 
												phases.first,
												phases.last,
												validationFlows, mp);
										returnGates.addAll(flowReturnGates);
									}
								} else {
									InteractionNode interaction = InteractionNode.ofPanelComponentEvent(viewEvent, mp);
									List<WebappGate> linkReturnGates = addInteractionNode(
											m, interaction, panel.get(),
											viewEvent,
											null, 
											phases.first,
											phases.last,
											validationFlows, mp);
									returnGates.addAll(linkReturnGates);
								}
							}
						}

						// Boundary events of the panel and then of its sub-panels are attached to
						// this panel's phases, since panel.get() rather than the sub-panel is
						// passed.
						for (Element event : PanelElements
								.getBoundaryEvents(panel.get())) {
							InteractionNode interaction = InteractionNode
									.ofPanelEvent(event, mp);
							List<WebappGate> linkReturnGates = addInteractionNode(
									m, interaction, panel.get(), event,
									null,
									phases.first,
									phases.last,
									validationFlows, mp);
							returnGates.addAll(linkReturnGates);
						}

						for (Element subPanel : xp.intModel().getSubPanels(
								panel.get())) {
							for (Element event : PanelElements
									.getBoundaryEvents(subPanel)) {
								InteractionNode interaction = InteractionNode
										.ofPanelEvent(event, mp);
								List<WebappGate> linkReturnGates = addInteractionNode(
										m, interaction, panel.get(), event,
										null,
										phases.first,
										phases.last,
										validationFlows, mp);
								returnGates.addAll(linkReturnGates);
							}
						}

						// Return gates are added only after all interactions are built, as entry
						// gates (flag true) that re-enter at the first phase.
						for (WebappGate returnGate : returnGates) {
							m.addNode(returnGate, true);
							returnGate.addFollowingNode(Label.NIL, phases.first);
						}

						// The auto exit gate is reachable only from the last phase under
						// AUTO_LINK_LABEL.
						WebappGate exitGate = WebappGate.ofPanelExitAuto(panel.get(), mp);
						m.addNode(exitGate, false);
						phases.last.addFollowingNode(AUTO_LINK_LABEL, exitGate);
						
						return m;
					}

				});
	}

	/**
	 * Linearizes the load side-effects of a panel into a sequence of side-effect
 	 * phases and stores them into the model.
	 * 
	 * @return pair of the first and last phase nodes
	 */
	private static PhaseNodes addPhaseNodes(PanelModel m, Element panel, ModelProvider mp) {
		List<Node> nodes;
		if (MasterPanelElements.is(panel)) {
			nodes = createMasterPanelPhases(panel, mp);
		} else {
			nodes = createPrimaryPanelPhases(panel, mp);
		}
		// Both phase builders always produce a non-empty list, so get(0) has a node. The loop
		// links consecutive phases with Label.NIL and adds each one as a non-entry node.
		Node first = nodes.get(0);
		Node last = null;
		for (Node node : nodes) {
			m.addNode(node, false);
			if (last != null) {
				last.addFollowingNode(Label.NIL, node);
			}
			last = node;
		}
		return new PhaseNodes(first, last);
	}

	private static class PhaseNodes {

		final Node first;

		final Node last;

		private PhaseNodes(Node firstPhase, Node lastPhase) {
			this.first = firstPhase;
			this.last = lastPhase;
		}
	}

	private static List<Node> createPrimaryPanelPhases(Element panel, ModelProvider mp) {
		// Master-panel side effects apply only to primary panels where neither
		// ignoreMasterContainer nor ignoreToolbars is "true". Otherwise the chain has five panel
		// phases: propagation, operation, variables, expressions, layout. With side effects it has
		// fifteen nodes.
		boolean mayHaveMasterPanels = PrimaryPanelElements.is(panel)
				&& !"true".equals(panel.attributeValue("ignoreMasterContainer"))
				&& !"true".equals(panel.attributeValue("ignoreToolbars"));

		List<Node> nodes = Lists.newArrayList();
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofPanelEntrance(panel, mp));
			nodes.add(SideEffectNode.ofRemotePanelEntrance(panel, mp));
		}
		nodes.add(PanelPhaseNode.ofPanelPropagation(panel, mp));
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofPanelPropagation(panel, mp));
			nodes.add(SideEffectNode.ofRemotePanelPropagation(panel, mp));
		}
		nodes.add(PanelPhaseNode.ofPanelOperation(panel, mp));
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofPanelOperations(panel, mp));
			nodes.add(SideEffectNode.ofRemotePanelOperations(panel, mp));
		}
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofRemotePanelVariables(panel, mp));
			nodes.add(SideEffectNode.ofRemotePanelExpressions(panel, mp));
		}
		nodes.add(PanelPhaseNode.ofPanelVariables(panel, mp));
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofPanelVariables(panel, mp));
		}
		nodes.add(PanelPhaseNode.ofPanelExpressions(panel, mp));
		if (mayHaveMasterPanels) {
			nodes.add(SideEffectNode.ofPanelExpressions(panel, mp));
		}
		nodes.add(PanelPhaseNode.ofPanelLayout(panel, mp));
		return nodes;
	}

	/**
	 * Also fifteen nodes, in a different order than for primary panels: remote entrance and
	 * propagation precede the local ones. Remote variables and expressions come after local
	 * expressions, just before layout.
	 */
	private static List<Node> createMasterPanelPhases(Element mpanel, ModelProvider mp) {
		List<Node> nodes = Lists.newArrayList();
		nodes.add(SideEffectNode.ofRemotePanelEntrance(mpanel, mp));
		nodes.add(SideEffectNode.ofPanelEntrance(mpanel, mp));
		nodes.add(SideEffectNode.ofRemotePanelPropagation(mpanel, mp));
		nodes.add(PanelPhaseNode.ofPanelPropagation(mpanel, mp));
		nodes.add(SideEffectNode.ofPanelPropagation(mpanel, mp));
		nodes.add(SideEffectNode.ofRemotePanelOperations(mpanel, mp));
		nodes.add(PanelPhaseNode.ofPanelOperation(mpanel, mp));
		nodes.add(SideEffectNode.ofPanelOperations(mpanel, mp));
		nodes.add(PanelPhaseNode.ofPanelVariables(mpanel, mp));
		nodes.add(SideEffectNode.ofPanelVariables(mpanel, mp));
		nodes.add(PanelPhaseNode.ofPanelExpressions(mpanel, mp));
		nodes.add(SideEffectNode.ofPanelExpressions(mpanel, mp));
		nodes.add(SideEffectNode.ofRemotePanelVariables(mpanel, mp));
		nodes.add(SideEffectNode.ofRemotePanelExpressions(mpanel, mp));
		nodes.add(PanelPhaseNode.ofPanelLayout(mpanel, mp));
		return nodes;
	}

	private static List<WebappGate> addInteractionNode(PanelModel m,
			InteractionNode interaction, Element panel, Element event, Element companionEvent,
			Node firstPanelPhase, Node lastPanelPhase, Set<Element> validationFlows, ModelProvider mp) {
		assert interaction != null;
		assert event != null;
		assert firstPanelPhase != null;
		assert lastPanelPhase != null;

		Explorer xp = mp.getExplorer();
		m.addNode(interaction, false);

		Element flow = EventElements.getFollowedFlow(event).orNull();
		Element companionFlow = companionEvent != null ? EventElements.getFollowedFlow(companionEvent).orNull() : null;
		// The label uses flow ids, falling back to event ids. For example, flow "f1" with
		// companion flow "f2" gives "f1+f2"; an event "e3" without flow and no companion gives
		// "e3".
		String flowLabel = flow != null ? flow.attributeValue("id") : event
				.attributeValue("id");
		String companionFlowLabel = null;
		if (companionFlow != null) {
			companionFlowLabel = companionFlow.attributeValue("id");
		} else if (companionEvent != null) {
			companionFlowLabel = companionEvent.attributeValue("id");
		}
		String label = flowLabel
				+ (companionFlowLabel != null ? "+" + companionFlowLabel : "");
		lastPanelPhase.addFollowingNode(Label.of(label), interaction);

		List<WebappGate> returnGates = Lists.newArrayList();
		// Without a flow the target is the panel's own top panel, so the event takes the in-panel
		// branch and gets during-event exit and entry gates.
		Element target = flow != null ? FlowElements.getTargetFloating(flow)
				: MElements.getClosestTopPanel(panel).get();
		if (companionEvent != null) {
			Element companionTarget = companionFlow != null ? FlowElements.getTargetFloating(companionFlow) : null;
			// Identity comparison of targets, and a companion is accepted only when the target is
			// not a non-chain element.
			if (companionTarget != target) {
				throw new IllegalArgumentException(
						"Companion flow cannot have a target different from that of the main interaction flow");
			}
			if (target != null && !ChainComponentElements.is(target)) {
				throw new IllegalArgumentException(
						"Companion flow is not supported for in-panel targets");
			}
		}
		// Chain targets add a chain exit; a return entry is produced only when the chain has
		// reachable implicit targets. Area targets exit directly with no return gate.
		if (ChainComponentElements.is(target)) {
			assert flow != null : "Flow must be present to reach chain components from view events";
			WebappGate chainExitGate = WebappGate.ofPanelExitToChain(flow, mp);
			m.addNode(chainExitGate, false);
			interaction.addFollowingNode(Label.NIL, chainExitGate);
			if (xp.chains().hasReachableImplicitTargets(target)) {
				returnGates.add(WebappGate.ofPanelEntryImplicitFromChain(target, panel, mp));
			}
		} else if (AreaElements.is(target)) {
			WebappGate landmarkExitGate = WebappGate.ofPanelExitDirect(panel, mp);
			m.addNode(landmarkExitGate, false);
			interaction.addFollowingNode(Label.NIL, landmarkExitGate);
		} else {
			Optional<Element> targetPanel = MElements.getClosestTopPanel(target);
			if (!targetPanel.isPresent()) {
				throw new IllegalArgumentException(
						"Target must be either a chain component, a panel or an element within a panel");
			}
			// A target inside this same panel gets an exit gate plus a matching return entry; a
			// target in another panel gets only an exit.
			if (targetPanel.get() == panel) {
				if (flow == null) {
					WebappGate eventExitGate = WebappGate.ofPanelExitDuringEvent(
							event, mp);
					m.addNode(eventExitGate, false);
					interaction.addFollowingNode(Label.NIL, eventExitGate);
					returnGates.add(WebappGate.ofPanelEntryDuringEvent(event, mp));
				} else {
					WebappGate intrapanelExitGate = WebappGate.ofPanelExitIntra(flow, mp);
					m.addNode(intrapanelExitGate, false);
					interaction.addFollowingNode(Label.NIL, intrapanelExitGate);
					returnGates.add(WebappGate.ofPanelEntryIntra(flow, mp));
				}
			} else {
				assert flow != null : "Flow must be present to reach another panel from view events";
				WebappGate interpanelExitGate = WebappGate.ofPanelExitToPanel(
						flow, mp);
				m.addNode(interpanelExitGate, false);
				interaction.addFollowingNode(Label.NIL, interpanelExitGate);
			}
		}

		// Validation flows get an extra exit under VALIDATION_FAILED_LABEL and a return gate that
		// re-enters the panel after the failure.
		if (flow != null && validationFlows.contains(flow)) {
			WebappGate vfExitGate = WebappGate.ofPanelExitToValidationFailure(flow, mp);
			m.addNode(vfExitGate, false);
			interaction.addFollowingNode(VALIDATION_FAILED_LABEL, vfExitGate);
			returnGates.add(WebappGate.ofPanelEntryFromValidationFailure(flow, mp));
		}
		
		return returnGates;
	}

	/**
	 * A flow counts as data when named "DataFlow", or when it leaves a collector whose entering
	 * flows are all effective data flows, checked recursively. A collector with no entering flows
	 * therefore counts as data.
	 */
	private static boolean isEffectiveDataFlow(Element flow, Explorer xp) {
		assert flow != null;
		if ("DataFlow".equals(flow.getName())) {
			return true;
		}
		Element source = FlowElements.getSourceFloating(flow);
		if (WRChainCollectorElements.is(source)) {
			// A flow leaving a collector counts as a data flow only if
			// every flow entering the collector does
			for (Element enteringCollectorFlow : xp.intModel().getEnteringFlows(source)) {
				if (!isEffectiveDataFlow(enteringCollectorFlow, xp)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
