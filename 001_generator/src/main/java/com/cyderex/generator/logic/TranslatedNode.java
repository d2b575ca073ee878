package com.cyderex.generator.logic;

import java.util.Set;

import org.dom4j.Element;

/**
 * A node backed by the model elements it was translated from.
 */
interface TranslatedNode {

  void addSourceElement(Element element);

  /**
   * Gets the source elements backing up this node.
   */
  Set<Element> getSourceElements();

}
