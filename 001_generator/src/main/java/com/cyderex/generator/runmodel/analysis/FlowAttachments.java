/*
 * Matches flow attachments against flows by finding a vector whose node is an attachment's start
 * and a vector at or after it whose node is the attachment's end, then passes both positions to
 * attachToPath. add applies each matching attachment in place to every flow it matches. addAndFork
 * takes one attachment and, for each flow that matches it, forks the flow in two and attaches only
 * to the second copy. Positions count only Node.Vector steps; other steps are skipped without
 * advancing the index.
 */
package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.cyderex.generator.Pair;
import com.cyderex.generator.runmodel.Node;

import java.util.Collection;
import java.util.List;
import java.util.Map;

final class FlowAttachments {

    private FlowAttachments() {

    }

    /**
     * Indexes attachments by their (start, end) node pair and builds start-to-ends and
     * end-to-starts lookups, so each visited vector needs only two lookups. Attachments sharing
     * the same endpoints all stay in the list multimap and are each attached.
     */
    static <T extends FlowAttachment> void add(Collection<Flow.Builder> flows,
            Collection<T> attachments) {
        Preconditions.checkNotNull(flows);
        Preconditions.checkNotNull(attachments);

        // Nothing can match when either side is empty, so every flow is left untouched.
        if (flows.isEmpty() || attachments.isEmpty()) {
            return;
        }

        ImmutableListMultimap.Builder<Pair<Node, Node>, T> attachmentsByEndpointsBuilder = ImmutableListMultimap.builder();
        ImmutableSetMultimap.Builder<Node, Node> startsBuilder = ImmutableSetMultimap.builder();
        ImmutableSetMultimap.Builder<Node, Node> endsBuilder = ImmutableSetMultimap.builder();

        for (T attachment : attachments) {
            Pair<Node, Node> endpoints = Pair.of(attachment.getAttachStart(),
                    attachment.getAttachEnd());
            attachmentsByEndpointsBuilder.put(endpoints, attachment);

            startsBuilder.put(endpoints.first, endpoints.second);
            endsBuilder.put(endpoints.second, endpoints.first);
        }

        Multimap<Pair<Node, Node>, T> attachmentsByEndpoints = attachmentsByEndpointsBuilder
                .build();
        SetMultimap<Node, Node> starts = startsBuilder.build();
        SetMultimap<Node, Node> ends = endsBuilder.build();

        for (Flow.Builder flow : flows) {
            // Maps each open (start, end) pair to the index and vector where its start was seen.
            // Closing a pair removes its entry, so the same pair can open again later in the flow.
            Map<Pair<Node, Node>, Pair<Integer, Node.Vector>> openAttachLists = Maps.newHashMap();
            int currentIndex = 0;

            // only vector steps advance the index
            for (Flow.Step step : flow.getSteps()) {
                if (!(step instanceof Node.Vector)) {
                    continue;
                }

                Node.Vector vector = (Node.Vector) step;
                Node node = vector.getNode();

                for (Node pendingEnd : starts.get(node)) {
                    Pair<Node, Node> openEndpoints = Pair.of(node, pendingEnd);
                    // Keeps the earliest start since the last close, so a repeated start node
                    // before the end does not move the attach point.
                    if (!openAttachLists.containsKey(openEndpoints)) {
                        openAttachLists.put(openEndpoints, Pair.of(currentIndex, vector));
                    }
                }

                // Runs after the opening loop, so an attachment whose start and end are the same
                // node opens and closes on one vector; at index 4 it gets start 4 and end 5.
                for (Node passedStart : ends.get(node)) {
                    Pair<Integer, Node.Vector> startLocation = openAttachLists
                            .remove(Pair.of(passedStart, node));
                    if (startLocation == null) {
                        continue;
                    }

                    Collection<T> validAttachments = attachmentsByEndpoints
                            .get(Pair.of(passedStart, node));
                    if (validAttachments.isEmpty()) {
                        continue;
                    }

                    // The end index is one past the end vector: for vectors A, B, C and an
                    // attachment from A to C, this calls attachToPath(flow, 0, A, 3, C).
                    for (T attachment : validAttachments) {
                        attachment.attachToPath(flow, startLocation.first, startLocation.second,
                                currentIndex + 1, vector);
                    }
                }
                currentIndex++;
            }
        }
    }

    static <T extends FlowAttachment> Collection<Flow.Builder> addAndFork(
            Collection<Flow.Builder> flows, T attachment) {
        Preconditions.checkNotNull(flows);
        Preconditions.checkNotNull(attachment);

        if (flows.isEmpty()) {
            return flows;
        }

        Node start = attachment.getAttachStart();
        Node end = attachment.getAttachEnd();

        List<Flow.Builder> resultFlows = Lists.newArrayList();

        for (Flow.Builder flow : flows) {
            boolean wasForked = false;

            Pair<Integer, Node.Vector> openAttachList = null;
            int currentIndex = 0;
            for (Flow.Step step : flow.getSteps()) {

                if (!(step instanceof Node.Vector)) {
                    continue;
                }

                Node.Vector vector = (Node.Vector) step;
                Node node = vector.getNode();

                // Only the first start occurrence counts, and the end must come at or after it; a
                // flow whose end node appears only before its start is passed through unchanged.
                if (start.equals(node) && openAttachList == null) {
                    openAttachList = Pair.of(currentIndex, vector);
                }

                if (end.equals(node) && openAttachList != null) {
                    // Both forked copies go into the result, only the second receives the
                    // attachment, and scanning of this flow stops at the first match.
                    List<Flow.Builder> forkedFlows = flow.fork(2);
                    resultFlows.addAll(forkedFlows);
                    wasForked = true;

                    Flow.Builder targetPath = forkedFlows.get(1);
                    attachment.attachToPath(targetPath, openAttachList.first, openAttachList.second,
                            currentIndex + 1, vector);
                    break;
                }

                currentIndex++;
            }

            if (!wasForked) {
                resultFlows.add(flow);
            }

        }

        return resultFlows;
    }

}
