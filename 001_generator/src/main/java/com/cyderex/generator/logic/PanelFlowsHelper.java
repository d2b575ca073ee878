/*
 * Maps a panel's runtime flows, plans, forks and propagation nodes to navigation links. The
 * constructor resolves the panel's auto, validation-failed and star navigation flows once.
 * getFlowNormalLinks reads the first two and refuses to run when no panel was given. The
 * gate-chain, fork and flow-link methods instead read each gate's chain flow or each
 * PropagationNode's flow element. They skip elements named "DataFlow" and map a missing flow
 * element to Link.implicit().
 */
package com.cyderex.generator.logic;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.generator.runmodel.AnalyzeException;
import com.cyderex.generator.runmodel.FlowCollection;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.Plan;
import com.cyderex.generator.runmodel.analysis.Flow;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Contains panel-specific rules for mapping flows to navigation links.
 */
class PanelFlowsHelper {

	private final Element autoNavFlow;

	private final Element validationFailedNavFlow;

	private final Element starNavFlow;

	private final Explorer xp;

	/**
	 * With a null contextPanel all three navigation fields stay null; getFlowNormalLinks detects
	 * this through its checkState on autoNavFlow.
	 */
	PanelFlowsHelper(Element contextPanel, Explorer xp) {
		if (contextPanel != null) {
			this.autoNavFlow = ModelDOM.getAutoFlow(contextPanel);
			this.validationFailedNavFlow = ModelDOM
					.getValidationFailedFlow(contextPanel);
			this.starNavFlow = ModelDOM.getStarFlow();
		} else {
			this.autoNavFlow = null;
			this.validationFailedNavFlow = null;
			this.starNavFlow = null;
		}
		this.xp = xp;
	}

	/**
	 * An auto-access exit gate returns only the auto link. Otherwise exactly one InteractionNode
	 * must supply a link: zero nodes or a second node throws AnalyzeException.
	 */
	List<Link> getFlowNormalLinks(Flow flow) {
		checkNotNull(flow);
		checkState(autoNavFlow != null,
				"Cannot compute runtime flow normal links without a context panel");

		if (flow.getExitGate() instanceof WebappGate
				&& ((WebappGate) flow.getExitGate()).isAutoAccess()) {
			return ImmutableList.of(Link.of(autoNavFlow));
		}

		Link link = null;
		for (InteractionNode node : flow.nodes(InteractionNode.class)) {
			Element panelEvent = node.getViewEvent();
			Element mainNavFlow = node.getNavigationFlow();
			Element companionNavFlow = node.getCompanionNavigationFlow();
			// The check runs before the node's own flows are read, so any second InteractionNode
			// throws, whatever flows it has.
			if (link != null) {
				throw new AnalyzeException(
						"Found more than one navigation flow for runtime flow "
								+ flow);
			} else if (mainNavFlow != null) {
				if (companionNavFlow != null) {
					link = Link.of(mainNavFlow, companionNavFlow);
				} else {
					link = Link.of(mainNavFlow);
				}
			} else {
				// With no main navigation flow the link comes from the view event's flow, and any
				// companion flow is not used.
				link = Link.of(ModelDOM.getEventFlow(panelEvent));
			}
		}

		if (link == null) {
			throw new AnalyzeException(
					"No navigation flow found for runtime flow " + flow);
		}

		// Identity comparison: the validation-failed link is added as a second entry only when the
		// gate's validation flow is the same element object the link resolves to.
		if (flow.getExitGate() instanceof WebappGate
				&& ((WebappGate) flow.getExitGate()).getValidationFlow() == link
						.getElemOrImplicit()) {
			return ImmutableList.of(link, Link.of(validationFailedNavFlow));
		} else {
			return ImmutableList.of(link);
		}
	}

	/**
	 * Entry always yields a link, falling back to the implicit one, while getPlanExitLink can
	 * return null.
	 */
	Link getPlanEntryLink(Plan plan) {
		checkNotNull(plan);
		return MoreObjects.firstNonNull(
				getGateChainLink(plan.getEntryGate()), Link.implicit());
	}

	Link getPlanExitLink(Plan plan) {
		checkNotNull(plan);
		return getGateChainLink(plan.getExitGate());
	}

