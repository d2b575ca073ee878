/*
 * Immutable description of one path through the model graph, from an entry gate to an exit gate,
 * recording which nodes fork and where each fork's branches rejoin. The nested Builder checks the
 * gates, collects forks and rejoins, and build() freezes them into immutable collections.
 * getRejoin resolves a node's rejoin, falling back to the exit gate for the entry gate and for
 * forks that have no explicit rejoin.
 */
package com.cyderex.generator.runmodel.analysis;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Node;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * A {@code Stream} represents the path, in the model graph, between the entry gate and the
 * exit gate.
 * This class defines the forks and rejoins for the stream.
 */
public final class Stream {
	private final Gate entryGate;
	private final Gate exitGate;
	private final Set<Node> forks;
	/**
	 * Maps a fork node to the node where its branches meet again; the entry gate is never a key,
	 * because addRejoin refuses it.
	 */
	private final Map<Node, Node> rejoins;
	
	private Stream(Builder builder) {
		this.entryGate = builder.entryGate;
		this.exitGate = builder.exitGate;
		this.forks = builder.forks.build();
		this.rejoins = builder.rejoins.build();
	}
	
	public Gate getEntryGate() {
		return entryGate;
	}
	
	public Gate getExitGate() {
		return exitGate;
	}
	
	public boolean isFork(Node node) {
		checkNotNull(node);
		return forks.contains(node);
	}
	
	public Node getRejoin(Node forkNode) {
		checkNotNull(forkNode);
		// Identity comparison: the entry gate always rejoins at the exit gate, even if it was
		// never added as a fork.
		if (forkNode == entryGate) {
			return exitGate;
		}
		Node rejoin = rejoins.get(forkNode);
		if (rejoin == null && forks.contains(forkNode)) {
			// a fork without an explicit rejoin rejoins at the exit gate
			rejoin = exitGate; 
		}
		// Reached with null only when the node is neither the entry gate, a registered fork, nor a
		// rejoins key, which throws IllegalArgumentException.
		checkArgument(rejoin != null, "No re-joins found for non-fork node %s", forkNode);
		return rejoin;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Stream: " + entryGate);
		s.append(" -> " + exitGate);
		s.append(SystemUtils.LINE_SEPARATOR);
		s.append(rejoins);
		return s.toString();
	}
	
	static Builder builder(Gate entryGate, Gate exitGate) {
		return new Builder(entryGate, exitGate);
	}
	
	static final class Builder {
		private final Gate entryGate;
		private final Gate exitGate;
		private final ImmutableSet.Builder<Node> forks;
		private final ImmutableMap.Builder<Node, Node> rejoins;
		
		private Builder(Gate entryGate, Gate exitGate) {
			forks = ImmutableSet.builder();
			rejoins = ImmutableMap.builder();
			
			this.entryGate = checkNotNull(entryGate);
			this.exitGate = checkNotNull(exitGate);
			
			checkArgument(entryGate.isEntry(), "Entry gate must be an entry");
			checkArgument(exitGate.isExit(), "Exit gate must be an exit");
		}
		
		Gate getEntryGate() {
			return entryGate;
		}
		
		void addFork(Node forkNode) {
			checkNotNull(forkNode);
			// Adding the same fork twice is harmless because the set builder drops duplicates.
			forks.add(forkNode);
		}
		
		void addRejoin(Node forkNode, Node rejoinNode) {
			checkNotNull(forkNode);
			checkNotNull(rejoinNode);
			checkArgument(forkNode != entryGate, "Cannot add rejoins to the entry gate");
			checkArgument(forkNode != rejoinNode, "Fork and rejoin nodes cannot be equal");
			// The map builder accepts a repeated fork here, but build() then throws
			// IllegalArgumentException, so each fork may have only one rejoin.
			rejoins.put(forkNode, rejoinNode);
		}
		
		Stream build() {
			return new Stream(this);
		}
		
		@Override
		public String toString() {
			return "Stream.Builder";
		}
	}
}
