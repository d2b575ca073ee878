package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * A node in a tree representing the relationship between panel components. A 
 * node is either the nil root or a component together with the flow through 
 * which it is reached, if any.
 */
class InitTreeNode {

  /**
   * Children, kept in the order they were added.
   */
  private final List<InitTreeNode> nodes = Lists.newArrayList();
  
  /**
   * Is this tree root node
   */
  private final boolean nil;
  
  /**
   * The component this node is associated to, if this node is not root  
   */
  private final Element panelComp;
  
  /**
   * Flow from which this component is reached, if any (may be null).
   */
  private final Element fromFlow;
  
  /**
   * fromFlow is null for components that start a tree rather than being reached by a flow.
   */
  InitTreeNode(Element panelComp, Element fromFlow) {
    Preconditions.checkNotNull(panelComp);
    this.nil = false;
    this.panelComp = panelComp;
    this.fromFlow = fromFlow;
  }
  
  /**
   * Create the tree root node
   */
  InitTreeNode() {
    // The nil root carries no component: getPanelComponent() and getFromFlow() throw on it.
    this.nil = true;
    this.panelComp = null;
    this.fromFlow = null;
  }
  
  public List<InitTreeNode> getNodes() {
    return Collections.unmodifiableList(nodes);
  }
  
  public void add(InitTreeNode node) {
    // No check for cycles, duplicates or nil children.
    nodes.add(node);
  }

  
  /**
   * The component associated to this node. Throws an exception if this node is nil.
   */
  public Element getPanelComponent() {
    if(nil) {
      throw new UnsupportedOperationException("Cannot get node information for the nil node");
    }
    return this.panelComp;
  }

  /**
   * Flow from which this component is reached, if any (may be null).
   * Throws an exception if this node is nil.
   */
  public Element getFromFlow() {
    if(nil) {
      throw new UnsupportedOperationException("Cannot get node information for the nil node");
    }
    return this.fromFlow;
  }
  
  @Override
  public String toString() {
    if(nil) {
      return "<nil>";
    }
    else {
      return this.panelComp.attributeValue("id");
    }
  }
}
