/*
 * Wraps an immutable set of nodes as a Flow step; equality, hashing and text all come from that
 * set, and it has a single stepped node only when it holds exactly one node.
 */
package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.Node;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

final class Cluster implements Flow.Step {
  /**
   * Shared empty instance, returned when there are no clusters to merge.
   */
  static final Cluster EMPTY = new Cluster(ImmutableList.<Node>of());
  private final Set<Node> nodes;

  Cluster(Collection<Node> nodes) {
    // Copying keeps later changes to the caller's collection out of this cluster and collapses
    // duplicates.
    this.nodes = ImmutableSet.copyOf(nodes);
  }

  Set<Node> getNodes() {
    return nodes;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Cluster)) {
      return false;
    }
    Cluster that = (Cluster) obj;
    return Objects.equal(nodes, that.nodes);
  }

  @Override
  public int hashCode() {
    return nodes.hashCode();
  }

  @Override
  public String toString() {
    return nodes.toString();
  }

  @Override
  public boolean hasSingleSteppedNode() {
    if (nodes.size() == 1) {
      return true;
    }
    return false;
  }

  @Override
  public Node getSteppedNode() {
    if (hasSingleSteppedNode()) {
      return nodes.iterator().next();
    }
    // Thrown for an empty cluster as well as for a multi-node one.
    throw new NoSuchElementException("Multiple stepped nodes found");
  }

  @Override
  public Set<Node> getSteppedNodes() {
    return nodes;
  }

}
