package com.cyderex.generator.expand;

import org.dom4j.QName;
import org.dom4j.tree.FlyweightAttribute;

/**
 * Attribute type for ghost copies; built on dom4j's read-only FlyweightAttribute, so its value is
 * fixed when created.
 */
public final class GhostAttribute
  extends FlyweightAttribute
{
  private static final long serialVersionUID = -3492915735890130259L;
  
  /**
   * Creates an Attribute with the given qualified name and value.
   * 
   * @param name the qualified name of the Attribute
   * @param value the value of the Attribute
   */
  GhostAttribute(QName name, String value)
  {
    super(name, value);
  }
  
}
