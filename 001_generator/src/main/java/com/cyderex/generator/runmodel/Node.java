package com.cyderex.generator.runmodel;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * A generic execution model node.
 * Defines its own inputs and outputs, meta conditions and meta bindings.
 * 
 * Each node is contained in a parent node, and it can contain its own nodes,
 * some of which may be marked as start nodes.
 * Each node can have following nodes in the same parent, identified by a label.
 */
public class Node {
	/**
	 * Every collection stays null until its first add, and getters return an empty immutable
	 * collection in that case, so callers never see null. Contained and start nodes keep insertion
	 * order, which fixes the order of graph and text output. Inputs and outputs are hash sets, so
	 * their order is unspecified.
	 */
	private final String						id;
	private Node								parent					= null;
	private Set<Datum>							inputs					= null;
	private Set<Datum>							outputs					= null;
	private Map<Datum, String>					metaConditions			= null;
	private Map<Datum, String>					metaBindings			= null;
	private Set<Node>							nodes					= null;
	private Set<Node>							startNodes				= null;
	private Map<Label, Node>					followingNodes			= null;
	private SetMultimap<Node, Label>			followingLabels			= null;
	/**
	 * Holds one vector per label, with the null key for the stationary vector; HashMap accepts a
	 * null key.
	 */
	private Map<Label, Vector>					vectorsCache			= null;

	protected Node(String id) {
		this.id = Preconditions.checkNotNull(id);
	}

	/**
	 * Get the identifier of the node.
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Get the parent of the node. If null, the node is the root of a tree.
	 */
	public final Node getParent() {
		return parent;
	}

	/**
	 * Get the root model at the end of the containment path of this node.
	 */
	public final Model getModel() {
		// Walks up the parent chain. A node whose root is not a Model fails with
		// IllegalStateException.
		if (this instanceof Model) {
			return (Model) this;
		}
		Preconditions.checkState(parent != null, "Not part of a model");
		return parent.getModel();
	}

	/**
	 * Checks whether this node is a start node of its parent.
	 * The assertion is verified by the parent of this node. If the node is not
	 * attached to any parent, the method fails.
	 */
	public final boolean isStartNode() {
		// Throws IllegalStateException on a detached node. The default graph hooks call this, so
		// they expect the node to be attached.
		Preconditions.checkState(parent != null, "Not attached to a parent");
		return parent.hasStartNode(this);
	}

	/**
	 * Returns the inputs of this node.
	 */
	public Set<Datum> getInputs() {
		if (inputs != null) {
			return Collections.unmodifiableSet(inputs);
		}
		return ImmutableSet.of();
	}

	/**
	 * Adds an input of this node.
	 */
	public final void addInput(Datum datum) {
		Preconditions.checkNotNull(datum);
		// The validation hook runs before anything changes, so a rejecting subclass leaves the
		// node untouched. Adding a datum already present leaves the set as is, but
		// handleAddedInput still runs.
		validateInput(datum);
		if (inputs == null) {
			inputs = Sets.newHashSet();
		}
		inputs.add(datum);
		handleAddedInput(datum);
	}

	/**
	 * Removes an input of this node.
	 */
	public final void removeInput(Datum datum) {
		if (datum == null) {
			return;
		}
		if (inputs != null) {
			// handleRemovedInput runs whenever the set exists, even if the datum was not in it.
			inputs.remove(datum);
			handleRemovedInput(datum);
		}
	}

	/**
	 * Checks whether the datum can be added as an input of this node.
	 */
	protected void validateInput(Datum datum) {
	}

	/**
	 * Customization hook called after an input is added.
	 */
	protected void handleAddedInput(Datum datum) {
	}

	/**
	 * Customization hook called after an input is removed.
	 */
	protected void handleRemovedInput(Datum datum) {
	}

	/**
	 * Returns the outputs of this node.
	 */
	public Set<Datum> getOutputs() {
		if (outputs != null) {
			return Collections.unmodifiableSet(outputs);
		}
		return ImmutableSet.of();
	}

