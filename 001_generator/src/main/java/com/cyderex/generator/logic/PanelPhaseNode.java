package com.cyderex.generator.logic;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.query.Explorer;

import org.dom4j.Element;

/**
 * Factory for panel phase nodes, which represent the resources involved in the
 * initialization of a panel (that is, panel phases). This node acts like a
 * subgraph of the whole model and allows to execute independently components
 * necessary to initialize the panel.
 */
class PanelPhaseNode extends WebappNode {
	/** Panel referred by this node */
	private final Element panel;

	protected PanelPhaseNode(String id, Element panel) {
		super(id);
		this.panel = panel;
	}
	
	/**
	 * Returns panel referred by this node
	 * @return a panel element
	 */
	public Element getPanel() {
		return panel;
	}
	
	/**
	 * Creates a node for panel propagation phase, which resumes propagation
	 * graph for all the components involved in the panel.
	 * @param panel panel element
	 * @param mp {@link ModelProvider} instance
	 * @return a node
	 */
	static PanelPhaseNode ofPanelPropagation(final Element panel, final ModelProvider mp) {
		// The key string differs in every factory of this class. Reusing one here would hand
		// createOrRetrieveNode the same key-and-panel pair as another phase.
		return mp.createOrRetrieveNode("panelPhase-panelPropagation", panel, new ModelProvider.Init<PanelPhaseNode>() {
			@Override
			public PanelPhaseNode initNode() {
				Explorer xp = mp.getExplorer();
				// Only this phase uses the subclass, which rejects any child that is not a
				// PropagationNode. With panel id "p1" the id becomes "pp$p1_propagation".
				PanelPhaseNode n = new PanelPropagationPhaseNode("pp$" + panel.attributeValue("id") + "_propagation", panel);
				for (Element panelComp : xp.intModel().getPanelComponents(panel)) {
					// Data flows are always added. A navigation flow is added only when its source
					// element is named "OnLoadEvent"; the component's other navigation flows are
					// skipped.
					for (Element flow : xp.intModel().getExitingFlows(panelComp, FlowType.DATA, FlowType.NAVIGATION)) {
						if (FlowElements.getType(flow) == FlowType.DATA) {
							n.addNode(PropagationNode.ofPanelComponentFlow(flow, mp), true);
						} else {
							// Filters only the OnLoadEvent navigation flows
							if ("OnLoadEvent".equals(FlowElements.getSource(flow).getName())) {
								n.addNode(PropagationNode.ofPanelComponentFlow(flow, mp), true);
							}
						}
					}
				}
				return n;
			}
		});
	}
	
	/**
	 * Creates a node for panel operation phase, which resumes operations for
	 * all the components involved in the panel.
	 * @param panel panel element
	 * @param mp {@link ModelProvider} instance
	 * @return a node
	 */
	static PanelPhaseNode ofPanelOperation(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("panelPhase-panelOperation", panel, new ModelProvider.Init<PanelPhaseNode>() {
			@Override
			public PanelPhaseNode initNode() {
				Explorer xp = mp.getExplorer();
				// A plain phase node, so no restriction on the child type applies here.
				PanelPhaseNode n = new PanelPhaseNode("pp$" + panel.attributeValue("id") + "_operation", panel);
				for (Element panelComp : xp.intModel().getPanelComponents(panel)) {
					n.addNode(OperationNode.ofPanelComponent(panelComp, mp), true);
				}
				return n;
			}
		});
	}
	
	/**
	 * Creates a node for panel variable phase, which holds the variables
	 * available in the panel.<br>
	 * @param panel panel element
	 * @param mp {@link ModelProvider} instance
	 * @return a node
	 */
	static PanelPhaseNode ofPanelVariables(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("panelPhase-panelVariables", panel, new ModelProvider.Init<PanelPhaseNode>() {
			@Override
			public PanelPhaseNode initNode() {
				Explorer xp = mp.getExplorer();
				PanelPhaseNode n = new PanelPhaseNode("pp$" + panel.attributeValue("id") + "_variables", panel);
				// One child per variable available in the panel. A panel without variables gives a
				// phase with no children.
				for (Element variable : xp.expressions().getAvailableVariables(panel)) {
					n.addNode(VariableNode.ofVariable(variable, mp), true);
				}
				return n;
			}
		});
	}
	
	/**
	 * Creates a node for panel activation expressions.
	 * @param panel panel element
	 * @param mp {@link ModelProvider} instance
	 * @return a node
	 */
	static PanelPhaseNode ofPanelExpressions(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("panelPhase-panelExpressions", panel, new ModelProvider.Init<PanelPhaseNode>() {
			@Override
			public PanelPhaseNode initNode() {
				Explorer xp = mp.getExplorer();
				PanelPhaseNode n = new PanelPhaseNode("pp$" + panel.attributeValue("id") + "_expressions", panel);
				for (Element activationExpr : xp.expressions().getAvailableActivationExpressions(panel)) {
					n.addNode(ExpressionNode.ofActivationExpression(activationExpr, panel, mp), true);
				}
				return n;
			}
		});
	}	

	/**
	 * Creates a node for panel layout phase, which holds the layout generated
	 * for the panel.<br>
	 * @param panel panel element
	 * @param mp {@link ModelProvider} instance
	 * @return a node
	 */
	static PanelPhaseNode ofPanelLayout(final Element panel, final ModelProvider mp) {
		return mp.createOrRetrieveNode("panelPhase-panelLayout", panel, new ModelProvider.Init<PanelPhaseNode>() {
			@Override
			public PanelPhaseNode initNode() {
				// Unlike the other phases, this one always has exactly one child and does not
				// consult the explorer.
				PanelPhaseNode n = new PanelPhaseNode("pp$" + panel.attributeValue("id") + "_layout", panel);
				n.addNode(LayoutNode.ofPanel(panel, mp), true);
				return n;
			}
		});
	}
}
