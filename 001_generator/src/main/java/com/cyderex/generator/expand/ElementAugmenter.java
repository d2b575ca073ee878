package com.cyderex.generator.expand;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.dom4j.NodeFilter;
import org.dom4j.QName;

/**
 * Adds attributes and/or child elements to an expanded element; existing child elements and
 * attributes may be hidden.
 */
public abstract class ElementAugmenter extends AbstractElementExpander implements Comparable<ElementAugmenter> {
  
  /**
   * Default priority for the augmenter.
   *
   * The priority is used to sort augmenters by priority for the same
   * element qname to determine the augmenters execution order.
   *
   * @see Comparable
   */
  public static final int DEFAULT_PRIORITY = 0;

  /**
   * The priority of the augmenter currently running on a thread, if any.
   */
  private static final ThreadLocal<Integer> AUGMENTING = new ThreadLocal<Integer>();

  // === Fields ===
  private final boolean real;
  private final boolean virtual;
  private final @Nullable NodeFilter filter;
  private final boolean providesAttributes;
  private final boolean providesContent;
  /**
   * Set once by ExpandStrategy from creation order (0, 1, 2, ...). It orders augmenters for a
   * qname and decides which of them are visible while another one runs.
   */
  private int priority = DEFAULT_PRIORITY;

  // === Construction ================================================================================================
  protected ElementAugmenter(boolean real, boolean virtual,@Nullable NodeFilter filter) {
    this.filter = filter;
    this.real = real;
    this.virtual = virtual;

    providesAttributes = computeProvidesAttributes(this);
    providesContent = computeProvidesContent(this);
  }

  protected ElementAugmenter(boolean real, boolean virtual, QName qname, @Nullable NodeFilter filter) {
    this(real, virtual, ImmutableList.of(qname), filter);
  }

  protected ElementAugmenter(boolean real, boolean virtual, Iterable<QName> qnames, @Nullable NodeFilter filter) {
    super(qnames);
    this.filter = filter;
    this.real = real;
    this.virtual = virtual;

    providesAttributes = computeProvidesAttributes(this);
    providesContent = computeProvidesContent(this);
  }