	/**
	 * Adds an output of this node.
	 */
	public final void addOutput(Datum datum) {
		Preconditions.checkNotNull(datum);
		// Same rules as addInput: validate first, and the hook runs even for a datum already
		// present.
		validateOutput(datum);
		if (outputs == null) {
			outputs = Sets.newHashSet();
		}
		outputs.add(datum);
		handleAddedOutput(datum);
	}

	/**
	 * Removes an output of this node.
	 */
	public final void removeOutput(Datum datum) {
		if (datum == null) {
			return;
		}
		if (outputs != null) {
			// handleRemovedOutput runs whenever the set exists, even if the datum was not in it.
			outputs.remove(datum);
			handleRemovedOutput(datum);
		}
	}

	/**
	 * Checks whether the datum can be added as an output of this node.
	 */
	protected void validateOutput(Datum datum) {
	}

	/**
	 * Customization hook called after an output is added.
	 */
	protected void handleAddedOutput(Datum datum) {
	}

	/**
	 * Customization hook called after an output is removed.
	 */
	protected void handleRemovedOutput(Datum datum) {
	}

	/**
	 * Returns the meta conditions of this node.
	 */
	public Map<Datum, String> getMetaConditions() {
		if (metaConditions != null) {
			return Collections.unmodifiableMap(metaConditions);
		}
		return ImmutableMap.of();
	}

	/**
	 * Adds a meta condition of this node.
	 */
	public final void addMetaCondition(Datum datum, String value) {
		Preconditions.checkNotNull(datum);
		Preconditions.checkNotNull(value);
		validateMetaCondition(datum, value);
		if (metaConditions == null) {
			// Insertion order is kept so graph and text output list conditions in the order added.
			metaConditions = Maps.newLinkedHashMap();
		}
		// A datum carries at most one condition. To replace it, remove it first; otherwise
		// IllegalStateException.
		Preconditions.checkState(!metaConditions.containsKey(datum),
			"Condition already added on %s", datum);
		metaConditions.put(datum, value);
	}

	/**
	 * Removes a meta condition of this node.
	 */
	public final void removeMetaCondition(Datum datum) {
		if (datum == null) {
			return;
		}
		if (metaConditions != null) {
			metaConditions.remove(datum);
		}
	}

	/**
	 * Checks whether the datum can be added as a condition of this node.
	 */
	protected void validateMetaCondition(Datum datum, String value) {
	}

	/**
	 * Returns the meta bindings of this node.
	 */
	public Map<Datum, String> getMetaBindings() {
		if (metaBindings != null) {
			return Collections.unmodifiableMap(metaBindings);
		}
		return ImmutableMap.of();
	}

	/**
	 * Adds a meta binding of this node.
	 */
	public final void addMetaBinding(Datum datum, String value) {
		Preconditions.checkNotNull(datum);
		Preconditions.checkNotNull(value);
		validateMetaBinding(datum, value);
		if (metaBindings == null) {
			metaBindings = Maps.newLinkedHashMap();
		}
		// A datum carries at most one binding. To replace it, remove it first; otherwise
		// IllegalStateException.
		Preconditions.checkState(!metaBindings.containsKey(datum),
			"Binding already added on %s", datum);
		metaBindings.put(datum, value);
	}

	/**
	 * Removes a meta binding of this node.
	 */
	public final void removeMetaBinding(Datum datum) {
		if (datum == null) {
			return;
		}
		if (metaBindings != null) {
			metaBindings.remove(datum);
		}
	}

	/**
	 * Checks whether the datum can be added as a binding of this node.
	 */
	protected void validateMetaBinding(Datum datum, String value) {
	}

	/**
	 * Returns the nodes in this substructure.
	 */
	public Collection<Node> getNodes() {
		if (nodes != null) {
			return Collections.unmodifiableSet(nodes);
		}
		return ImmutableSet.of();
	}

	/**
	 * Returns the start nodes in this substructure.
	 */
	public Collection<Node> getStartNodes() {
		if (startNodes != null) {
			return Collections.unmodifiableSet(startNodes);
		}
		return ImmutableSet.of();
	}

