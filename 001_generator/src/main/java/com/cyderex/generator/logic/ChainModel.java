/*
 * Builds the run-model graph for one chain of components in a webapp model. ChainModel.of resolves
 * the chain that contains an element and hands construction to createOrRetrieveNode, keyed by
 * "chainModel" and the chain id. Construction creates one operation node per component and adds
 * entry gates, either from panels or direct. From each entry, addChainNodes and addPropagationNode
 * walk the chain depth-first and link operations through propagation nodes to further components
 * or exit gates. A ChainVisit holds the state of one walk, and the unexpected implicit exits it
 * gathers are wired to that entry's gates once the walk ends.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.Gate;
import com.cyderex.generator.runmodel.Label;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.WRChainCollectorElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.web.elements.AreaElements;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

final class ChainModel extends WebappModel {
  /**
   * Lazy reference to a chain model: equality and hash use only chainId, so Refs built from
   * different elements of the same chain are equal, while getModel rebuilds from the stored
   * element.
   */
  static final class Ref extends WebappModel.Ref<ChainModel> {
    private final Element element;

    private final String chainId;

    private Ref(final Element element, final String chainId) {
      this.element = element;
      this.chainId = chainId;
    }

    /**
     * Runs the same checks as ChainModel.of: a null element throws NullPointerException, and an
     * element inside a top-level panel, or one that neither is nor lies within a chain component,
     * throws IllegalArgumentException.
     */
    static Ref of(final Element element, final ModelProvider mp) {
      Preconditions.checkNotNull(element);
      final Explorer xp = mp.getExplorer();
      final Optional<Element> panel = MElements.getClosestTopPanel(element);
      Preconditions.checkArgument(!panel.isPresent(), "Element is part of a top level panel");
      final Optional<Element> chainComp = MElements.getClosestChainComponent(element);
      Preconditions.checkArgument(chainComp.isPresent(), "Element is not a chain component or part of it");
      final String chainId = xp.chains().getChainId(chainComp.get());
      return new Ref(element, chainId);
    }

    @Override
    ChainModel getModel(final ModelProvider mp) {
      return ChainModel.of(element, mp);
    }

    @Override
    public boolean equals(final Object obj) {
      if (!(obj instanceof Ref)) {
        return false;
      }
      final Ref that = (Ref) obj;
      // The stored element is ignored here, which keeps equals consistent with hashCode.
      return ObjectUtils.equals(chainId, that.chainId);
    }

    @Override
    public int hashCode() {
      return ObjectUtils.hashCode(chainId);
    }
  }

  /**
   * Labels the edge of an implicit exit that has no starting panel and leads to a direct exit
   * gate.
   */
  static final Label IMPL_LABEL = Label.of("impl");

  /**
   * Concatenated with a target's id attribute, so a target with id "p1" gives the label "impl_p1".
   */
  static final String IMPLTARGET_LABEL_PREFIX = "impl_";

  /**
   * Labels a recorded unexpected implicit exit with no panel; such edges start at entry gates, not
   * at the component.
   */
  static final Label UNEXPECTED_IMPL_LABEL = Label.of("uimpl");

  static final String UNEXPECTED_IMPLTARGET_LABEL_PREFIX = "uimpl_";

  static final Label BREAK_LABEL = Label.of("break");

  ChainModel(final String id) {
    super(id);
  }

  static ChainModel of(final Element element, final ModelProvider mp) {
    Preconditions.checkNotNull(element);
    final Explorer xp = mp.getExplorer();
    final ExplorerNorms xpn = mp.getExplorerNorms();
    final Optional<Element> panel = MElements.getClosestTopPanel(element);
    Preconditions.checkArgument(!panel.isPresent(), "Element is part of a top level panel");
    final Optional<Element> chainComp = MElements.getClosestChainComponent(element);
    Preconditions.checkArgument(chainComp.isPresent(), "Element is not a chain component or part of it");
    final Optional<Element> enclosingJob = MElements.getClosestJob(element);
    final String chainId = xp.chains().getChainId(chainComp.get());
    // The initializer below runs only when createOrRetrieveNode builds the node for this kind and
    // chain id.
    return mp.<ChainModel>createOrRetrieveNode("chainModel", chainId, new ModelProvider.Init<ChainModel>() {
      public ChainModel initNode() {
        final Set<Element> allChainComps = xp.chains().getAllComponents(chainComp.get());
        final Set<Element> chainEntryComps = xp.chains().getEntryComponents(chainComp.get());
        final Set<Element> chainSideComps = xp.chains().getSideComponents(chainComp.get());
        final ChainModel m = new ChainModel(chainId);
        // With no entry components but some side components, every side component becomes a source
        // element; otherwise side components become sources only when a data flow reaches them
        // during the walk.
        if (chainEntryComps.isEmpty() && !chainSideComps.isEmpty()) {
          for (Element chainSideComp : chainSideComps) {
            m.addSourceElement(chainSideComp);
          }
        }
        // Operation nodes are created up front for every component, so a component reached over
        // several paths resolves to the same node instance.
        final Map<Element, OperationNode> operations = Maps.newHashMap();
        for (Element comp : allChainComps) {
          operations.put(comp, OperationNode.ofChainComponent(comp, mp));
        }
        // Implicit exits count as expected only when the element lies within a job; addChainNodes
        // uses this for implicit flows that have no starting panel.
        final boolean expectImplicitExits = enclosingJob.isPresent();
        for (Element chainEntryComp : chainEntryComps) {
          // Each entry component gets a fresh visit, so the visited set and the unexpected exits
          // do not carry over between entries, while the operations map is shared.
          final ChainVisit visit =
              new ChainVisit(operations, chainSideComps, expectImplicitExits);
          // The walk must finish before the gates are built, because the gates below take an edge
          // to every unexpected exit the walk recorded.
          final Node firstNode = addChainNodes(m, chainEntryComp, visit, mp);
          boolean enteringFlowFound = false;
          for (Element enteringFlow : xp.intModel().getEnteringFlows(chainEntryComp,
              FlowType.NAVIGATION)) {
            // Only navigation flows that come from inside a top-level panel count, and flows whose
            // source is an Ajax drag event are skipped.
            if (MElements.getClosestTopPanel(enteringFlow).isPresent()
                && !xpn.isAjaxDragEvent(FlowElements.getSource(enteringFlow))) {
              WebappGate panelEntryGate = WebappGate.ofChainEntryFromPanel(enteringFlow, mp);
              m.addNode(panelEntryGate, true);
              panelEntryGate.addFollowingNode(Label.NIL, firstNode);
              // One edge per recorded exit, under the label it was recorded with; the linked map
              // keeps recording order.
              for (Map.Entry<Label, Gate> exitGate : visit.unexpectedImplicitExits.entrySet()) {
                panelEntryGate.addFollowingNode(exitGate.getKey(), exitGate.getValue());
              }
              enteringFlowFound = true;
            }
          }
          // a direct entry is needed when no panel enters the chain or an implicit join exists
          if (!enteringFlowFound || xp.chains().hasImplicitJoin(chainEntryComp)) {
            // One entry can get both panel gates and a direct gate when it has an implicit join.
            WebappGate directEntryGate = WebappGate.ofChainEntryDirect(chainEntryComp, mp);
            m.addNode(directEntryGate, true);
            directEntryGate.addFollowingNode(Label.NIL, firstNode);
            for (Map.Entry<Label, Gate> exitGate : visit.unexpectedImplicitExits.entrySet()) {
              directEntryGate.addFollowingNode(exitGate.getKey(), exitGate.getValue());
            }
          }
        }
        return m;
      }
    });
  }

  private static final class ChainVisit {
    final Map<Element, OperationNode> operations;

    final Set<Element> sideComps;

    final Set<Element> visitedComps = Sets.newHashSet();

    final boolean expectImplicitExits;

    final Map<Label, Gate> unexpectedImplicitExits = Maps.newLinkedHashMap();

    ChainVisit(final Map<Element, OperationNode> operations,
        final Set<Element> sideComps, final boolean expectImplicitExits) {
      this.operations = operations;
      this.sideComps = sideComps;
      this.expectImplicitExits = expectImplicitExits;
    }
  }

  /**
   * Builds the segment for one component and returns its first node, which is the first preceding
   * propagation if any, else the operation. For example, one data flow from a side component and
   * one to a collector give the chain sideProp -NIL-> operation -NIL-> collectorProp, and exits
   * then hang off collectorProp.
   */
  private static Node addChainNodes(final ChainModel m, final Element comp, final ChainVisit visit,
      final ModelProvider mp) {
    final Explorer xp = mp.getExplorer();
    final List<Node> operationNodes = Lists.newArrayList();
    boolean propagationAdded = false;
    // Only data flows from side components or from chain collectors create preceding propagation
    // nodes; other entering data flows are ignored.
    for (Element flow : xp.intModel().getEnteringFlows(comp, FlowType.DATA)) {
      Element flowSource = FlowElements.getSourceFloating(flow);
      if (visit.sideComps.contains(flowSource)) {
        operationNodes.add(PropagationNode.ofChainComponentPrecedingSideDataFlow(flow, mp));
      } else if (WRChainCollectorElements.is(flowSource)) {
        operationNodes.add(PropagationNode.ofPrecedingChainCollectorDataFlow(flow, mp));
      }
    }
    final OperationNode operation = visit.operations.get(comp);
    assert operation != null : "Operation node should exist";
    operationNodes.add(operation);
    // On a revisit nothing is added to the model or linked, which ends cycles; the returned node
    // is the operation unless preceding propagations were just built above.
    if (!visit.visitedComps.add(comp)) {
      return operationNodes.get(0);
    }
    for (Element flow : xp.intModel().getExitingFlows(comp, FlowType.DATA)) {
      Element target = FlowElements.getTargetFloating(flow);
      if (WRChainCollectorElements.is(target)) {
        operationNodes.add(PropagationNode.ofFollowingChainCollectorDataFlow(flow, mp));
      }
    }
    for (int i = 0; i < operationNodes.size(); i++) {
      Node node = operationNodes.get(i);
      m.addNode(node, false);
      if (i > 0) {
        operationNodes.get(i - 1).addFollowingNode(Label.NIL, node);
      }
    }
    // Exits attach to the last node, so following collector propagations come before any exit.
    Node lastOperationNode = operationNodes.get(operationNodes.size() - 1);
    // Each non-data flow gets a propagation chosen by its type (success, error, otherwise
    // navigation) and an edge labelled with the flow's id attribute.
    final Iterable<Element> exitingFlows = xp.intModel().getExitingFlows(comp, FlowType.NOT_DATA);
    for (Element flow : exitingFlows) {
      final FlowType flowType = FlowElements.getType(flow);
      final PropagationNode propagation;
      if (flowType == FlowType.SUCCESS) {
        propagation = PropagationNode.ofChainComponentSuccessFlow(flow, mp);
      } else if (flowType == FlowType.ERROR) {
        propagation = PropagationNode.ofChainComponentErrorFlow(flow, mp);
      } else {
        propagation = PropagationNode.ofChainComponentNavigationFlow(flow, mp);
      }
      final Label label = Label.of(flow.attributeValue("id"));
      final Element target = FlowElements.getTargetFloating(flow);
      addPropagationNode(m, comp, lastOperationNode, propagation, label, flow, target, visit, mp);
      propagationAdded = true;
    }
    // Teleport targets pass no flow, so a panel target gets an implicit-panel exit gate; these do
    // not set propagationAdded.
    final Iterable<Element> teleportTargets = xp.intModel().getOutgoingTeleportTargets(comp);
    for (Element teleportTarget : teleportTargets) {
      final PropagationNode propagation =
          PropagationNode.ofChainComponentImplicitFlow(comp, teleportTarget, mp);
      addPropagationNode(m, comp, lastOperationNode, propagation,
          Label.of(IMPLTARGET_LABEL_PREFIX + teleportTarget.attributeValue("id")), null,
          teleportTarget, visit, mp);
    }
    for (Element flow : xp.intModel().getExitingFlows(comp, FlowType.DATA)) {
      Element target = FlowElements.getTargetFloating(flow);
      if (visit.sideComps.contains(target)) {
        m.addSourceElement(target);
      }
    }
    if (xp.chains().hasImplicitBreak(comp)) {
      // The break edge starts at the operation itself, not at lastOperationNode, and with no
      // propagation it leads straight to a direct exit gate.
      addPropagationNode(m, comp, operation, null, BREAK_LABEL, null, null, visit, mp);
      propagationAdded = true;
    }
    boolean hasExitingImplicitFlow = xp.intModel().hasExitingImplicitFlow(comp);
    boolean implicitNonPanelPropagationAdded = false;
    // With starting panels, each panel gets an impl_ exit only if no explicit flow or break was
    // added, else it is recorded as uimpl_. Without panels, a component that has an explicit exit
    // and lies outside any job records one uimpl exit, for example a component with a success flow
    // and an implicit flow; in every other case it gets an impl edge to a direct exit.
    if (hasExitingImplicitFlow) {
      final Set<Element> startingPanels = xp.chains().getStartingPanels(comp);
      if (!startingPanels.isEmpty()) {
        for (Element panel : startingPanels) {
          if (!propagationAdded) {
            final PropagationNode propagation =
                PropagationNode.ofChainComponentImplicitFlow(comp, panel, mp);
            addPropagationNode(m, comp, lastOperationNode, propagation,
                Label.of(IMPLTARGET_LABEL_PREFIX + panel.attributeValue("id")), null, panel, visit,
                mp);
          } else {
            recordUnexpectedImplicitPropagation(m, comp,
                Label.of(UNEXPECTED_IMPLTARGET_LABEL_PREFIX + panel.attributeValue("id")), panel,
                visit, mp);
          }
        }
      } else if (propagationAdded && !visit.expectImplicitExits) {
        recordUnexpectedImplicitPropagation(m, comp, UNEXPECTED_IMPL_LABEL, null, visit, mp);
        implicitNonPanelPropagationAdded = true;
      } else {
        addPropagationNode(m, comp, lastOperationNode, null, IMPL_LABEL, null, null, visit, mp);
      }
    }
    // A component with no explicit flows or teleports gets a NIL edge to a direct exit, unless an
    // unexpected non-panel exit was recorded; a break or impl exit does not suppress it.
    if (Iterables.isEmpty(exitingFlows) && Iterables.isEmpty(teleportTargets)
        && !implicitNonPanelPropagationAdded) {
      addPropagationNode(m, comp, lastOperationNode, null, Label.NIL, null, null, visit, mp);
    }
    return operationNodes.get(0);
  }

  /**
   * With a propagation, the edge runs operation -label-> propagation -NIL-> target; without one,
   * operation -label-> target. A chain component target recurses depth-first, an area or a null
   * target gets a direct exit gate, and an element inside a top-level panel gets a panel exit
   * gate; anything else throws IllegalArgumentException.
   */
  private static void addPropagationNode(final ChainModel m, final Element chainComp,
      final Node operation, final PropagationNode propagation, final Label label,
      final Element chainFlow, final Element target, final ChainVisit visit, final ModelProvider mp) {
    final Node baseNode;
    final Label baseNodeLabel;
    if (propagation != null) {
      m.addNode(propagation, false);
      operation.addFollowingNode(label, propagation);
      baseNode = propagation;
      baseNodeLabel = Label.NIL;
    } else {
      baseNode = operation;
      baseNodeLabel = label;
    }
    if (target != null) {
      if (ChainComponentElements.is(target)) {
        // The recursion returns the first node of the target's segment; an already visited target
        // returns at once, so the edge closes a loop.
        final Node nextNode = addChainNodes(m, target, visit, mp);
        baseNode.addFollowingNode(baseNodeLabel, nextNode);
      } else if (AreaElements.is(target)) {
        WebappGate landmarkExitGate = WebappGate.ofChainExitDirect(chainComp, mp);
        m.addNode(landmarkExitGate, false);
        baseNode.addFollowingNode(baseNodeLabel, landmarkExitGate);
      } else {
        Optional<Element> panel = MElements.getClosestTopPanel(target);
        if (!panel.isPresent()) {
          throw new IllegalArgumentException(
              "Target must be either a chain component, a panel or an element within a panel");
        }
        final WebappGate panelExitGate;
        // Only explicit flows pass chainFlow; teleports and implicit panel exits pass null.
        if (chainFlow != null) {
          panelExitGate = WebappGate.ofChainExitToPanel(chainFlow, mp);
        } else {
          panelExitGate = WebappGate.ofChainExitToImplicitPanel(chainComp, panel.get(), mp);
        }
        m.addNode(panelExitGate, false);
        baseNode.addFollowingNode(baseNodeLabel, panelExitGate);
      }
    } else {
      WebappGate directExitGate = WebappGate.ofChainExitDirect(chainComp, mp);
      m.addNode(directExitGate, false);
      baseNode.addFollowingNode(baseNodeLabel, directExitGate);
    }
  }

  /**
   * Adds the exit gate to the model without any edge from the component and stores it under its
   * label for the entry gates; a repeated label replaces the earlier gate.
   */
  private static void recordUnexpectedImplicitPropagation(final ChainModel m,
      final Element chainComp, final Label label, final Element target, final ChainVisit visit,
      final ModelProvider mp) {
    if (target != null) {
      Optional<Element> panel = MElements.getClosestTopPanel(target);
      if (!panel.isPresent()) {
        throw new IllegalArgumentException(
            "Target must be either a chain component, a panel or an element withing a panel");
      }
      final WebappGate panelExitGate =
          WebappGate.ofChainExitToImplicitPanel(chainComp, panel.get(), mp);
      m.addNode(panelExitGate, false);
      visit.unexpectedImplicitExits.put(label, panelExitGate);
    } else {
      WebappGate directExitGate = WebappGate.ofChainExitDirectImplicit(chainComp, mp);
      m.addNode(directExitGate, false);
      visit.unexpectedImplicitExits.put(label, directExitGate);
    }
  }
}
