/*
 * Attaches a loop flow, whose first and last steps must be Node.Vector, to another flow: the
 * loop's last node is the attach start and its first node the attach end. attachToPath inserts the
 * loop's steps and then a replay of the target's steps from start up to the end, and carries over
 * the loop's attached clusters.
 */
package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Node.Vector;
import com.cyderex.generator.runmodel.analysis.Flow.AttachedCluster;
import com.cyderex.generator.runmodel.analysis.Flow.Builder;
import com.cyderex.generator.runmodel.analysis.Flow.Step;

import java.util.List;

final class LoopPathAttachment implements FlowAttachment {

    final Builder loopFlow;

    LoopPathAttachment(Builder loopFlow) {
        this.loopFlow = Preconditions.checkNotNull(loopFlow);
    }

    @Override
    public Node getAttachStart() {
        // The cast throws ClassCastException if the last step is not a Node.Vector.
        return ((Vector) loopFlow.getLastStep()).getNode();
    }

    @Override
    public Node getAttachEnd() {
        return ((Vector) loopFlow.getFirstStep()).getNode();
    }

    @Override
    public void attachToPath(Builder target, int startIndex, Vector startVector, int endIndex,
            Vector endVector) {
        List<Step> steps = loopFlow.getSteps();
        // Loops of fewer than three steps are left unattached.
        if (steps.size() < 3) {
            return;
        }
        List<Step> newSteps = Lists
                .newArrayListWithExpectedSize((steps.size() - 1) + ((endIndex - startIndex) + 1));
        // Copy loop path steps
        newSteps.addAll(steps.subList(0, steps.size() - 1));
        // Copy destination nodes
        newSteps.addAll(target.getSteps().subList(startIndex, endIndex - 1));

        // For example, with target vectors A, B, C and loop steps [C, X, A], startIndex is 0 and
        // endIndex is 3. newSteps is [C, X] followed by [A, B], inserted at index 2, where C sits.
        target.insertStepsAtIndex(endIndex - 1, newSteps);

        for (AttachedCluster cluster : loopFlow.getAttachedClusters()) {
            target.attachCluster(cluster);
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("loopFlow", loopFlow).toString();
    }

}