	/**
	 * Adds a node in this substructure.
	 */
	public final void addNode(Node node, boolean start) {
		Preconditions.checkNotNull(node);
		validateNode(node);
		// validateNode has already run at this point. Adding a node to its current parent again is
		// a no-op and leaves its start flag as it was. Adding a node owned by another parent
		// throws IllegalArgumentException.
		if (node.parent != null) {
			Preconditions.checkArgument(node.parent == this,
				"Node already added to other parent %s", node.parent);
			return;
		}
		if (nodes == null) {
			nodes = Sets.newLinkedHashSet();
		}
		nodes.add(node);
		if (start) {
			if (startNodes == null) {
				startNodes = Sets.newLinkedHashSet();
			}
			startNodes.add(node);
		}
		// The parent link is set only after both sets are updated, and the hook runs last.
		node.parent = this;
		addedNode(node);
	}

	/**
	 * Removes a node in this substructure.
	 */
	public final void removeNode(Node node) {
		if (node == null) {
			return;
		}
		// Removing a detached node is a no-op. Removing a child of another parent throws
		// IllegalArgumentException.
		if (node.parent != this) {
			Preconditions.checkArgument(node.parent == null,
				"Node added to foreign parent %s", node.parent);
			return;
		}
		if (nodes != null) {
			nodes.remove(node);
		}
		if (startNodes != null) {
			startNodes.remove(node);
		}
		node.parent = null;
		// The removed node drops its own following links, since following nodes must live in the
		// parent it is leaving.
		node.followingNodes = null;
		node.followingLabels = null;
		removedNode(node);
	}

	/**
	 * Checks if the given node is a start node contained in this node.
	 */
	public boolean hasStartNode(Node node) {
		// Nodes of other parents answer false without consulting the start set.
		if (node.parent == this) {
			return getStartNodes().contains(node);
		}
		return false;
	}

	/**
	 * Checks whether the node can be added to this substructure.
	 */
	protected void validateNode(Node node) {
	}

	/**
	 * Customization hook called after a node is added in this substructure.
	 */
	protected void addedNode(Node node) {
	}

	/**
	 * Customization hook called after a node is removed in this substructure.
	 */
	protected void removedNode(Node node) {
	}

	/**
	 * Returns the following nodes of this node.
	 */
	public Map<Label, Node> getFollowingNodes() {
		if (followingNodes != null) {
			return Collections.unmodifiableMap(followingNodes);
		}
		return ImmutableMap.of();
	}

	/**
	 * Returns the following node marked with the given label, or null if no such
	 * node exists.
	 */
	public Node getFollowingNode(Label label) {
		Preconditions.checkNotNull(label);
		if (followingNodes != null) {
			return followingNodes.get(label);
		}
		return null;
	}

	/**
	 * Returns the labels leading to the given following node.
	 */
	public Set<Label> getFollowingNodeLabels(Node followingNode) {
		if (followingLabels != null) {
			return followingLabels.get(followingNode);
		}
		return ImmutableSet.of();
	}

	/**
	 * Adds a following node of this node.
	 */
	public final void addFollowingNode(Label label, Node node) {
		Preconditions.checkNotNull(label);
		Preconditions.checkNotNull(node);
		// Both nodes must share the same non-null parent, so a root node can never have following
		// nodes.
		Preconditions.checkArgument(parent != null && node.parent == parent,
			"Following node must be contained in the same parent");
		validateFollowingNode(node);
		// The two maps are created together and kept in step: followingNodes maps each label to
		// one node, and followingLabels maps each node back to all its labels.
		if (followingNodes == null) {
			followingNodes = Maps.newHashMap();
			followingLabels = HashMultimap.create();
		} else {
			Node oldNode = followingNodes.get(label);
			// A label may point to one node only. Adding the same label to the same node again is
			// accepted and changes nothing.
			Preconditions.checkState(oldNode == null || oldNode == node,
				"Label already assigned to node %s", oldNode);
		}
		followingNodes.put(label, node);
		followingLabels.put(node, label);
	}

	/**
	 * Removes a following node of this node, as marked with the given label.
	 */
	public final void removeFollowingNode(Label label) {
		Preconditions.checkNotNull(label);
		if (followingNodes != null) {
			Node node = followingNodes.remove(label);
			if (node != null) {
				// Only the reverse entry for this label is dropped; other labels leading to the
				// same node stay.
				followingLabels.get(node).remove(label);
			}
		}
	}

