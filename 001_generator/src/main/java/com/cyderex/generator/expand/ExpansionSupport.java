/*
 * Holds an element's virtual content and its augmenters, and builds list views that apply both
 * only while the element counts as expanded. The virtual content is a set of removed children and
 * a list of added pointer elements. The document sets it through setVirtualContent and clears it
 * through clearVirtualContent, and every real change bumps vSerial. The content view keeps a copy
 * of that serial, so it can report itself dirty when the virtual content changes after it was last
 * read.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

final class ExpansionSupport
{
  
  private final ExpandElement baseElement;
  
  private final List<ElementAugmenter> augmenters;
  
  /**
   * A null value stands for no removals. Empty input is normalized to null so that equality checks
   * can tell unchanged from changed.
   */
  @Nullable
  private Set<Element> vRemoved = null;
  
  @Nullable
  private List<PointerElement> vAdded = null;
  
  /**
   * Increased on every real change to either collection. The content view compares it with its own
   * copy to detect stale data.
   */
  private int vSerial = 0;
  
  /**
   * When true, the views apply even when the element is detached or the document has expansion
   * off.
   */
  private boolean forceExpanded;
  
  ExpansionSupport(ExpandElement baseElement, List<? extends ElementAugmenter> augmenters, boolean forceExpanded)
  {
    this.baseElement = Preconditions.checkNotNull(baseElement);
    this.augmenters = ImmutableList.copyOf(augmenters);
    this.forceExpanded = forceExpanded;
  }
  
  List<ElementAugmenter> getAugmenters()
  {
    return this.augmenters;
  }
  
  boolean clearVirtualContent()
  {
    // Reports a change only if something was actually stored, so clearing content that is already
    // empty does not bump the serial.
    if (this.vRemoved != null && !this.vRemoved.isEmpty() || this.vAdded != null
        && !this.vAdded.isEmpty())
    {
      this.vRemoved = null;
      this.vAdded = null;
      this.vSerial++;
      return true;
    }
    else return false;
  }
  
  public boolean addVirtuallyRemovedContent(
    Set<? extends Element> removed)
  {
    if (removed.isEmpty()) return false;
    boolean changed;
    if (this.vRemoved == null)
    {
      this.vRemoved = Sets.newHashSet(removed);
      changed = true;
    }
    else changed = this.vRemoved.addAll(removed);
    if (changed) this.vSerial++;
    return changed;
  }
  
  public boolean addVirtuallyAddedContent(
    List<PointerElement> added)
  {
    if (added.isEmpty()) { return false; }
    boolean changed;
    if (this.vAdded == null)
    {
      this.vAdded = Lists.newArrayList(added);
      changed = true;
    }
    else changed = this.vAdded.addAll(added);
    if (changed) this.vSerial++;
    return changed;
  }
  
  public boolean setVirtualContent(Set<? extends Element> removed,
    List<PointerElement> added)
  {
    // Empty input becomes null to match the stored form, so passing an empty set when nothing is
    // stored counts as no change.
    removed = removed.isEmpty() ? null : removed;
    added = added.isEmpty() ? null : added;
    boolean changed = false;
    if ( !Objects.equal(this.vRemoved, removed))
    {
      this.vRemoved = (removed != null) ? Sets.newHashSet(removed) : null;
      changed = true;
    }
    // Compares lists by order and contents. Storing [p1, p2] again is no change, while [p2, p1] is
    // a change.
    if ( !Objects.equal(this.vAdded, added))
    {
      this.vAdded = (added != null) ? Lists.newArrayList(added) : null;
      changed = true;
    }
    if (changed) this.vSerial++;
    return changed;
  }
  
  Set<Element> getRemovedVirtualContent()
  {
    if (this.vRemoved != null) return Collections.unmodifiableSet(this.vRemoved);
    else return ImmutableSet.of();
  }
  
  List<PointerElement> getAddedVirtualContent()
  {
    if (this.vAdded != null) return Collections.unmodifiableList(this.vAdded);
    else return ImmutableList.of();
  }
  
  List<Attribute> expandAttributes(List<Attribute> originalAttributes)
  {
    // The attribute view is active only while the element is expanded and at least one augmenter
    // augments its attributes.
    return new AlteredList<Attribute>(originalAttributes, -1)
    {
      protected boolean isViewEnabled()
      {
        if ( !isExpanded()) return false;
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          if (augmenter.augmentsAttributes(ExpansionSupport.this.baseElement)) return true;
        return false;
      }
      
      protected List<? extends Attribute> getAddedElements()
      {
        List<Attribute> result = Lists.newArrayList();
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          result.addAll(augmenter.getAddedAttributes(ExpansionSupport.this.baseElement));
        return result;
      }
      
      protected boolean isRemovedElement(Attribute element,
        List<? extends Attribute> added)
      {
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          if (augmenter.isRemovedAttribute(ExpansionSupport.this.baseElement, element)) { return true; }
        // An added attribute hides an original one with the same QName, so augmenters can replace
        // attribute values.
        for (Attribute addedAttribute : added)
          if (addedAttribute.getQName().equals(element.getQName())) { return true; }
        return false;
      }
    };
  }
  
  List<Node> expandContent(List<Node> originalContent)
  {

    return new AlteredList<Node>(originalContent, -1)
    {
      private int vSerialShadow;
      
      {
        // Starts level with the current serial, so a freshly built view is not dirty.
        vSerialShadow = ExpansionSupport.this.vSerial;
      }
      
      protected boolean isViewEnabled()
      {
        if ( !isExpanded()) return false;
        // Any stored virtual content turns the view on, even when no augmenter augments content.
        if (ExpansionSupport.this.vRemoved != null || ExpansionSupport.this.vAdded != null) return true;
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          if (augmenter.augmentsContent(ExpansionSupport.this.baseElement)) { return true; }
        return false;
      }
      
      protected boolean isDirty()
      {
        if (ExpansionSupport.this.vSerial > this.vSerialShadow) return true;
        else return false;
      }
      
      protected List<? extends Node> getAddedElements()
      {
        this.vSerialShadow = ExpansionSupport.this.vSerial;
        // Returns the virtual pointers first, then augmenter content in augmenter order. Reading
        // this also resyncs the shadow serial.
        List<Element> result = ExpansionSupport.this.vAdded != null ? Lists.newArrayList(ExpansionSupport.this.vAdded) : Lists.<Element> newArrayList();
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          result.addAll(augmenter.getAddedContent(ExpansionSupport.this.baseElement));
        return result;
      }
      
      protected boolean isRemovedElement(Node element,
        List<? extends Node> added)
      {
        this.vSerialShadow = ExpansionSupport.this.vSerial;
        if (ExpansionSupport.this.vRemoved != null && ExpansionSupport.this.vRemoved.contains(element)) return true;
        for (ElementAugmenter augmenter : ExpansionSupport.this.augmenters)
          if (augmenter.isRemovedContent(ExpansionSupport.this.baseElement, element)) { return true; }
        return false;
      }
    };
  }
  
  private boolean isExpanded()
  {
    // Without forcing, a detached element counts as not expanded and its views show the original
    // lists.
    if(forceExpanded)
      return true;
    @Nullable
    ExpandDocument doc = baseElement.getDocument();
    return doc != null ? doc.isExpanded() : false;
  }
}
