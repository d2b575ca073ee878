package com.cyderex.model.query;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.query.cache.Cache;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Deque;
import java.util.Set;

import org.dom4j.Element;

/**
 * Queries on chains: the chain components (operations, actions, modules, floating events, port
 * definitions, chain collectors) connected to each other by flows of any kind.
 * <p>
 * In a chain, the <em>side</em> components are those that only data flows enter and leave;
 * the <em>entry</em> components are the others that a flow from outside the chain enters, or that
 * no control flow (navigation, success, error) enters at all, so that they start directly. A
 * component <em>reaches</em> those that control flows and teleports lead to. A
 * <em>secondary</em> flow is a navigation flow of an event that is not the one the event follows.
 */
public class ChainsExplorer {

	private static final class Chain {
		final String id;
		final Set<Element> components;
		final Set<Element> entryComponents;
		final Set<Element> sideComponents;

		Chain(String id, Set<Element> components, Set<Element> entryComponents, Set<Element> sideComponents) {
			this.id = id;
			this.components = components;
			this.entryComponents = entryComponents;
			this.sideComponents = sideComponents;
		}
	}

	private final Explorer explorer;

	public ChainsExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * The id of the chain of the component: the smallest id of its components.
	 */
	public String getChainId(Element chainComp) {
		return getChain(chainComp).id;
	}

	/**
	 * All the components of the chain of the component, itself included.
	 */
	public Set<Element> getAllComponents(Element chainComp) {
		return getChain(chainComp).components;
	}

	/**
	 * The entry components of the chain of the component.
	 */
	public Set<Element> getEntryComponents(Element chainComp) {
		return getChain(chainComp).entryComponents;
	}

	/**
	 * The side components of the chain of the component.
	 */
	public Set<Element> getSideComponents(Element chainComp) {
		return getChain(chainComp).sideComponents;
	}

	/**
	 * The top panels that the chain can start from to reach the component: those holding the
	 * navigation flows that enter an entry component from which the component is reached.
	 */
	public Set<Element> getStartingPanels(Element comp) {
		return explorer.getCache().get(comp, new Cache.Initializer1<Element, Set<Element>>() {
			@Override
			public Set<Element> init(Element comp) {
				Chain chain = getChain(comp);
				ImmutableSet.Builder<Element> panels = ImmutableSet.builder();
				for (Element entry : chain.entryComponents) {
					if (entry != comp && !getReachable(entry).contains(comp)) {
						continue;
					}
					for (Element flow : explorer.intModel().getEnteringFlows(entry, FlowType.NAVIGATION)) {
						Optional<Element> panel = MElements.getClosestTopPanel(flow);
						if (panel.isPresent() && !chain.components.contains(FlowElements.getSourceFloating(flow))) {
							panels.add(panel.get());
						}
					}
				}
				return panels.build();
			}
		});
	}

	/**
	 * The components that the component reaches (itself only through a cycle).
	 */
	public Iterable<Element> getReachableComponents(Element comp) {
		return getReachable(comp);
	}

	/**
	 * The top panels that the component, or a component it reaches, leads to by a control flow
	 * or a teleport.
	 */
	public Iterable<Element> getReachableTopPanels(Element comp) {
		ImmutableSet.Builder<Element> panels = ImmutableSet.builder();
		for (Element from : Sets.union(ImmutableSet.of(comp), getReachable(comp))) {
			for (Element flow : explorer.intModel().getExitingFlows(from, FlowType.NOT_DATA)) {
				panels.addAll(MElements.getClosestTopPanel(explorer.getById(flow, "to")).asSet());
			}
			for (Element target : explorer.intModel().getOutgoingTeleportTargets(from)) {
				panels.addAll(MElements.getClosestTopPanel(target).asSet());
			}
		}
		return panels.build();
	}