	/**
	 * Removes the given following node of this node, under all its labels.
	 */
	public final void removeFollowingNode(Node node) {
		if (node == null) {
			return;
		}
		if (followingNodes != null) {
			// Every label leading to the node is removed from the forward map before the reverse
			// entries are dropped together.
			Set<Label> labels = followingLabels.get(node);
			for (Label label : labels) {
				followingNodes.remove(label);
			}
			followingLabels.removeAll(node);
		}
	}

	/**
	 * Checks whether the node can be added as a following node in this node.
	 */
	protected void validateFollowingNode(Node node) {
	}

	/**
	 * Get the vector from this node with the given label.
	 */
	public final Vector getVector(Label label) {
		Preconditions.checkNotNull(label);
		// Repeated calls with an equal label return the same cached Vector.
		return getOrCreateVector(label);
	}

	/**
	 * Get the stationary vector of this node.
	 */
	public final Vector getStationaryVector() {
		// The stationary vector is cached under the null key.
		return getOrCreateVector(null);
	}

	private Vector getOrCreateVector(Label label) {
		if (vectorsCache == null) {
			vectorsCache = Maps.newHashMap();
		}
		Vector result = vectorsCache.get(label);
		if (result == null) {
			if (label != null) {
				result = new Vector(this, label);
			} else {
				result = new Vector(this, null);
			}
			vectorsCache.put(label, result);
		}
		return result;
	}

	/**
	 * Customization hook returning the node trees starting from this node.
	 * By default returns null.
	 */
	protected List<? extends NodeTree> getStartNodeTrees(
			AnalyzeContext analyzeContext) {
		return null;
	}

	/**
	 * Customization hook returning the outputs renewed by this node for the
	 * given spurs. By default returns an empty set.
	 */
	protected Set<Datum> getRenewedOutputs(NodeSpurs spurs,
			AnalyzeContext analyzeContext) {
		return ImmutableSet.of();
	}

	/**
	 * Customization hook returning additional producers for the given input.
	 * By default returns an empty set.
	 */
	protected Set<Node> getAdditionalInputProducers(Datum input,
			NodeSpurs spurs, AnalyzeContext analyzeContext) {
		return ImmutableSet.of();
	}

	/**
	 * Customization hook returning the policy for an unavailable output.
	 * By default returns null.
	 */
	protected OutputPolicy getUnavailableOutputPolicy(Datum output,
			Set<Node> consumers, NodeSpurs spurs, AnalyzeContext analyzeContext) {
		return null;
	}

	// Graph

	/**
	 * Customization hook to build graph representations of this node.
	 */
	protected void writeToGraph(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		// The cluster is built first so the node record and the contained nodes are drawn inside
		// it. With no contained nodes it is the given group itself.
		GraphWriter.Group clusterGroup = buildGraphCluster(graphWriter, group, options);

		GraphWriter.Group nodeGroup = buildGraphNodeGroup(graphWriter, clusterGroup,
			options);
		buildGraphNode(graphWriter, nodeGroup != null ? nodeGroup : clusterGroup,
			options);

		GraphWriter.Group edgeGroup = buildGraphEdgeGroup(graphWriter, clusterGroup,
			options);
		// When the edge hook returns null, edges fall back to the incoming group, not the cluster.
		// By default they go to the root group.
		buildGraphEdges(graphWriter, edgeGroup != null ? edgeGroup : group,
			options);

		for (Node subNode : getNodes()) {
			subNode.writeToGraph(graphWriter, clusterGroup, options);
		}
	}

	/**
	 * Customization hook to build the cluster within which the contained
	 * nodes are shown. Returns the given group if there are no contained nodes.
	 */
	protected GraphWriter.Group buildGraphCluster(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		// Leaf nodes get no cluster of their own.
		if (getNodes().isEmpty()) {
			return group;
		}
		GraphWriter.Group g = group.getGroup(getId());
		g.makeCluster();
		// Start nodes get a thicker cluster border, matching the 2.5 width of start node records.
		if (isStartNode()) {
			g.setAttribute("penwidth", 2.5);
		}
		return g;
	}

