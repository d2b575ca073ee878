/*
 * Holds one immutable stretch of a navigation path: where it starts, the links it follows, the
 * panel it may end on, the data it renews and the plans that carry it out. A chunk either ends on
 * a target panel, with that panel's flow, or ends on neither; each constructor builds one of these
 * two forms. merge joins an earlier chunk to the one that follows it. It keeps the start side of
 * the first and the end side of the second, and appends the key links. It also chains the plans,
 * fitting the second chunk's link plan onto the first chunk's plan through a flow that the model's
 * analyzer finds.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Plan;
import com.cyderex.generator.runmodel.analysis.Flow;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

final class NavigationChunk {
    final Optional<Element> startPanel;
    final Optional<Link> firstLink;
    /**
     * Navigation keys.
     */
    final List<Link> keyLinks;
    final Optional<Link> lastLink;
    /**
     * Filled by merge from the merged chain plan, else the start chunk's link plan, else the
     * target panel flow's inputs.
     */
    final Set<Datum> renewedOutputs;
    final Optional<Flow> panelFlow;
    final Optional<Element> targetPanel;
    /**
     * In a merged chunk this is always the start chunk's link plan, while the later link plans are
     * folded into chainPlan.
     */
    final Optional<Plan> linkPlan;
    final Optional<Plan> chainPlan;

    /**
     * Chunk that ends on a panel; Optional.of rejects a null panel or flow, and the list and set
     * are copied into immutable collections, so later changes by the caller do not reach the
     * chunk.
     */
    NavigationChunk(
            Optional<Element> startPanel,
            Optional<Link> firstLink,
            List<Link> keyLinks,
            Optional<Link> lastLink,
            Element targetPanel,
            Set<Datum> renewedOutputs,
            Flow panelFlow,
            Optional<Plan> linkPlan,
            Optional<Plan> chainPlan) {
        this.startPanel = Preconditions.checkNotNull(startPanel);
        this.firstLink = Preconditions.checkNotNull(firstLink);
        this.keyLinks = ImmutableList.copyOf(keyLinks);
        this.lastLink = Preconditions.checkNotNull(lastLink);
        this.targetPanel = Optional.of(targetPanel);
        this.renewedOutputs = ImmutableSet.copyOf(renewedOutputs);
        this.panelFlow = Optional.of(panelFlow);
        this.linkPlan = Preconditions.checkNotNull(linkPlan);
        this.chainPlan = Preconditions.checkNotNull(chainPlan);
    }

    /**
     * Chunk with no target panel, in which both targetPanel and panelFlow are absent; merge uses
     * this form when the following chunk has no target.
     */
    NavigationChunk(
            Optional<Element> startPanel,
            Optional<Link> firstLink,
            List<Link> keyLinks,
            Optional<Link> lastLink,
            Set<Datum> renewedOutputs,
            Optional<Plan> linkPlan,
            Optional<Plan> chainPlan) {
        this.startPanel = Preconditions.checkNotNull(startPanel);
        this.firstLink = Preconditions.checkNotNull(firstLink);
        this.keyLinks = ImmutableList.copyOf(keyLinks);
        this.lastLink = Preconditions.checkNotNull(lastLink);
        this.targetPanel = Optional.absent();
        this.renewedOutputs = ImmutableSet.copyOf(renewedOutputs);
        this.panelFlow = Optional.absent();
        this.linkPlan = Preconditions.checkNotNull(linkPlan);
        this.chainPlan = Preconditions.checkNotNull(chainPlan);
    }

    /**
     * Appends lastLink unless it is absent or already the final key link, for example keys [a, b]
     * with last b give [a, b] and with last c give [a, b, c]; the result is immutable either way.
     */
    List<Link> getKeyLinksAndLast() {
        if (!lastLink.isPresent()) {
            return keyLinks;
        }
        if (!keyLinks.isEmpty() && keyLinks.get(keyLinks.size() - 1).equals(lastLink.get())) {
            return keyLinks;
        }
        return ImmutableList.<Link>builder().addAll(keyLinks).add(lastLink.get()).build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationChunk)) {
            return false;
        }
        NavigationChunk that = (NavigationChunk) obj;
        if (Objects.equal(this.startPanel, that.startPanel) &&
                Objects.equal(this.targetPanel, that.targetPanel) &&
                Objects.equal(this.firstLink, that.firstLink) &&
                Objects.equal(this.lastLink, that.lastLink) &&
                Objects.equal(this.keyLinks, that.keyLinks) &&
                Objects.equal(this.renewedOutputs, that.renewedOutputs) &&
                Objects.equal(this.panelFlow, that.panelFlow) &&
                Objects.equal(this.linkPlan, that.linkPlan) &&
                Objects.equal(this.chainPlan, that.chainPlan)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only three of the nine fields that equals compares, so equal chunks still hash
        // alike, and chunks that differ only in other fields fall into the same bucket.
        return Objects.hashCode(startPanel, keyLinks, targetPanel);
    }

    @Override
    public String toString() {
        // Panels print as their "id" attribute and links through their own toString; absent parts
        // are left out, while key links always print, even when the list is empty.
        StringBuilder sb = new StringBuilder("Chunk");
        if (startPanel.isPresent()) {
            sb.append(":{StartPanel:").append(startPanel.get().attributeValue("id")).append("}");
        }
        if (firstLink.isPresent()) {
            sb.append(":{FirstLink:").append(firstLink.get()).append("}");
        }
        sb.append(":{KeyLinks:").append(keyLinks).append("}");
        if (lastLink.isPresent()) {
            sb.append(":{LastLink:").append(lastLink.get()).append("}");
        }
        if (targetPanel.isPresent()) {
            sb.append(":{TargetPanel:").append(targetPanel.get().attributeValue("id")).append("}");
        }
        return sb.toString();
    }

    /**
     * Start panel, first link and link plan come from startChunk, and last link, target panel and
     * panel flow come from newChunk. Key links are the start chunk's followed by the new chunk's,
     * with duplicates kept.
     */
    static NavigationChunk merge(NavigationChunk startChunk, NavigationChunk newChunk, ModelProvider modelProvider) {
        Optional<Element> startPanel = startChunk.startPanel;
        Optional<Link> firstLink = startChunk.firstLink;
        Optional<Plan> linkPlan = startChunk.linkPlan;
        Optional<Link> lastLink = newChunk.lastLink;
        Optional<Element> targetPanel = newChunk.targetPanel;
        Optional<Flow> panelFlow = newChunk.panelFlow;

        List<Link> keyLinks = Lists.newArrayListWithExpectedSize(startChunk.keyLinks.size() + newChunk.keyLinks.size());
        keyLinks.addAll(startChunk.keyLinks);
        keyLinks.addAll(newChunk.keyLinks);

        // Sub-plans go in path order: the start chunk's chain plan, then the new chunk's link plan
        // fitted onto what precedes it, then the new chunk's chain plan.
        List<Plan> subPlans = Lists.newArrayList();
        if (startChunk.chainPlan.isPresent()) {
            subPlans.add(startChunk.chainPlan.get());
        }
        if (newChunk.linkPlan.isPresent()) {
            // The link plan is joined to the start chunk's chain plan when there is one, else to
            // its link plan; when the start chunk has neither, null is passed and the link plan is
            // used unchanged.
            subPlans.add(convertLinkPlanToChain(
                    newChunk.linkPlan.get(), startChunk.chainPlan.isPresent() ? startChunk.chainPlan.get() : startChunk.linkPlan.orNull(),
                    modelProvider));
        }
        if (newChunk.chainPlan.isPresent()) {
            subPlans.add(newChunk.chainPlan.get());
        }
        Optional<Plan> chainPlan;
        // With no sub-plans the chain plan stays absent, and a single sub-plan is used as is,
        // without calling Plan.concatenate.
        if (subPlans.isEmpty()) {
            chainPlan = Optional.absent();
        } else if (subPlans.size() == 1) {
            chainPlan = Optional.of(subPlans.get(0));
        } else {
            chainPlan = Optional.of(Plan.concatenate(subPlans.toArray(new Plan[subPlans.size()])));
        }

        Set<Datum> renewedOutputs = Sets.newHashSetWithExpectedSize(
                startChunk.renewedOutputs.size() + newChunk.renewedOutputs.size());
        // The merged chunk's renewed outputs are not the union of the two chunks' sets, whose
        // sizes only set the capacity. They come from the first present source in the order chain
        // plan, link plan, panel flow, and stay empty when none is present.
        if (chainPlan.isPresent()) {
            renewedOutputs.addAll(chainPlan.get().getRenewedOutputs());
        } else if (linkPlan.isPresent()) {
            renewedOutputs.addAll(linkPlan.get().getRenewedOutputs());
        } else if (panelFlow.isPresent()) {
            renewedOutputs.addAll(panelFlow.get().getInputs());
        }

        // panelFlow.get() is safe here because both constructors set the target panel and the
        // panel flow together.
        if (targetPanel.isPresent()) {
            return new NavigationChunk(startPanel, firstLink, keyLinks, lastLink, targetPanel.get(),
                    renewedOutputs, panelFlow.get(), linkPlan, chainPlan);
        }
        return new NavigationChunk(startPanel, firstLink, keyLinks, lastLink, renewedOutputs, linkPlan, chainPlan);
    }

    /**
     * Finds, among the analyzer's flows to the link plan's exit gate, one whose entry gate matches
     * the previous plan's exit gate. It then extends the link plan with that entry gate and the
     * same exit gate, and throws AnalyzeException when no flow matches.
     */
    private static Plan convertLinkPlanToChain(
            Plan linkPlan, 
            Plan previousPlan,
            ModelProvider modelProvider) {
        assert linkPlan != null;
        if (previousPlan == null) {
            return linkPlan;
        }
        Gate entryGate = null;
        Gate exitGate = linkPlan.getExitGate();
        Analyzer analyzer = modelProvider.getAnalyzer(exitGate.getModel());
        // The first matching flow in iteration order wins.
        for (Flow flow : analyzer.getFlowsToExit(exitGate).get()) {
            if (previousPlan.getExitGate().matchesGate(flow.getEntryGate())) {
                entryGate = flow.getEntryGate();
                break;
            }
        }
        if (entryGate == null) {
            throw new AnalyzeException("Unable to find a link flow for connecting gate " +
                    previousPlan.getExitGate() +
                    " from the preceding navigation chunk");
        }
        return Plan.extendFrom(linkPlan, Optional.of(entryGate), Optional.of(exitGate), Optional.absent());
    }
}
