/*
 * Creates expanded documents and the node types that make them up. Loading the class registers a
 * Groovy metaclass wrapper for every element class it can produce. Real elements and proxies get
 * their augmenter lists from the ExpandStrategy: real augmenters for elements made by
 * createElement, virtual ones for proxies. Non-element dom4j nodes are wrapped in matching proxy
 * types, and a node that is already a proxy is returned unchanged. Ghost nodes come from an inner
 * DocumentFactory that sends dom4j's generic creation calls to this factory's ghost methods and
 * shares its XPath namespace map.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassRegistry;
import groovy.runtime.metaclass.org.dom4j.tree.DefaultElementMetaClass;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

/** A factory for expanded documents and their nodes. */
public class ExpandDocumentFactory extends DocumentFactory {

  private static final long serialVersionUID = 917598387795059975L;

  /**
   * Element classes whose Groovy metaclass is replaced by the next static block; it must be built
   * first, and static blocks run in source order.
   */
  private static final Set<Class<? extends Element>> ELEMENT_CLASSES;

  static {
    final ImmutableSet.Builder<Class<? extends Element>> set = ImmutableSet.builder();
    set.add(ExpandedElement.class);
    set.add(PointerElement.class);
    set.add(ProxyNonRoot.class);
    set.add(ProxyRoot.class);
    set.add(GhostElement.class);
    set.add(GhostRoot.class);
    ELEMENT_CLASSES = set.build();
  }

  static {
    MetaClassRegistry registry = GroovySystem.getMetaClassRegistry();
    for (Class<? extends Element> elementClass : ELEMENT_CLASSES) {
      try {
        // The metaclass already registered is wrapped rather than discarded, so it is passed to
        // DefaultElementMetaClass; any failure aborts class initialization.
        MetaClass previousMetaClass = registry.getMetaClass(elementClass);
        InvokerHelper.getMetaRegistry().setMetaClass(elementClass,new DefaultElementMetaClass(previousMetaClass));
      } catch (Exception e) {
        throw new RuntimeException("Unable to register metaclass for element class "+elementClass.getName(),e);
      }
    }
  }
  private final ExpandStrategy expandStrategy;

  private final DocumentFactory ghostFactory;
  private final ExpansionState defaultExpansionState;

  /**
   * Both arguments are required; the ghost factory is an inner instance, so every ghost node it
   * makes goes through this factory's ghost methods.
   */
  public ExpandDocumentFactory(ExpandStrategy expandStrategy, ExpansionState defaultExpansionState) {
    this.expandStrategy = Preconditions.checkNotNull(expandStrategy);
    ghostFactory = new GhostFactory();
    this.defaultExpansionState =  Preconditions.checkNotNull(defaultExpansionState);
  }

  @Override
  public ExpandDocument createDocument() {
    // Every document shares this factory's strategy and default expansion state, and gets this
    // factory as its own.
    return new ExpandedDocument(expandStrategy, defaultExpansionState, this);
  }
  
  // ===== Node creation =============================================================================================
  @Override
  public RealElement createElement(final QName qname) {
    // The strategy returns the augmenters for this qname, or the any-qname list if none are
    // registered for it, already sorted by ascending priority.
    List<? extends ElementAugmenter> augmenters = expandStrategy.getRealAugmenters(qname);
    return new ExpandedElement(qname, augmenters);
  }

  PointerElement createPointerElement(final CommonElement sourceElement, final CommonElement pointedElement,
      final Context addedContext) {
    // The pointer's parent is the source element, while the element it points at stays where it
    // is.
    PointerElement pointer = new PointerElement(pointedElement, addedContext);
    pointer.setParent(sourceElement);
    return pointer;
  }

  ProxyRoot createProxyRoot(CommonElement pointedElement, Context addedContext, CommonElement apparentParent) {
    // Proxies are augmented by virtual augmenters chosen by the pointed element's qname; this
    // overload and the next differ only in the type of the apparent parent.
    List<? extends ElementAugmenter> augmenters = expandStrategy.getVirtualAugmenters(pointedElement.getQName());
    return new ProxyRoot(pointedElement, apparentParent, augmenters, addedContext);
  }

