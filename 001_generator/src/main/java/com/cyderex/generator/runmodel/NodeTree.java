/*
 * Holds an optional node plus a lazily created, ordered list of child trees, built by repeated add
 * calls. The no-argument constructor makes a nil tree whose getNode throws.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public final class NodeTree {
	private final Node node;
	/**
	 * Stays null until the first add. getChildren then reports an empty list, and equals compares
	 * two null lists as equal.
	 */
	private List<NodeTree> children = null;

	public NodeTree() {
		this.node = null;
	}
	
	public NodeTree(Node node) {
		this.node = Preconditions.checkNotNull(node);
	}

	public void add(NodeTree child) {
		Preconditions.checkNotNull(child);
		if(this.children==null) {
			this.children = Lists.newArrayList();
		}
		this.children.add(child);
	}
	
	/*
	 * Returns an immutable list of children.
	 */
	public List<NodeTree> getChildren() {
		// The wrapped list is a live view, so children added later also appear through it.
		return children!=null ? Collections.unmodifiableList(children) : ImmutableList.<NodeTree>of();
	}
	
	public Node getNode() {
		if(node==null)
			throw new UnsupportedOperationException("Unable to get node of a nil node tree");
		return node;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if (!(obj instanceof NodeTree)) {
			return false;
		}
		NodeTree that = (NodeTree) obj;
		if (!Objects.equal(this.node, that.node) || !Objects.equal(this.children, that.children)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only the node. This stays consistent with equals, because equal trees always have
		// equal nodes.
		return Objects.hashCode(node);
	}

	@Override
	public String toString() {
		if(node==null) {
			return "<nil>";
		} else {
			return new StringBuilder("( ").append(node).append(" )").toString();
		}
	}
}