	/**
	 * Whether the entry component is also entered by a control flow from inside its chain, so
	 * that it needs its own direct entry.
	 */
	public boolean hasImplicitJoin(Element comp) {
		Chain chain = getChain(comp);
		if (!chain.entryComponents.contains(comp)) {
			return false;
		}
		for (Element flow : explorer.intModel().getEnteringFlows(comp, FlowType.NOT_DATA)) {
			if (chain.components.contains(FlowElements.getSourceFloating(flow))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the execution stops after the component: an output port definition ends the
	 * definition that holds it.
	 */
	public boolean hasImplicitBreak(Element comp) {
		return PortDefinitionElements.isOutput(comp);
	}

	/**
	 * Whether the component, or a component it reaches, returns implicitly.
	 */
	public boolean hasReachableImplicitTargets(Element comp) {
		for (Element from : Sets.union(ImmutableSet.of(comp), getReachable(comp))) {
			if (explorer.intModel().hasExitingImplicitFlow(from)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The secondary flows that enter the component.
	 */
	public Set<Element> getSecondaryActivatingFlows(Element chainComp) {
		ImmutableSet.Builder<Element> flows = ImmutableSet.builder();
		for (Element flow : explorer.intModel().getEnteringFlows(chainComp, FlowType.NAVIGATION)) {
			if (isSecondary(flow)) {
				flows.add(flow);
			}
		}
		return flows.build();
	}

	/**
	 * The secondary flows that enter the component from the given top panel.
	 */
	public Set<Element> getSecondaryActivatingFlows(Element chainComp, Element sourceTopPanel) {
		ImmutableSet.Builder<Element> flows = ImmutableSet.builder();
		for (Element flow : getSecondaryActivatingFlows(chainComp)) {
			if (MElements.getClosestTopPanel(flow).orNull() == sourceTopPanel) {
				flows.add(flow);
			}
		}
		return flows.build();
	}

	/**
	 * The secondary flows that leave the source top panel for an element of the target top
	 * panel.
	 */
	public Set<Element> getSecondaryInterPanelFlows(Element targetTopPanel, Element sourceTopPanel) {
		ImmutableSet.Builder<Element> flows = ImmutableSet.builder();
		for (Element flow : explorer.intModel().getExitingFlows(sourceTopPanel, FlowType.NAVIGATION)) {
			if (isSecondary(flow)
					&& MElements.getClosestTopPanel(explorer.getById(flow, "to")).orNull() == targetTopPanel) {
				flows.add(flow);
			}
		}
		return flows.build();
	}

	/**
	 * The elements that the secondary flows entering the component leave from.
	 */
	public Iterable<Element> getSecondaryPrecedingComponents(Element chainComp) {
		ImmutableSet.Builder<Element> comps = ImmutableSet.builder();
		for (Element flow : getSecondaryActivatingFlows(chainComp)) {
			comps.add(FlowElements.getSourceFloating(flow));
		}
		return comps.build();
	}

	private Chain getChain(Element chainComp) {
		ChainComponentElements.checkArgument(chainComp);
		return explorer.getCache().get(chainComp, new Cache.Initializer1<Element, Chain>() {
			@Override
			public Chain init(Element chainComp) {
				Set<Element> components = Sets.newLinkedHashSet();
				Deque<Element> toVisit = Lists.newLinkedList();
				toVisit.add(chainComp);
				while (!toVisit.isEmpty()) {
					Element comp = toVisit.poll();
					if (!components.add(comp)) {
						continue;
					}
					for (Element flow : explorer.intModel().getExitingFlows(comp)) {
						Element target = targetFloating(flow);
						if (ChainComponentElements.is(target)) {
							toVisit.add(target);
						}
					}
					for (Element flow : explorer.intModel().getEnteringFlows(comp)) {
						Element source = FlowElements.getSourceFloating(flow);
						if (ChainComponentElements.is(source)) {
							toVisit.add(source);
						}
					}
				}
				String id = null;
				ImmutableSet.Builder<Element> entries = ImmutableSet.builder();
				ImmutableSet.Builder<Element> sides = ImmutableSet.builder();
				for (Element comp : components) {
					String compId = comp.attributeValue("id");
					if (compId != null && (id == null || compId.compareTo(id) < 0)) {
						id = compId;
					}
					Iterable<Element> controlFlows = explorer.intModel().getEnteringFlows(comp, FlowType.NOT_DATA);
					if (ChainComponentElements.isSidePlaceable(comp) && !controlFlows.iterator().hasNext()) {
						sides.add(comp);
						continue;
					}
					boolean entry = !controlFlows.iterator().hasNext();
					for (Element flow : controlFlows) {
						entry |= !components.contains(FlowElements.getSourceFloating(flow));
					}
					if (entry) {
						entries.add(comp);
					}
				}
				return new Chain(Preconditions.checkNotNull(id, "Chain without ids - %s", chainComp),
						ImmutableSet.copyOf(components), entries.build(), sides.build());
			}
		});
	}

	private Set<Element> getReachable(Element comp) {
		ChainComponentElements.checkArgument(comp);
		return explorer.getCache().get(comp, new Cache.Initializer1<Element, Set<Element>>() {
			@Override
			public Set<Element> init(Element comp) {
				Set<Element> reached = Sets.newLinkedHashSet();
				Deque<Element> toVisit = Lists.newLinkedList(next(comp));
				while (!toVisit.isEmpty()) {
					Element next = toVisit.poll();
					if (reached.add(next)) {
						toVisit.addAll(next(next));
					}
				}
				return ImmutableSet.copyOf(reached);
			}
		});
	}

	/** The chain components that control flows and teleports of the component lead to. */
	private Set<Element> next(Element comp) {
		Set<Element> next = Sets.newLinkedHashSet();
		for (Element flow : explorer.intModel().getExitingFlows(comp, FlowType.NOT_DATA)) {
			Element target = targetFloating(flow);
			if (ChainComponentElements.is(target)) {
				next.add(target);
			}
		}
		for (Element target : explorer.intModel().getOutgoingTeleportTargets(comp)) {
			if (ChainComponentElements.is(target)) {
				next.add(target);
			}
		}
		return next;
	}

	private Element targetFloating(Element flow) {
		return MElements.getClosestFloating(explorer.getById(flow, "to"));
	}

	private static boolean isSecondary(Element flow) {
		if (!NavigationFlowElements.is(flow)) {
			return false;
		}
		Element source = FlowElements.getSource(flow);
		return EventElements.is(source) && EventElements.getFollowedFlow(source).orNull() != flow;
	}
}
