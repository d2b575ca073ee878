/*
 * Provides a ghost element that has no context of its own and instead reports the context and
 * context root of its nearest ExpandElement parent.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Optional;

import org.dom4j.Element;
import org.dom4j.QName;

public final class GhostElement
  extends AbstractGhostElement
  implements ExpandElement
{
  private static final long serialVersionUID = 4895242454692742749L;

  GhostElement(QName qname)
  {
    super(qname);
  }

  public Context getContext()
  {
    Element parent = super.getParent();
    if (parent instanceof ExpandElement) return ((ExpandElement) parent).getContext();
    else return getDocument().getContextProvider().provideEmpty();
  }

  public Optional<? extends ExpandElement> getContextRoot()
  {
    Element parent = super.getParent();
    if (parent instanceof ExpandElement) return ((ExpandElement) parent).getContextRoot();
    else return Optional.absent();
  }
}