	/**
	 * Customization hook to group configurations for nodes that exist
	 * side by side.
	 */
	protected GraphWriter.Group buildGraphNodeGroup(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		group.setNodeAttribute("shape", "record");
		return group;
	}

	/**
	 * Customization hook to group configurations for graph edges that exist
	 * side by side.
	 */
	protected GraphWriter.Group buildGraphEdgeGroup(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		return graphWriter.getRootGroup();
	}

	/**
	 * Customization hook to generate a graph representation of this node.
	 */
	protected GraphWriter.Node buildGraphNode(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		GraphWriter.Node n = group.getNode(getId());

		boolean highlighted = options.isHighlightedNode(this);
		String extraLabelChunk;
		List<String> extraLabels = options.getExtraLabels(this);
		// Extra labels are joined with ", " and appended in bold, red when the node is
		// highlighted.
		if (!extraLabels.isEmpty()) {
			StringBuilder s = new StringBuilder();
			s.append(" <b><font color=\"");
			s.append(highlighted ? "red" : "black");
			s.append("\">");
			s.append(StringUtils.join(extraLabels, ", "));
			s.append("</font></b>");
			extraLabelChunk = s.toString();
		} else {
			extraLabelChunk = "";
		}

		Collection<Datum> inputs = getInputs();
		Collection<Datum> outputs = getOutputs();
		Map<Datum, String> metaConds = getMetaConditions();
		Map<Datum, String> metaBinds = getMetaBindings();
		String fullLabel;
		// A node with no data and no meta entries gets a plain label; otherwise a record label is
		// built. Example: id n with input a and output b gives {n|{<ins>a|<outs>b}}.
		if (inputs.isEmpty() && outputs.isEmpty() &&
			metaConds.isEmpty() && metaBinds.isEmpty()) {
			fullLabel = getId() + extraLabelChunk;
		} else {
			StringBuilder s = new StringBuilder();
			s.append("{");

			// header
			s.append(GraphWriter.escapeRecordLabelPiece(getId()) + extraLabelChunk);

			// input/outputs
			if (!inputs.isEmpty() || !outputs.isEmpty()) {
				s.append("|{<ins>");
				boolean first = true;
				for (Datum input : getInputs()) {
					if (first) {
						first = false;
					} else {
						// This writes a backslash and an n, which Graphviz reads as a line break
						// inside a record field.
						s.append("\\n");
					}
					// Marked data are prefixed with "** ".
					if (options.isMarkedInput(input)) {
						s.append("** ");
					}
					s.append(GraphWriter.escapeRecordLabelPiece(input.toString()));
				}
				s.append("|<outs>");
				first = true;
				for (Datum output : getOutputs()) {
					if (first) {
						first = false;
					} else {
						s.append("\\n");
					}
					if (options.isMarkedOutput(output)) {
						s.append("** ");
					}
					s.append(GraphWriter.escapeRecordLabelPiece(output.toString()));
				}
				s.append("}");
			}

			// meta conditions/bindings
			if (!metaConds.isEmpty() || !metaBinds.isEmpty()) {
				// The <conds> field is emitted whenever there are conditions or bindings. With
				// bindings only, it stays empty and <binds> follows it.
				s.append("|<conds>");
				boolean first = true;
				for (Map.Entry<Datum, String> condition : getMetaConditions()
				.entrySet()) {
					if (first) {
						first = false;
					} else {
						s.append("\\n");
					}
					s.append(GraphWriter.escapeRecordLabelPiece(condition.getKey()
							+ " == \""
							+ condition.getValue() + "\""));
				}
				if (!metaBinds.isEmpty()) {
					s.append("|<binds>");
					boolean firstBinding = true;
					for (Map.Entry<Datum, String> binding : getMetaBindings().entrySet()) {
						if (firstBinding) {
							firstBinding = false;
						} else {
							s.append("\\n");
						}
						s.append(GraphWriter.escapeRecordLabelPiece(binding.getKey()
								+ " := \"" + binding.getValue() + "\""));
					}
				}
			}
			s.append("}");

			fullLabel = s.toString();
		}

		n.setAttribute("label", fullLabel);
		n.setAttribute("color", highlighted ? "red" : "black");
		// Highlighting doubles the border width: 2.5 becomes 5.0 for start nodes, and 1.0 becomes
		// 2.0 for others.
		if (isStartNode()) {
			n.setAttribute("penwidth", highlighted ? 5.0 : 2.5);
		} else {
			n.setAttribute("penwidth", highlighted ? 2.0 : 1.0);
		}

		return n;
	}

