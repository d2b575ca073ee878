/*
 * Represents a flow step at a single node, reported as its only stepped node; two jumps are equal
 * when their nodes are equal, and toString marks a jump with a trailing "-/". FlowAttachments
 * skips such steps when counting positions.
 */
package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.Node;

import java.util.Set;

final class Jump implements Flow.Step {
    private final Node node;
    
    Jump(Node node) {
        // A null node is rejected here, so hashCode and toString can use node without a null
        // check.
        this.node = Preconditions.checkNotNull(node);
    }
    
    public Node getNode() {
        return node;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof Jump)) {
            return false;
        }
        Jump that = (Jump) obj;
        return Objects.equal(this.node, that.node);
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }

    @Override
    public String toString() {
        return node.toString() + "-/";
    }

    @Override
    public boolean hasSingleSteppedNode() {
        return true;
    }

    @Override
    public Node getSteppedNode() {
        return node;
    }

    @Override
    public Set<Node> getSteppedNodes() {
        return ImmutableSet.of(node);
    }
}
