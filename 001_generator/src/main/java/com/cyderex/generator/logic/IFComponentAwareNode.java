package com.cyderex.generator.logic;

import org.dom4j.Element;

/**
 * A node whose run information references an IFComponent element
 */
interface IFComponentAwareNode {
  
  /**
   * Returns the IFComponent element referenced by this node's run information.
   */
  Element getIFComponent();

}