	/**
	 * Customization hook to write edges toward the following nodes and the
	 * contained nodes.
	 */
	protected List<GraphWriter.Edge> buildGraphEdges(GraphWriter graphWriter, GraphWriter.Group group,
			NodeGraphOptions options) {
		List<GraphWriter.Edge> ee = Lists.newArrayList();

		for (Map.Entry<Label, Node> followingNode : getFollowingNodes()
		.entrySet()) {
			Label label = followingNode.getKey();
			Node fNode = followingNode.getValue();
			// The edge key includes the label text, so two labels leading to the same node give
			// two separate edges.
			GraphWriter.Edge e = group.getEdge(getId(), fNode.getId(), label.toString());

			boolean highlighted = options.isExtendNodeHighlightToEdges() &&
					options.isHighlightedNode(this) &&
					options.isHighlightedNode(fNode);
			// Label.NIL edges are drawn without text.
			e.setAttribute("label", label != Label.NIL ? label.toString() : null);
			e.setAttribute("color", highlighted ? "red" : "black");
			e.setAttribute("fontcolor", highlighted ? "red" : "black");
			e.setAttribute("penwidth", highlighted ? 3.0 : 1.5);
			e.setAttribute("arrowsize", 2.0);
			e.setAttribute("minlen", 2.0);

			ee.add(e);
		}

		for (Node subNode : getNodes()) {
			// Containment edges run from this node to each contained node, grey, or salmon when
			// highlighting extends to both ends.
			GraphWriter.Edge e = group.getEdge(getId(), subNode.getId());

			boolean highlighted = options.isExtendNodeHighlightToEdges() &&
					options.isHighlightedNode(this) &&
					options.isHighlightedNode(subNode);
			e.setAttribute("color", highlighted ? "salmon" : "grey");
			e.setAttribute("fontcolor", highlighted ? "salmon" : "grey");
			e.setAttribute("penwidth", highlighted ? 3 : 2);
			e.setAttribute("arrowsize", 2.0);

			ee.add(e);
		}

		return ee;
	}

	// Text

