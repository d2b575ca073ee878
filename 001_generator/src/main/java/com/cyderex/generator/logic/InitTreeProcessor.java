/*
 * Builds, for one panel, a forest of init trees showing how its components are reached at
 * initialization. getInitTrees roots a tree at each access, history, context-free and
 * multi-condition component, in that order, and computeInitTreeNodes walks navigation and data
 * flows depth-first from each root, adding one child per flow. Traversal keeps only panel
 * components whose closest top panel is this panel, does not descend through flows between sibling
 * XOR sub-pages, and stops expanding a component already on the current path. Data flows into
 * chain components become leaf nodes.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.query.Explorer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Processes and builds the init trees of the components of a panel.
 */
class InitTreeProcessor {

  private final Element panel;
  private final Collection<Element> panelComps;
  private final Explorer xp;
  
  InitTreeProcessor(Element panel,
                    Collection<Element> panelComps,
                    Explorer xp) {
    Preconditions.checkNotNull(panel);
    Preconditions.checkNotNull(panelComps);
    Preconditions.checkNotNull(xp);
    this.panel = panel;
    // The components are copied once, so later changes to the caller's collection do not affect
    // the trees.
    this.panelComps = ImmutableList.copyOf(panelComps);
    this.xp = xp;
  }
  
  /**
   * Builds the init trees starting from access, history, context-free and multi-condition
   * components, in this order, following navigation and data flows within the panel.
   */
  public List<InitTreeNode> getInitTrees() {
    InitTreeNode root = new InitTreeNode();
    List<Element> accessComps = Lists.newArrayList();
    for (Element panelComp : panelComps) {
      if (xp.panelPropagation().isAccess(panelComp)) {
        // Hoisted access components take precedence, and must go first
        if (xp.panelPropagation().isHoisted(panelComp)) {
          // Inserting at index 0 puts hoisted components first but reverses their relative order:
          // hoisted A then B gives [B, A, ...].
          accessComps.add(0, panelComp);
        } else {
          accessComps.add(panelComp);
        }
      }
    }
    for (Element panelComp : accessComps) {
      // Roots have no incoming flow and an empty visited set; with includeMultiCondition false, a
      // root that is also multi-condition is added but not expanded here.
      computeInitTreeNodes(panelComp, ImmutableSet.<String>of(), null, false, root);
    }
    for (Element panelComp : panelComps) {
      if (xp.panelPropagation().isHistory(panelComp)) {
        computeInitTreeNodes(panelComp, ImmutableSet.<String>of(), null, false, root);
      }
    }
    List<Element> contextFreeComps = Lists.newArrayList();
    for (Element panelComp : panelComps) {
      // History components already got their trees in the previous loop, so they are excluded to
      // avoid a duplicate root.
      if (xp.panelPropagation().isContextFree(panelComp) 
            && !xp.panelPropagation().isHistory(panelComp)) {
        // Hoisted context-free components take precedence, and must go first
        if (xp.panelPropagation().isHoisted(panelComp)) {
          contextFreeComps.add(0, panelComp);
        } else {
          contextFreeComps.add(panelComp);
        }
      }
    }
    for (Element panelComp : contextFreeComps) {
      computeInitTreeNodes(panelComp, ImmutableSet.<String>of(), null, false, root);
    }
    for (Element panelComp : panelComps) {
      if (xp.panelPropagation().isMultiCondition(panelComp)) {
        // Only these roots expand multi-condition components; every recursive call passes false.
        computeInitTreeNodes(panelComp, ImmutableSet.<String>of(), null, true, root);
      }
    }
    return root.getNodes();
  }
  
  private void computeInitTreeNodes(Element panelComp, 
                                    Set<String> visitedComps,
                                    Element fromFlow, 
                                    boolean includeMultiCondition,
                                    InitTreeNode parent) {
    String compId = panelComp.attributeValue("id", "");
    // A component that is not a panel component, or whose closest top panel is another panel, is
    // dropped together with everything reachable from it.
    if (PanelComponentElements.is(panelComp) && MElements.getClosestTopPanel(panelComp).get() == panel) {
      InitTreeNode node = new InitTreeNode(panelComp, fromFlow);
      parent.add(node);
      // A node is added in all cases, but its flows are followed only for a root or a component
      // not yet on this path; a revisit becomes a leaf, which ends cycles. Example: A to B to A
      // yields A, B, A with the second A unexpanded.
      if (fromFlow == null || !visitedComps.contains(compId)) {
        if (includeMultiCondition || !xp.panelPropagation().isMultiCondition(panelComp)) {
          for (Element flow : xp.intModel()
              .getExitingFlows(panelComp, 
                  FlowType.NAVIGATION, 
                  FlowType.DATA)) {
            Element target = FlowElements.getTargetFloating(flow);
            // Example: a flow from sub-page S1 to sub-page S2 of the same XOR page is not
            // descended into, even though S2's component lies in a panel.
            if (!connectsXorSubPages(flow) && MElements.getClosestTopPanel(target).isPresent()) {
              // The current component goes into a fresh copy of the visited set, so sibling
              // branches do not see each other's visits.
              computeInitTreeNodes(target, addVisitedComponent(visitedComps, panelComp), flow, false, node);
            } else if ("DataFlow".equals(flow.getName()) && 
                ChainComponentElements.is(target)) {
              node.add(new InitTreeNode(target, flow));
            }
          }
        } 
      }
    }
  }
  
  /**
   * Compute a new set of visited nodes, without mutating the input set
   * 
   * @param visitedComps not <code>null</code>
   * @param panelComp not <code>null</code>
   */
  private Set<String> addVisitedComponent(Set<String> visitedComps, Element panelComp) {
    return ImmutableSet.<String>builder()
        .addAll(visitedComps)
        .add(panelComp.attributeValue("id")).build();
  }
  
  private boolean connectsXorSubPages(Element flow) {
    assert flow != null;
    Optional<Element> sourceXorSubPage =
        MElements.getClosestXorSubPage(
            FlowElements.getSourceFloating(flow));
    Optional<Element> targetXorSubPage =
        MElements.getClosestXorSubPage(
            FlowElements.getTargetFloating(flow));
    
    // True only when both ends lie in XOR sub-pages that differ but share the same parent XOR
    // page; an end outside any sub-page, the same sub-page, or sub-pages of different XOR pages
    // all give false.
    if (sourceXorSubPage.isPresent() && targetXorSubPage.isPresent()) {
       if (sourceXorSubPage.get() != targetXorSubPage.get()) {
         if (sourceXorSubPage.get().getParent() == targetXorSubPage.get().getParent()) {
           return true;
         }
       }
     }
    return false;
  }
}
