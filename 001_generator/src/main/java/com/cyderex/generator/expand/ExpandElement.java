package com.cyderex.generator.expand;

import com.google.common.base.Optional;

import java.util.List;

import org.dom4j.Element;

/**
 * An element of an ExpandDocument. Its parent and context depend on the path by which it was
 * reached, not only on the stored tree.
 */
public interface ExpandElement extends Element {

  public ExpandDocument getDocument();

  /**
   * Returns the context-dependent parent element of this node.
   *
   * @return the parent
   */
  @Override
  public ExpandElement getParent();

  /**
   * Returns the context at this node.
   *
   * @return the context
   */
  public Context getContext();

  /**
   * Returns the context root, if any.
   *
   * @return the context root
   */
  public Optional<? extends ExpandElement> getContextRoot();
  
  public boolean isVirtual();

  public boolean isSynthetic();

  public Optional<? extends Pointer> getParentPointer(); 

  public List<? extends Pointer> getChildPointers();
}
