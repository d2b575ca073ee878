/*
 * Base model that can record the dom4j elements it was built from; recording happens only when the
 * static flag was on at the time the instance was created, and reading the set is refused
 * otherwise.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.ModelRef;

import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;

/**
 * A base class for a model that contains Webapp objects and models
 */
class WebappModel extends Model {

  static boolean trackSourceElements = false;
  
  /**
   * The flag is read once per instance, so setting it after a model is created does not change
   * that model.
   */
  private final Set<Element> sourceElements = trackSourceElements ? Sets.<Element>newHashSet() : null;
  
  protected WebappModel(String id) {
    super(id);
  }

  public final void addSourceElement(Element el) {
    // Silently ignores null elements and calls made while tracking is off.
    if (sourceElements != null && el != null) {
      sourceElements.add(el);
    }
  }
  
  public final Set<Element> getSourceElements() {
    // Throws IllegalStateException when tracking was off at construction.
    Preconditions.checkState(sourceElements != null, "Source elements are not being tracked");
    
    // Read-only view of the live set, so later additions show through.
    return Collections.unmodifiableSet(sourceElements);
  }
  
  static abstract class Ref<M extends WebappModel> implements ModelRef<M> {
    abstract M getModel(ModelProvider mp);
  }
}
