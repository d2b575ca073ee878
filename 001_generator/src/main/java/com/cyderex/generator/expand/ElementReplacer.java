package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.dom4j.QName;

/**
 * Provides replacements for elements.
 */
public abstract class ElementReplacer extends AbstractElementExpander {
  protected ElementReplacer(final Iterable<QName> qnames) {
    super(qnames);
  }

  /**
   * Final entry point. Subclasses override provideReplacements, whose default yields no
   * replacements.
   */
  public final List<Replacement> getReplacements(final RealElement target) {
    return provideReplacements(target);
  }

  /**
   * Provides the replacements for the given real element.
   *
   * @param target
   * The target real element for which this method collects
   * replacements.
   *
   * @return List of the replacements for the given real element.
   */
  protected List<Replacement> provideReplacements(final RealElement target) {
    return ImmutableList.of();
  }

  /**
   * Resets the replacer to its starting point.
   */
  protected void reset() {
  }

  /**
   * Finishes the replacer.
   */
  protected void finish() {
  }

  /**
   * Both elements must be CommonElement instances, or the cast throws ClassCastException. Null
   * arguments are rejected by the Replacement constructor.
   */
  protected final Replacement makeReplacement(final RealElement parent,
      final RealElement child, final ContextStep addedContextStep) {
    return new Replacement((CommonElement) parent, (CommonElement) child,
        addedContextStep);
  }

  /** Represents a replacement to be done. */
  protected static final class Replacement {

    private final CommonElement parent;
    private final CommonElement child;
    private final ContextStep addedContextStep;

    /**
     * All three parts are required. A null throws NullPointerException here, at creation, rather
     * than when the replacement is applied.
     */
    private Replacement(final CommonElement parent,
        final CommonElement child, final ContextStep addedContextStep) {
      this.parent = Preconditions.checkNotNull(parent);
      this.child = Preconditions.checkNotNull(child);
      this.addedContextStep = Preconditions.checkNotNull(addedContextStep);
    }

    public RealElement getParent() {
      return parent;
    }

    public RealElement getTarget() {
      return child;
    }

    public ContextStep getAddedContextStep() {
      return addedContextStep;
    }
  }
}