	/**
	 * Customization hook to build a text representation of this node.
	 */
	protected void writeToText(Writer writer, int indent)
			throws IOException {
		// Each section appears only when not empty, and a node with none prints just its id.
		// Example for node a with one input and one child b: "a {", then "inputs: [...]" one tab
		// in, then "nodes: [" with b two tabs further in, then "]" and "}".
		String ln = SystemUtils.LINE_SEPARATOR;
		String indentStr0 = StringUtils.repeat("\t", indent);
		String indentStr1 = StringUtils.repeat("\t", indent + 1);
		String indentStr2 = StringUtils.repeat("\t", indent + 2);

		List<String> parts = Lists.newArrayList();

		if (!getInputs().isEmpty()) {
			parts
			.add(indentStr1 + "inputs: " + ObjectUtils.toString(getInputs()));
		}

		if (!getOutputs().isEmpty()) {
			parts
			.add(indentStr1
					+ "outputs: " + ObjectUtils.toString(getOutputs()));
		}

		if (!getMetaConditions().isEmpty()) {
			StringBuilder s = new StringBuilder(indentStr1 + "metaConditions: ["
					+ ln);
			boolean first = true;
			for (Map.Entry<Datum, String> condition : getMetaConditions()
			.entrySet()) {
				if (first) {
					first = false;
				} else {
					s.append("," + ln);
				}
				s.append(indentStr2);
				s.append(ObjectUtils.toString(condition.getKey()));
				s.append(" == ");
				s.append(ObjectUtils.toString(condition.getValue()));
			}
			s.append(ln + indentStr1 + "]");

			parts.add(s.toString());
		}

		if (!getMetaBindings().isEmpty()) {
			StringBuilder s = new StringBuilder(indentStr1 + "metaBindings: [" +
					ln);
			boolean first = true;
			for (Map.Entry<Datum, String> binding : getMetaBindings().entrySet()) {
				if (first) {
					first = false;
				} else {
					s.append("," + ln);
				}
				s.append(indentStr2);
				s.append(ObjectUtils.toString(binding.getKey()));
				s.append(" := ");
				s.append(ObjectUtils.toString(binding.getValue()));
			}
			s.append(ln + indentStr1 + "]");

			parts.add(s.toString());
		}

		if (!getFollowingNodes().isEmpty()) {
			StringBuilder s = new StringBuilder(
					indentStr1 + "followingNodes: [" + ln);
			boolean first = true;
			for (Map.Entry<Label, Node> followingNode : getFollowingNodes().entrySet()) {
				if (first) {
					first = false;
				} else {
					s.append("," + ln);
				}
				s.append(indentStr2);
				s.append(followingNode.getKey());
				s.append(" -> ");
				s.append(followingNode.getValue().getId());
			}
			s.append(ln + indentStr1 + "]");

			parts.add(s.toString());
		}

		if (!getNodes().isEmpty()) {
			StringBuilder s = new StringBuilder(indentStr1 + "nodes: [" + ln);
			boolean first = true;
			for (Node node : getNodes()) {
				if (first) {
					first = false;
				} else {
					s.append("," + ln);
				}
				StringWriter sw = new StringWriter();
				// Children are written at indent + 2 so their lines line up with the entries at
				// indentStr2.
				node.writeToText(sw, indent + 2);
				s.append(sw.toString());
			}
			s.append(ln + indentStr1 + "]");

			parts.add(s.toString());
		}

		writer.write(indentStr0);
		writer.write(getId());

		if (!parts.isEmpty()) {
			writer.write(" {" + ln);
			boolean first = true;
			for (String part : parts) {
				if (first) {
					first = false;
				} else {
					writer.write("," + ln);
				}
				writer.write(part);
			}
			writer.write(ln + indentStr0 + "}");
		}
	}

	/**
	 * Returns a representation of this node based on its id.
	 */
	@Override
	public String toString() {
		return getId();
	}

	/**
	 * A vector of a node. A node has a vector for each label; the null label
	 * represents the stationary vector.
	 */
	public final class Vector implements Flow.Step {
		/**
		 * Equality and hashing use node and label, so vectors of one node for equal labels are
		 * interchangeable.
		 */
		private final Node	node;
		private final Label	label;

		/**
		 * Private, so vectors are created only through getOrCreateVector, at most one per label
		 * and node.
		 */
		private Vector(Node node, Label label) {
			assert node != null;
			this.node = node;
			this.label = label;
		}

		/**
		 * Returns the node this vector begins from.
		 */
		public Node getNode() {
			return node;
		}

		/**
		 * Returns the label of this vector, when present. An absent value
		 * represents the stationary vector.
		 */
		public Optional<Label> getLabel() {
			return Optional.fromNullable(label);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Vector)) {
				return false;
			}
			Vector that = (Vector) obj;
			if (Objects.equal(node, that.node) && Objects.equal(label, that.label)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Consistent with equals: the null label of the stationary vector contributes 0 to the
			// hash.
			return node.hashCode() ^ (label != null ? label.hashCode() : 0);
		}

		@Override
		public String toString() {
			// For node a this gives a-| for the stationary vector, a-> for Label.NIL and a-[x]->
			// for label x.
			if (label == null) {
				return node + "-|";
			} else if (Label.NIL.equals(label)) {
				return node + "->";
			} else {
				return node + "-[" + label + "]->";
			}
		}

		public boolean hasSingleSteppedNode() {
			// A vector always steps exactly one node, the one it begins from.
			return true;
		}

		public Node getSteppedNode() {
			return node;
		}

		public Set<Node> getSteppedNodes() {
			return ImmutableSet.of(node);
		}
	}
}
