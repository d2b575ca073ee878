/*
 * Provides a ghost element that holds a fixed, non-null context. It reports itself as its own
 * context root, so the ghost elements beneath it resolve their context to this one.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import org.dom4j.QName;

final class GhostRoot
  extends AbstractGhostElement
  implements ExpandElement
{
  private static final long serialVersionUID = -8085212669323959742L;
  
  private final Context context;
  
  GhostRoot(QName qname, Context context)
  {
    super(qname);
    this.context = Preconditions.checkNotNull(context);
  }
  
  public Context getContext()
  {
    return this.context;
  }
  
  public Optional<GhostRoot> getContextRoot()
  {
    return Optional.of(this);
  }
}
