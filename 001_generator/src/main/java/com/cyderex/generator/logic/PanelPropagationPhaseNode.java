package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeTree;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * A panel phase node that holds only propagation nodes, arranged in trees
 * following the initialization trees of the panel.
 */
class PanelPropagationPhaseNode extends PanelPhaseNode {
	/**
	 * Cached result of getStartNodeTrees. Null means it must be rebuilt from the current children.
	 */
	private List<? extends NodeTree> propagationTrees = null;
	
	protected PanelPropagationPhaseNode(String id, Element panel) {
		super(id, panel);
	}
	
	/**
	 * {@inheritDoc}
	 * @throws IllegalArgumentException if <code>node</code> is not an instance of {@link PropagationNode}
	 */
	@Override
	protected void validateNode(Node node) {
		super.validateNode(node);
		Preconditions.checkArgument(node instanceof PropagationNode, "Only Propagations are supported");
		// Every validated node drops the cache, so trees built before that node was added are not
		// reused.
		propagationTrees = null;
	}
	
	@Override
	protected List<? extends NodeTree> getStartNodeTrees(AnalyzeContext analyzeContext) {
		// Other contexts get the inherited behavior and leave the cache untouched.
		if (!(analyzeContext instanceof GenerationContext))
			return super.getStartNodeTrees(analyzeContext);
		GenerationContext gctx = (GenerationContext) analyzeContext;
		Explorer xp = gctx.getExplorer();
		
		if (propagationTrees == null) {
			// collect propagations, indexed by their flow
			Set<PropagationNode> propagations = Sets.newHashSet();
			Map<Element, PropagationNode> propagationsByFlow = Maps.newHashMap();
			for (Node node : getNodes()) {
				// The cast holds because validateNode admits only PropagationNode children.
				PropagationNode propagation = (PropagationNode) node;
				propagations.add(propagation);

				Element flow = propagation.getFlow();
				if (flow != null) {
					// Propagations without a flow can only end up among the remaining ones. When
					// two share a flow, the later replaces the earlier here, and the earlier then
					// stays among the remaining ones.
					propagationsByFlow.put(flow, propagation);
				}
			}

			Element panel = getPanel();

			// build init trees
			Collection<Element> allPanelComps = xp.intModel().getPanelComponents(panel);
			List<InitTreeNode> initTrees = new InitTreeProcessor(panel, allPanelComps, xp).getInitTrees();
			// The ordered list of children for the root is:
			//   sub-trees of non-activating flows, then
			//   sub-trees of activating flows, then
			//   remaining propagations
			
			// non-activating flows
			NodeTree root = new NodeTree();
			// Both passes walk the same init trees. Each places only flows of its own kind but
			// still descends through the other kind, which gives the order described above.
			for (InitTreeNode initTree : initTrees) {
				buildNodeTree(initTree, root, propagationsByFlow, propagations, false, xp);
			}
			// activating flows
			for (InitTreeNode initTree : initTrees) {
				buildNodeTree(initTree, root, propagationsByFlow, propagations, true, xp);
			}

			// remaining propagations
			for (PropagationNode propagation : propagations) {
				// Whatever no init tree matched becomes a one-node tree. HashSet iteration gives
				// these trees no defined order.
				root.add(new NodeTree(propagation));
			}
			
			// Only the root's children are kept; the root itself serves only as a container.
			propagationTrees = root.getChildren();
		}
		return propagationTrees;
	}
	
	private void buildNodeTree(InitTreeNode initTree, NodeTree parent, Map<Element, PropagationNode> propagationsByFlow, Set<PropagationNode> unusedPropagations, boolean exiting, Explorer xp) {
		assert initTree != null;
		assert parent != null;
		Element fromFlow = initTree.getFromFlow();
		PropagationNode propagation;
		if (fromFlow != null) {
			boolean actualExiting = xp.panelPropagation().isActivatingFlow(fromFlow);
			// The exiting flag selects activating or non-activating flows for this pass. A flow of
			// the other kind adds no node in this pass.
			if (actualExiting == exiting) {
				propagation = propagationsByFlow.get(fromFlow);
			} else {
				propagation = null;
			}
		} else {
			propagation = null;
		}

		final NodeTree nextParent;
		if (propagation != null) {
			// propagation found
			unusedPropagations.remove(propagation);

			// add a new subtree to the parent
			NodeTree tree = new NodeTree(propagation);
			parent.add(tree);
			nextParent = tree;
		} else {
			// no corresponding propagation for this flow:
			// do not add a new node/tree, but re-attach its children to the
			// current parent
			nextParent = parent;
		}

		// Children of an init node without a placed propagation attach to the nearest placed
		// ancestor, or to the root, which flattens that level.
		for (InitTreeNode subInitTree : initTree.getNodes()) {
			buildNodeTree(subInitTree, nextParent, propagationsByFlow,
					unusedPropagations, exiting, xp);
		}
	}
}
