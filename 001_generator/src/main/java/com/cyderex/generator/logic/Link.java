/*
 * Identifies a logical link by the flow that carries it. There is a single implicit link that has
 * no element. Every explicit link holds a main flow element. A lone link needs a modeled flow and
 * is held in a weak cache, one per element. A qualified link pairs an unmodeled main element with
 * a qualifier string, and an accompanied link pairs two modeled flows. Explicit links cache the
 * main element's hash and compare only with their own subclass, so links of different kinds built
 * on the same element never compare equal.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.cyderex.model.elements.FlowElements;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.dom4j.Element;

/**
 * Models a "logical" link, either implicit or identified by a main flow element.
 */
abstract class Link {

  // Weakly cached lone links, one per main flow element
  private static final ConcurrentMap<Element, LoneLink> LONE_LINKS_CACHE = new MapMaker()
    .weakKeys()
    .weakValues()
    .concurrencyLevel(1)
    .makeMap();
  
  static Link implicit() {
    return ImplicitLink.INSTANCE;
  }
  
  static Link of(Element main) {
    // The cache is a check-then-insert without a lock. If another thread stores a link for the
    // same element first, putIfAbsent returns that link and it is used instead, so callers share
    // one instance. Guava's weakKeys makes the lookup compare keys by identity.
    LoneLink loneLink = LONE_LINKS_CACHE.get(main);
    if (loneLink == null) {
      // The constructor rejects an element that is not a modeled flow before anything is cached.
      loneLink = new LoneLink(main);
      LoneLink otherLoneLink = LONE_LINKS_CACHE.putIfAbsent(main, loneLink);
      if (otherLoneLink != null) {
        loneLink = otherLoneLink;
      }
    }
    return loneLink;
  }
  
  static Link of(Element main, String mainQualifier) {
    return new QualifiedLink(main, mainQualifier);
  }
  
  static Link of(Element main, Element companion) {
    return new AccompaniedLink(main, companion);
  }
  
  /**
   * The private constructor means only the nested classes can extend Link.
   */
  private Link() {}
  
  abstract boolean isImplicit();
  abstract Element getElem();
  abstract Element getElemOrImplicit();
  abstract String getId();
  /**
   * The no-argument form throws for the implicit link. The one-argument form takes the id that an
   * implicit link should report.
   */
  abstract String getCompundId();
  abstract String getCompundId(String implicitId);
  
  private static final class ImplicitLink extends Link {
    static final ImplicitLink INSTANCE = new ImplicitLink();
    
    private ImplicitLink() {}
    
    @Override
    boolean isImplicit() {
      return true;
    }
    
    @Override
    Element getElem() {
      throw new IllegalStateException("Link is implicit");
    }
    
    @Override
    Element getElemOrImplicit() {
      return null;
    }
    
    @Override
    String getId() {
      throw new IllegalStateException("Link is implicit");
    }
    
    @Override
    String getCompundId() {
      throw new IllegalStateException("Implicit id is required for implicit links");
    }
    
    @Override
    String getCompundId(String implicitId) {
      // A null implicit id fails here with a NullPointerException. Otherwise the caller's id is
      // returned unchanged.
      Preconditions.checkNotNull(implicitId, "Implicit id is required for implicit links");
      return implicitId;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Equality is by identity and the hash is constant, which works because only INSTANCE
      // exists.
      if (obj == this) {
        return true;
      }
      return false;
    }
    
    @Override
    public int hashCode() {
      return 0;
    }
    
    @Override
    public final String toString() {
      return "[implicit]";
    }
  }
  
  private abstract static class AbstractExplicitLink extends Link {
    final Element main;
    /**
     * Computed once from the main element. The subclasses return it as their hash and use it to
     * reject unequal links before comparing the elements.
     */
    final int hashCode;
    
    AbstractExplicitLink(Element main) {
      assert main != null;
      this.main = main;
      this.hashCode = main.hashCode();
    }
    
    @Override
    final boolean isImplicit() {
      return false;
    }
    
    @Override
    final Element getElem() {
      return main;
    }
    
