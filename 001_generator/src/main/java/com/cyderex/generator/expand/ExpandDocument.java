package com.cyderex.generator.expand;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * An expanded document.
 */
public interface ExpandDocument extends Document {

  /**
   * Narrows the dom4j return type, so callers get the expansion factory without a cast.
   */
  public ExpandDocumentFactory getDocumentFactory();

  /**
   * Updates the replacements of the document.
   *
   * @throws org.dom4j.DocumentException
   * if the replacements cannot be updated.
   */
  public boolean updateReplacements() throws DocumentException;

  /**
   * Each expanded document exposes its own context provider.
   */
  public ContextProvider getContextProvider();

  public boolean isExpanded();

  /**
   * Determines whether the expansion scope for the given state may be entered.
   *
   * @see #enterExpansionScope(com.cyderex.generator.expand.ExpansionState)
   */
  public boolean mayEnterExpansionScope(ExpansionState state);

  /**
   * Enters the expansion scope for the given state.
   *
   * @see #mayEnterExpansionScope(com.cyderex.generator.expand.ExpansionState)
   * @see #exitExpansionScope()
   */
  public void enterExpansionScope(ExpansionState state);

  /**
   * Exits the expansion scope previously entered.
   *
   * @see #enterExpansionScope(com.cyderex.generator.expand.ExpansionState)
   */
  public void exitExpansionScope();
}
