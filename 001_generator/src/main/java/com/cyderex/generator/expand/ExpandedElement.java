/*
 * Provides the document's main element type, whose attribute and content lists are wrapped in
 * ExpansionSupport views once augmenters or virtual content exist. When the document follows
 * pointers, its content list also returns pointer elements as proxy roots. Elements it creates or
 * copies come from the factory's ghost factory, so that content is built from ghost nodes.
 */
package com.cyderex.generator.expand;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.Elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

final class ExpandedElement
  extends CommonElement
{
  
  /**
   * Content list that renders pointer elements as proxy roots when pointer
   * following is enabled on the document.
   */
  final class PointerFollowingList
    extends WrappingList<Node, Node>
  {
    
    PointerFollowingList(List<Node> backingList)
    {
      super(backingList);
    }
    
    /**
     * Writing a proxy root into the list, or testing for one, throws
     * UnsupportedOperationException. Plain nodes pass through unchanged.
     */
    @Override
    protected Node unwrap(Node n)
    {
      // TODO: support proxy unwrapping
      if (n instanceof ProxyRoot) throw new UnsupportedOperationException(
          "Unable to write or test for virtual content among expanded element contents");
      return n;
    }
    
    @Override
    protected Node wrap(Node n)
    {
      // A pointer element is swapped for its proxy root only while the element is attached to a
      // document that follows pointers. Detached elements return the pointer element itself.
      if (getDocument() != null && getDocument().isFollowingPointers() && n instanceof PointerElement)
        return getDocument().getProxyRetriever()
            .retrieveRoot(((PointerElement) n).toPointer());
      else
        return n;
    }
  }
  
  private static final long serialVersionUID = -868146331393145877L;
  
  /**
   * Stays null until augmenters are given or getExpansionSupport is called. Until then the lists
   * are left unwrapped.
   */
  @Nullable
  private ExpansionSupport exps = null;
  
  ExpandedElement(QName qname, List<? extends ElementAugmenter> augmenters)
  {
    super(qname);
    if ( !augmenters.isEmpty()) this.exps = new ExpansionSupport(this, augmenters, false);
  }
  
  @Override
  protected List<Attribute> provideAttributeList(int size)
  {
    List<Attribute> list = super.provideAttributeList(size);
    if (this.exps != null) return this.exps.expandAttributes(list);
    else return list;
  }
  
  @Override
  protected List<Node> provideContentList(int size)
  {
    List<Node> list = super.provideContentList(size);
    // Pointer following is applied only on top of the expanded view, so an element without
    // expansion support never returns proxy roots.
    if (this.exps != null) return new PointerFollowingList(this.exps.expandContent(list));
    else return list;
  }
  
  @Override
  public ExpandedElement clone()
  {
    ExpandedElement clone = (ExpandedElement) super.clone();
    // shares the same ElementAugmenter-s between clones.
    if (this.exps != null) clone.exps = new ExpansionSupport(clone, this.exps.getAugmenters(), false);
    return clone;
  }
  
  protected Element createElement(QName qname)
  {
    return getDocumentFactory().getGhostFactory().createElement(qname);
  }
  
  protected Element createElement(String localName)
  {
    return getDocumentFactory().getGhostFactory().createElement(localName);
  }
  
  // copies this element and its content as ghost elements
  @Override
  public Element createCopy(){
    DocumentFactory ghostFactory = getDocumentFactory().getGhostFactory();
    //TODO recheck if it is ok to preserve namespaces
    Element ghostCopy = createElement(ghostFactory.createQName(getQName().getQualifiedName(), getQName().getNamespaceURI()));
    for (final Attribute attr : Elements.attributeIterable(this)) {
      ghostCopy.add(ghostFactory.createAttribute(ghostCopy, attr.getQName(), attr.getValue()));
    }
    for (Node node: content()) {
      if(node instanceof Element) {
        ghostCopy.add(((Element) node).createCopy());
      }else{
        ghostCopy.add((Node) node.clone());
      }
    }
    return ghostCopy;
  }

  ExpansionSupport getExpansionSupport()
  {
    if (this.exps == null)
    {
      this.exps = new ExpansionSupport(this, ImmutableList.<ElementAugmenter> of(), false);
      // rebuild the lists so that they use the new expansion support
      super.resetLists();
    }
    return this.exps;
  }
  
  @Override
  public List<Pointer> getChildPointers()
  {
    // Gives only the pointers added as virtual content by updateReplacements. Augmenter content is
    // not included.
    if (this.exps != null) return PointerElement.toPointerList(this.exps.getAddedVirtualContent());
    else return ImmutableList.of();
  }
  
}