    @Override
    final Element getElemOrImplicit() {
      return main;
    }
    
    @Override
    final String getId() {
      return doGetId();
    }
    
    @Override
    final String getCompundId() {
      return doGetCompoundId();
    }
    
    @Override
    final String getCompundId(String implicitId) {
      // Explicit links ignore the implicit id and always return their own compound id.
      return doGetCompoundId();
    }
    
    abstract String doGetId();

    String doGetCompoundId() {
      return doGetId();
    }
    
    @Override
    public final String toString() {
      return doGetCompoundId();
    }
  }
  
  private static class LoneLink extends AbstractExplicitLink {
    LoneLink(Element main) {
      super(main);
      // A lone link is keyed by the main element alone, so it only accepts a modeled flow.
      // Unmodeled flows need a qualifier.
      Preconditions.checkArgument(FlowElements.is(main),
        "Qualifier is required for non-modeled main flow");
    }
    
    @Override
    String doGetId() {
      return main.attributeValue("id");
    }
    
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof LoneLink)) {
        return false;
      }
      LoneLink that = (LoneLink) obj;
      if (hashCode != that.hashCode) {
        return false;
      }
      return main.equals(that.main);
    }
    
    @Override
    public int hashCode() {
      return hashCode;
    }
  }
  
  private static final class QualifiedLink extends AbstractExplicitLink {
    private final String mainQualifier;
    
    QualifiedLink(Element main, String mainQualifier) {
      super(main);
      Preconditions.checkArgument(!FlowElements.is(main),
        "Qualifier cannot be specified for modeled main flow");
      this.mainQualifier = Preconditions.checkNotNull(mainQualifier);
    }
    
    @Override
    String doGetId() {
      // String.valueOf writes "null" for a missing id, and the qualifier is appended directly.
      // Example: id "f1" with qualifier "A" gives "f1A".
      return new StringBuilder(String.valueOf(main.attributeValue("id")))
        .append(mainQualifier)
        .toString();
    }
    
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof QualifiedLink)) {
        return false;
      }
      QualifiedLink that = (QualifiedLink) obj;
      if (hashCode != that.hashCode) {
        return false;
      }
      // A qualified link is equal only when it has both the same main element and an equal
      // qualifier string.
      if (!main.equals(that.main) || !mainQualifier.equals(that.mainQualifier)) {
        return false;
      }
      return true;
    }
    
    @Override
    public int hashCode() {
      return hashCode;
    }
  }

  private static final class AccompaniedLink extends AbstractExplicitLink {
    private final Element companion;
    
    AccompaniedLink(Element main, Element companion) {
      super(main);
      Preconditions.checkArgument(FlowElements.is(main), "Qualifier is required for non-modeled main flows");
      Preconditions.checkArgument(FlowElements.is(companion), "Companion flow must always be a modeled flow");
      this.companion = companion;
    }
    
    @Override
    String doGetId() {
      // getId reports only the main flow's id, while the compound id also names the companion.
      return main.attributeValue("id");
    }
    
    @Override
    String doGetCompoundId() {
      // Example: main id "f1" and companion id "f2" give the compound id "f1+f2".
      return new StringBuilder(String.valueOf(main.attributeValue("id")))
        .append('+')
        .append(companion.attributeValue("id"))
        .toString();
    }
    
    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof AccompaniedLink)) {
        return false;
      }
      AccompaniedLink that = (AccompaniedLink) obj;
      if (hashCode != that.hashCode) {
        return false;
      }
      if (!main.equals(that.main) || !companion.equals(that.companion)) {
        return false;
      }
      return true;
    }
    
    @Override
    public int hashCode() {
      return hashCode;
    }
  }
  
  static List<Element> toMainFlowsList(List<Link> links) {
    List<Element> result = Lists.newArrayListWithExpectedSize(links.size());
    for (Link link : links) {
      // The implicit link contributes null, so the list keeps one entry per link and the same
      // order.
      result.add(link.getElemOrImplicit());
    }
    return result;
  }
}
