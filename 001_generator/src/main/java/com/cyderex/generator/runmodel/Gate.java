package com.cyderex.generator.runmodel;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class Gate extends Node {
	private final boolean exit;

	private final ModelRef<?> externalModelRef;

	protected Gate(String id, boolean exit, ModelRef<?> externalModelRef) {
		super(id);
		this.exit = exit;
		this.externalModelRef = Preconditions.checkNotNull(externalModelRef);
	}

	public boolean isEntry() {
		return !exit;
	}

	public boolean isExit() {
		return exit;
	}

	public ModelRef<?> getExternalModelRef() {
		return externalModelRef;
	}

	/**
	 * An entry gate reports no inputs, and validateInput rejects adding any.
	 */
	@Override
	public final Set<Datum> getInputs() {
		if (!exit) {
			return ImmutableSet.of();
		}
		return super.getInputs();
	}

	@Override
	protected final void validateInput(Datum datum) {
		if (!exit) {
			throw new UnsupportedOperationException("Entry gates cannot have inputs");
		}
	}

	/**
	 * An exit gate reports no outputs, and validateOutput rejects adding any.
	 */
	@Override
	public final Set<Datum> getOutputs() {
		if (exit) {
			return ImmutableSet.of();
		}
		return super.getOutputs();
	}

	@Override
	protected final void validateOutput(Datum datum) {
		if (exit) {
			throw new UnsupportedOperationException("Exit gates cannot have outputs");
		}
	}

	/**
	 * Always throws, for entry and exit gates alike.
	 */
	@Override
	protected void validateMetaCondition(Datum datum, String newMetaCondition) {
		throw new UnsupportedOperationException("Gate execution cannot be tied to conditions");
	}

	/**
	 * Gates cannot have nodes
	 * 
	 * @return Empty set
	 */
	@Override
	public final Set<Node> getNodes() {
		return ImmutableSet.of();
	}

	/**
	 * Same as getNodes()
	 * 
	 * @see #getNodes()
	 */
	@Override
	public final Set<Node> getStartNodes() {
		return ImmutableSet.of();
	}

	/**
	 * Gates cannot have nodes
	 * 
	 * @return False
	 */
	@Override
	public final boolean hasStartNode(Node node) {
		return false;
	}

	/**
	 * Gates cannot have nodes
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	protected final void validateNode(Node node) {
		throw new UnsupportedOperationException("Gates cannot have sub-nodes");
	}

	/**
	 * If this is an exit gate, gives empty map. If this is an entry gate, gives the same result as
	 * Node#getFollowingNodes() called on the parent node
	 */
	@Override
	final public Map<Label, Node> getFollowingNodes() {
		if (exit) {
			return ImmutableMap.of();
		}
		return super.getFollowingNodes();
	}

	/**
	 * If this is an exit gate, gives {@code null}. If this is an entry gate, gives the same result
	 * as Node#getFollowingNode(Label) called on the parent node
	 */
	@Override
	final public Node getFollowingNode(Label label) {
		if (exit) {
			return null;
		}
		return super.getFollowingNode(label);
	}

	/**
	 * If this is an exit gate, throws UnsupportedOperationException. If this is an entry gate, does
	 * the same thing as Node#validateFollowingNode(Node) called on the parent node
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	protected final void validateFollowingNode(Node node) {
		if (exit) {
			throw new UnsupportedOperationException("Exit gates cannot have following nodes");
		}
	}

	/**
	 * Check whether this gate correspond to an other one, which means that they have the same
	 * identifiers and they are not both exit gates nor both entry gates.
	 * 
	 * @param that the other gate to check against
	 * @return if they match
	 */
	public boolean matchesGate(Gate that) {
		// A null gate never matches.
		if (that != null) {
			boolean thatExit = that.isExit();
			// A match needs exactly one entry gate and one exit gate.
			if (thatExit && isExit() || !thatExit && !isExit()) {
				// These are two exit or two enter ones
				return false;
			}
			return this.getId().equals(that.getId());
		}
		return false;
	}

	/**
	 * Returns true if it's valid to have this gate as exit gate for a flow that starts with the
	 * given entry gate
	 */
	protected boolean isValidFlowExitGate(Gate entryGate) {
		return true;
	}

	@Override
	public String toString() {
		return (exit ? "Exit:" : "Entry:") + getId();
	}
}
