package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Node;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expands nodes that contain start nodes into flows, forking a flow wherever a node has several
 * following nodes.
 */
final class NestedFlowAnalyzer {
	
	/**
	 * Gives the order in which a container's start nodes are visited. This order fixes the order
	 * of steps in the resulting flows.
	 */
	private final Function<Node, Iterator<Node>> startNodesOrderFunction;
	
	NestedFlowAnalyzer(Function<Node, Iterator<Node>> startNodesOrderFunction) {
		this.startNodesOrderFunction = checkNotNull(startNodesOrderFunction);
	}
	
	/**
	 * Visits the nested flow starting from the node's start nodes.
	 * The result is a collection of flows, because the start node may reference another
	 * (sub)process that contains forks.
	 */
	Collection<Flow.Builder> analyze(Flow.Builder flow, Node node) {
		if (node.getStartNodes().isEmpty()) { // no nested flow
			return ImmutableList.of(flow);
		} else { // build as usual
			return visitStartNodes(flow, node);
		}
	}
	
	/**
	 * Builds a full flow including insertion of a {@link Jump} out-step.
	 * @param flow The flow to build.
	 * @param fromNode The node to visit from. This node must have at least one start node.
	 */
	private Collection<Flow.Builder> visitStartNodes(Flow.Builder flow, Node fromNode) {
		assert flow != null;
		assert fromNode != null;
		assert !fromNode.getStartNodes().isEmpty() : "The container node must have start nodes";
		// The Jump into the container is inserted before any start node is visited.
		flow.insertStepBehind(new Jump(fromNode));
		Collection<Flow.Builder> resultFlows = ImmutableList.of(flow);
		// Each start node extends every flow produced so far, so counts multiply. For example, two
		// start nodes that each split into 2 give 4 flows.
		for (Iterator<Node> iter = startNodesOrderFunction.apply(fromNode); iter.hasNext(); ) {
			Node startNode = iter.next();
			ImmutableList.Builder<Flow.Builder> newResultFlows = ImmutableList.builder();
			for (Flow.Builder oldResultFlow : resultFlows) {
				// Each start node gets a fresh visited set, so loop detection covers a single
				// sub-flow only.
				newResultFlows.addAll(visitFollowingNodes(oldResultFlow, startNode, Sets.<Node>newHashSet()));
			}
			resultFlows = newResultFlows.build();
		}
		return resultFlows;
	}

	/**
	 * Builds the flow from the given node.
	 * @param flow The flow to build.
	 * @param fromNode The node to visit from.
	 * @param visitedNodes The nodes that have already been visited. The purpose of this "memory" is to
	 * disallow loops from the very beginning.
	 * @return The resulting flows. These could be more than one in case of nested flow, in which 
	 * case the result includes all the sub-flows joined with the original flow.
	 */
	private Collection<Flow.Builder> visitFollowingNodes(Flow.Builder flow, Node fromNode, Set<Node> visitedNodes) {
		assert flow != null;
		assert fromNode != null;
		// Meeting a node twice on the same path throws AnalyzeException.
		if (!visitedNodes.add(fromNode)) {
			throw new AnalyzeException("Found loop in sub-flow, passing through " + fromNode);
		}
		// First, compute the start flow and add the first step
		Collection<Flow.Builder> startFlows;
		if (!fromNode.getStartNodes().isEmpty()) {
			startFlows = visitStartNodes(flow, fromNode);
		} else {
			startFlows = ImmutableList.of(flow);
		}
		
		Collection<Flow.Builder> resultFlows = Lists.newArrayListWithExpectedSize(startFlows.size() * 2);
		Map<Label, Node> fNodes = fromNode.getFollowingNodes();
		for (Flow.Builder startFlow : startFlows) {
			if (fNodes.isEmpty()) {
				// End of flow.
				startFlow.insertStepBehind(new Jump(fromNode));
				resultFlows.add(startFlow);
			} else if (fNodes.size() == 1) {
				// Simple following node. No split needed.
				Node followingNode = fNodes.values().iterator().next();
				// Assumes the single outgoing link uses Label.NIL.
				startFlow.insertStepBehind(fromNode.getVector(Label.NIL));
				// Each branch gets a copy of the visited set, so branches that meet again are not
				// reported as loops.
				resultFlows.addAll(visitFollowingNodes(startFlow, followingNode, Sets.newHashSet(visitedNodes)));
			} else {
				// Fork: the flow must be split.
				List<Flow.Builder> forkedFlows = startFlow.fork(fNodes.size());
				int count = 0;
				for (Map.Entry<Label, Node> entry : fNodes.entrySet()) {
					Label label = entry.getKey();
					Node followingNode = entry.getValue();
					Flow.Builder forkedFlow = forkedFlows.get(count++);
					// Add the fork step
					forkedFlow.insertStepBehind(fromNode.getVector(label));
					// Visit recursively
					resultFlows.addAll(visitFollowingNodes(forkedFlow, followingNode, Sets.newHashSet(visitedNodes)));
				}
			}
		}
		return resultFlows;		
	}
}