  /**
   * Unless a subclass overrides one of the attribute hooks, the attribute entry points below never
   * call it and answer empty or false.
   */
  private static boolean computeProvidesAttributes(final ElementAugmenter augmenter) {
    if (isOverriddenMethod(augmenter, "provideAddedAttributes", ExpandElement.class)
        || isOverriddenMethod(augmenter, "determineRemovedAttribute", ExpandElement.class, Attribute.class)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same rule as for attributes, applied to the content hooks.
   */
  private static boolean computeProvidesContent(final ElementAugmenter augmenter) {
    if (isOverriddenMethod(augmenter, "provideAddedContent", ExpandElement.class)
        || isOverriddenMethod(augmenter, "determineRemovedContent", ExpandElement.class, Node.class)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether a subclass of this class, up to the receiver's class, declares the given method.
   */
  private static boolean isOverriddenMethod(final ElementAugmenter receiver, final String name,
      final Class<?>... parameterTypes) {
    // Starts at the runtime class and walks up, stopping before ElementAugmenter so its default
    // hooks never count. Name and parameter types must match exactly; an overload with other
    // parameter types is not detected.
    try {
      Class<?> clazz = receiver.getClass();
      while (true) {
        try {
          clazz.getDeclaredMethod(name, parameterTypes);
          return true;
        } catch (NoSuchMethodException e) {
          if ((clazz = clazz.getSuperclass()) == ElementAugmenter.class) {
            return false;
          }
        }
      }
    } catch (Exception e) {
      // A reflection failure, such as a SecurityException, fails the assertion when assertions are
      // enabled and otherwise counts as not overridden.
      assert false;
      return false;
    }
  }

  void setPriority(int priority) {
    this.priority = priority;
  }

  // ===== Accessors =================================================================================================
  /**
   * True for real expansions, false otherwise.
   *
   */
  public final boolean isReal() {
    return real;
  }

  /**
   * True for virtual expansions, false otherwise.
   *
   */
  public final boolean isVirtaul() {
    return virtual;
  }
  
  /**
   * Determines whether this augmenter affects the specified element's attributes.
   *
   * @param target element to inspect
   * @return true, iff this augmenter provides a set of added or removed attributes for the given element
   */
  public final boolean augmentsAttributes(final ExpandElement target) {
    // Answers only whether the filter matches, not whether any attribute is actually added or
    // removed.
    if (providesAttributes && !isInvisible()) {
      // Records this priority for the thread while subclass code runs. The finally block restores
      // the caller's value, which is null at the outermost call, so nested calls unwind correctly.
      Integer oldPriority = setThreadPriority();
      try {
        return appliesToInternal(target);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return false;
    }
  }

  /**
   * Return the attributes this augmenter adds to the 'target'.
   * <p>The 'target' will not be modified, in particular, the new
   * attributes will not be added to the 'target' object.
   *
   * @param target the ExpandElement to be augmented with new element
   *         are going to be added; 'target' is not modified.
   * @return the List of the attributes that this augmenter adds.
   */
  public final List<GhostAttribute> getAddedAttributes(final ExpandElement target) {
    if (providesAttributes && !isInvisible()) {
      Integer oldPriority = setThreadPriority();
      try {
        return provideAddedAttributes(target);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * Method to determine if a given 'attribute' of the 'target'
   * will be removed by this augmenter.
   *
   * @param target the ExpandElement to be augmented.
   * @param attribute the attribute for which one needs to figure out if
   *        it will be removed.
   * @return true if 'attribute' is removed by this augmenter, false otherwise.
   */
  public final boolean isRemovedAttribute(final ExpandElement target, final Attribute attribute) {
    if (providesAttributes && !isInvisible()) {
      Integer oldPriority = setThreadPriority();
      try {
        return determineRemovedAttribute(target, attribute);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return false;
    }
  }

  /**
   * Return the attributes this augmenter adds to the 'target'.
   * <p>The 'target' will not be modified, in particular, the new
   * attributes will not be added to the 'target' object.
   *
   * @param target the ExpandElement to be augmented with new element
   *         are going to be added; 'target' is not modified.
   * @return the List of the attributes that this augmenter adds.
   */
  protected List<GhostAttribute> provideAddedAttributes(final ExpandElement target) {
    return ImmutableList.of();
  }

  /**
   * Method to determine if a given 'attribute' of the 'target'
   * will be removed by this augmenter.
   *
   * @param target the ExpandElement to be augmented.
   * @param attribute the attribute for which one needs to figure out if
   *        it will be removed.
   * @return true if 'attribute' is removed by this augmenter, false otherwise.
   */
  protected boolean determineRemovedAttribute(final ExpandElement target, final Attribute attribute) {
    return false;
  }

  // ===== Validation ================================================================================================
  /**
   * Determines whether this augmenter affects the specified element's content, i.e. child pointers or children nodes.
   *
   * @param el element to inspect
   * @return true, iff this augmenter provides a set of added or removed child nodes for the given element
   */
  public final boolean augmentsContent(ExpandElement el) {
    if (providesContent && !isInvisible()) {
      Integer oldPriority = setThreadPriority();
      try {
        return appliesToInternal(el);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return false;
    }
  }
  
  /**
   * Return the content this augmenter adds to the 'target'.
   * <p>The 'target' will not be modified, in particular, the new
   * nodes will not be added to the 'target' object.
   *
   * @param target the ExpandElement to be augmented with new element
   *         are going to be added; 'target' is not modified.
   * @return the List of the child node that this augmenter adds.
   */
  public final List<GhostElement> getAddedContent(final ExpandElement target) {
    if (providesContent && !isInvisible()) {
      Integer oldPriority = setThreadPriority();
      try {
        return provideAddedContent(target);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * Method to determine if a given 'node' of the 'target'
   * will be removed by this augmenter.
   *
   * @param target the ExpandElement to be augmented.
   * @param node the node for which one needs to figure out if
   *        it will be removed.
   * @return true if 'node' is removed by this augmenter, false otherwise.
   */
  public final boolean isRemovedContent(final ExpandElement target, final Node node) {
    if (providesContent && !isInvisible()) {
      Integer oldPriority = setThreadPriority();
      try {
        return determineRemovedContent(target, node);
      } finally {
        resetThreadPriority(oldPriority);
      }
    } else {
      return false;
    }
  }

  /**
   * Return the content this augmenter adds to the 'target'.
   * <p>The 'target' will not be modified, in particular, the new
   * nodes will not be added to the 'target' object.
   *
   * @param target the ExpandElement to be augmented with new element
   *         are going to be added; 'target' is not modified.
   * @return the List of the child node that this augmenter adds.
   */
  protected List<GhostElement> provideAddedContent(final ExpandElement target) {
    return ImmutableList.of();
  }

  /**
   * Method to determine if a given 'node' of the 'target'
   * will be removed by this augmenter.
   *
   * @param target the ExpandElement to be augmented.
   * @param node the node for which one needs to figure out if
   *        it will be removed.
   * @return true if 'node' is removed by this augmenter, false otherwise.
   */
  protected boolean determineRemovedContent(final ExpandElement target, final Node node) {
    return false;
  }

  /**
   * Unlike augmentsAttributes and augmentsContent, this ignores which hooks are overridden and
   * checks only visibility and the filter.
   */
  public final boolean appliesTo(ExpandElement element) {
    if (isInvisible()) {
      return false;
    } else {
      Integer oldPriority = setThreadPriority();
      try {
        return appliesToInternal(element);
      } finally {
        resetThreadPriority(oldPriority);
      }
    }
  }

  private boolean appliesToInternal(ExpandElement element) {
    // A null filter matches every element.
    if (filter != null && !filter.matches(element)) {
      return false;
    } else {
      return true;
    }
  }
  
  // ===== Node Creation =============================================================================================
  /**
   * Creates a ghost attribute with the provided local name and value.
   *
   * @param localName name of the attribute to create
   * @param value value
   * @param owner the element owning the attribute
   * @return the attribute
   */
  protected final GhostAttribute makeAttribute(String localName, @Nullable String value, ExpandElement owner) {
    QName qNameObj = getDocumentFactory(owner).createQName(localName);
    return makeAttribute(qNameObj, value, owner);
  }

  /**
   * Sets only the parent reference; this method does not add the attribute to the owner.
   */
  protected final GhostAttribute makeAttribute(QName qname, @Nullable String value, ExpandElement owner) {
    GhostAttribute result = getDocumentFactory(owner).createGhostAttribute(qname, value);
    result.setParent(owner);
    return result;
  }

  protected final GhostElement makeElement(String localName, ExpandElement parent) {
    QName qNameObj = getDocumentFactory(parent).createQName(localName);
    return makeElement(qNameObj, parent);
  }

  /**
   * Sets only the parent reference; this method does not add the element to the parent's content.
   */
  protected final GhostElement makeElement(QName qName, ExpandElement parent) {
    GhostElement result = getDocumentFactory(parent).createGhostElement(qName);
    result.setParent(parent);
    return result;
  }

  // ===== Comparable ================================================================================================  
  @Override
  public int compareTo(ElementAugmenter o) {
    // Ascending priority, so earlier-created augmenters sort first. Priorities from ExpandStrategy
    // run from 0 upward, which keeps the difference within int range.
    return priority - o.priority;
  }

  /**
   * Hidden while an augmenter with the same or a lower priority runs on this thread. While
   * priority 3 runs, only augmenters 0..2 are visible, never itself, which stops it recursing into
   * its own hooks through nested lookups.
   */
  private boolean isInvisible() {
    Integer currentPriority = AUGMENTING.get();
    if (currentPriority != null && currentPriority.compareTo(priority) <= 0) {
      return true;
    } else {
      return false;
    }
  }

  private Integer setThreadPriority() {
    Integer oldPriority = AUGMENTING.get();
    AUGMENTING.set(priority);
    return oldPriority;
  }

  private void resetThreadPriority(Integer oldPriority) {
    AUGMENTING.set(oldPriority);
  }
}