	/**
	 * A non-WebappGate gives null. A chain flow that is not a flow element gets the ".link" suffix
	 * when the model supports and marks it as an entrance, else ".enter". A flow element is linked
	 * as is. With no chain flow, an implicit fallback panel gives the implicit link; otherwise
	 * null.
	 */
	private Link getGateChainLink(Gate gate) {
		assert gate != null;

		if (!(gate instanceof WebappGate)) {
			return null;
		}

		Element chainFlowElem = ((WebappGate) gate).getChainFlow();
		if (chainFlowElem != null && !FlowElements.is(chainFlowElem)) {
			if (xp.intModel().supportsEntrance(chainFlowElem)
					&& xp.intModel().isEntrance(chainFlowElem)) {
				return Link.of(chainFlowElem, ".link");
			} else {
				return Link.of(chainFlowElem, ".enter");
			}
		} else if (chainFlowElem != null) {
			return Link.of(chainFlowElem);
		} else if (((WebappGate) gate).getImplicitFallbackPanel() != null) {
			return Link.implicit();
		}

		return null;
	}

	/**
	 * A lone fork labelled as an unexpected implementation appends the star and implicit links.
	 * Otherwise each fork whose label reaches a PropagationNode, other than through the break
	 * label, appends that node's link unless its flow is a DataFlow. Results are appended to the
	 * caller's list, so repeats are kept.
	 */
	void addPlanForkLinks(Plan plan, List<Link> forkLinks) {
		checkNotNull(plan);
		checkNotNull(forkLinks);

		List<Node.Vector> forks = plan.getForkVectors();
		if (forks.size() == 1
				&& (forks.get(0).getLabel().get()
						.equals(ChainModel.UNEXPECTED_IMPL_LABEL)
						|| forks.get(0).getLabel().get().hasPrefix("uimpl_"))) {
			forkLinks.add(Link.of(starNavFlow));
			forkLinks.add(Link.implicit());
		} else {
			for (Node.Vector fork : forks) {
				Node reachedNode = fork.getNode()
						.getFollowingNode(fork.getLabel().get());
				if (reachedNode instanceof PropagationNode
						&& !ChainModel.BREAK_LABEL.equals(fork.getLabel().get())) {
					Element modelFlowElem = ((PropagationNode) reachedNode)
							.getFlow();
					if (modelFlowElem == null
							|| !"DataFlow".equals(modelFlowElem.getName())) {
						Link link = modelFlowElem != null ? Link
								.of(modelFlowElem) : Link.implicit();
						forkLinks.add(link);
					}
				}
			}
		}
	}

	void addFlowLinks(Flow flow, List<Link> links,
								  Node startNode, Node stopNode) {
		checkNotNull(flow);
		checkNotNull(links);

		Label onlyForkLabel = flow.getEntryVector().getLabel().get();
		// && binds tighter than ||, so a null label also takes the capturing branch; only an
		// unexpected-implementation label yields the single implicit link.
		if (onlyForkLabel == null
				|| !onlyForkLabel.equals(ChainModel.UNEXPECTED_IMPL_LABEL)
				&& !onlyForkLabel.hasPrefix("uimpl_")) {
			// Capture covers startNode through stopNode inclusive, or starts at the first node
			// when startNode is null. justStartedCapturing stops the walk from ending on startNode
			// itself: with startNode == stopNode, every later node is captured to the end.
			boolean capture = startNode == null;
			boolean justStartedCapturing = false;
			for (Node node : flow.nodes()) {
				justStartedCapturing = false;
				if (!capture && node == startNode) {
					capture = true;
					justStartedCapturing = true;
				}

				if (capture && node instanceof PropagationNode) {
					Element modelFlowElem = ((PropagationNode) node).getFlow();
					if (modelFlowElem == null
							|| !"DataFlow".equals(modelFlowElem.getName())) {
						links.add(modelFlowElem != null ? Link
								.of(modelFlowElem) : Link.implicit());
					}
				}

				if (capture && !justStartedCapturing && node == stopNode) {
					break;
				}
			}
		} else {
			links.add(Link.implicit());
		}
	}

	Set<Link> getEntryFlowLinks(FlowCollection flows) {
		checkNotNull(flows);
		return collectPropagationNodeLinks(flows
				.getEntryBorderedNodes(PropagationNode.class));
	}

	Set<Link> getExitFlowLinks(FlowCollection flows) {
		checkNotNull(flows);
		return collectPropagationNodeLinks(flows
				.getExitBorderedNodes(PropagationNode.class));
	}

	/**
	 * Links go into an ImmutableSet, so equal links from different nodes collapse; DataFlow
	 * elements fall into the empty branch and are skipped.
	 */
	private Set<Link> collectPropagationNodeLinks(
			Collection<PropagationNode> propagationNodes) {
		assert propagationNodes != null;

		ImmutableSet.Builder<Link> links = ImmutableSet.builder();
		for (PropagationNode node : propagationNodes) {
			Element modelFlowElem = node.getFlow();
			if (modelFlowElem != null
					&& "DataFlow".equals(modelFlowElem.getName())) {
			} else {
				links.add(modelFlowElem != null ? Link.of(modelFlowElem) : Link
						.implicit());
			}
		}
		return links.build();
	}
}
