package com.cyderex.generator.runmodel;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Customization options for graph generation.
 */
public class NodeGraphOptions {
	private boolean showSupplyRelations = false;
	private final Set<Node> highlightedNodes = Sets.newHashSet();
	private boolean extendNodeHighlightToEdges = false;
	/**
	 * A list multimap keeps duplicates and insertion order, so labels are shown in the order
	 * added.
	 */
	private final ListMultimap<Node, String> extraLabels = ArrayListMultimap.create();
	private final Set<Datum> markedInputs = Sets.newHashSet();
	private final Set<Datum> markedOutputs = Sets.newHashSet();

	/**
	 * Set whether the input/output supply relations should be drawn.
	 */
	public void setShowSupplyRelations(boolean showSupplyRelations) {
		this.showSupplyRelations = showSupplyRelations;
	}

	/**
	 * Returns whether the input/output supply relations should be drawn.
	 */
	public boolean isShowSupplyRelations() {
		return showSupplyRelations;
	}

	/**
	 * Adds a node to be highlighted in graph generation.
	 */
	public void addHighlightedNode(Node node) {
		// Null arguments are ignored rather than rejected, here and in the other add methods.
		if (node != null) {
			highlightedNodes.add(node);
		}
	}

	/**
	 * Returns whether the given node has been highlighted.
	 */
	public boolean isHighlightedNode(Node node) {
		// Lookups use the equals and hashCode of the node.
		return highlightedNodes.contains(node);
	}

	/**
	 * Sets whether the highlighting should be extended to edges, when both
	 * nodes on a edge side are highlighted.
	 */
	public void setExtendNodeHighlightToEdges(
			boolean extendNodeHighlightToEdges) {
		this.extendNodeHighlightToEdges = extendNodeHighlightToEdges;
	}

	/**
	 * Returns whether the highlighting should be extended to edges, when both
	 * nodes on a edge side are highlighted.
	 */
	public boolean isExtendNodeHighlightToEdges() {
		return extendNodeHighlightToEdges;
	}

	/**
	 * Adds an extra label for a node.
	 */
	public void addExtraLabel(Node node, String label) {
		if (node != null && label != null) {
			extraLabels.put(node, label);
		}
	}

	/**
	 * Read back the extra labels for some node.
	 */
	public List<String> getExtraLabels(Node node) {
		// A node without extra labels yields an empty list, never null; the returned list is
		// read-only.
		return Collections.unmodifiableList(extraLabels.get(node));
	}

	/**
	 * Adds a mark to an input of a node.
	 */
	public void addMarkedInput(Datum input) {
		if (input != null) {
			markedInputs.add(input);
		}
	}

	/**
	 * Returns if an input is marked.
	 */
	public boolean isMarkedInput(Datum input) {
		return markedInputs.contains(input);
	}

	/**
	 * Adds a mark to an output of a node.
	 */
	public void addMarkedOutput(Datum output) {
		if (output != null) {
			markedOutputs.add(output);
		}
	}

	/**
	 * Returns if an output is marked.
	 */
	public boolean isMarkedOutput(Datum output) {
		return markedOutputs.contains(output);
	}
}