  ProxyRoot createProxyRoot(CommonElement pointedElement, Context addedContext, ProxyElement apparentParent) {
    List<? extends ElementAugmenter> augmenters = expandStrategy.getVirtualAugmenters(pointedElement.getQName());
    return new ProxyRoot(pointedElement, apparentParent, augmenters, addedContext);
  }

  ProxyNonRoot createProxy(CommonElement real, ProxyRoot proxyRoot) {
    // A non-root proxy is tied to its proxy root and takes virtual augmenters for the real
    // element's qname.
    List<? extends ElementAugmenter> augmenters = expandStrategy.getVirtualAugmenters(real.getQName());
    return new ProxyNonRoot(real, proxyRoot, augmenters);
  }

  ProxyAttribute createProxy(Attribute real) {
    // An attribute that is already a proxy is returned as is, so proxying twice never nests
    // wrappers; the other createProxy overloads follow the same rule.
    if (real instanceof ProxyAttribute) {
      return (ProxyAttribute) real;
    } else {
      return new ProxyAttribute(real);
    }
  }

  ProxyText createProxy(Text real) {
    if (real instanceof ProxyText) {
      return (ProxyText) real;
    } else {
      return new ProxyText(real);
    }
  }

  ProxyCDATA createProxy(CDATA real) {
    if (real instanceof ProxyCDATA) {
      return (ProxyCDATA) real;
    } else {
      return new ProxyCDATA(real);
    }
  }

  ProxyEntity createProxy(Entity real) {
    if (real instanceof ProxyEntity) {
      return (ProxyEntity) real;
    } else {
      return new ProxyEntity(real);
    }
  }

  ProxyProcessingInstruction createProxy(ProcessingInstruction real) {
    if (real instanceof ProxyProcessingInstruction) {
      return (ProxyProcessingInstruction) real;
    } else {
      return new ProxyProcessingInstruction(real);
    }
  }

  ProxyComment createProxy(Comment real) {
    if (real instanceof ProxyComment) {
      return (ProxyComment) real;
    } else {
      return new ProxyComment(real);
    }
  }

  DocumentFactory getGhostFactory() {
    return ghostFactory;
  }

  GhostAttribute createGhostAttribute(QName qname, String value) {
    return new GhostAttribute(qname, value);
  }

  GhostElement createGhostElement(final QName qname) {
    return new GhostElement(qname);
  }

  GhostRoot createGhostRoot(QName qname, Context context) {
    return new GhostRoot(qname, context);
  }

  // - GhostFactory --------------------------------------------------------------------------------------------------
  private final class GhostFactory extends DocumentFactory {

    private static final long serialVersionUID = -3522876441058186141L;

    @Override
    public Attribute createAttribute(final Element owner, final QName qname, final String value) {
      // The owner is ignored and no parent is set here; callers such as
      // ElementAugmenter.makeAttribute set the parent themselves.
      return createGhostAttribute(qname, value);
    }

    public Attribute createAttribute(final Element owner, final String name, final String text) {
      // A plain name becomes a QName with no namespace.
      return createGhostAttribute(QName.get(name), text);
    }

    @Override
    public Element createElement(final QName qname) {
      return createGhostElement(qname);
    }

    @Override
    public Element createElement(final String name) {
      return createGhostElement(QName.get(name));
    }

    public Element createElement(final String qualifiedName, final String namespaceURI) {
      return createGhostElement(QName.get(qualifiedName, namespaceURI));
    }
    
    @SuppressWarnings("rawtypes")
    public void setXPathNamespaceURIs(final Map namespaceURIs) {
      // Namespace URIs are stored on the outer factory, so XPath set up through either factory
      // sees the same map.
      ExpandDocumentFactory.this.setXPathNamespaceURIs(namespaceURIs);
    }

    @SuppressWarnings("rawtypes")
    public Map getXPathNamespaceURIs() {
      return ExpandDocumentFactory.this.getXPathNamespaceURIs();
    }
  }
}
