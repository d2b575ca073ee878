/*
 * Read-only element view that stands for a real element and presents its name, attributes and
 * content as proxies, so a real element can appear under a virtual parent with its own context.
 * Attribute and content lists are built on each request: the real list is unwrapped from any
 * facade, each entry is wrapped on read through wrapNode, and, when augmenters were given,
 * ExpansionSupport adds extra nodes. Subclasses decide the parent and the proxy root used for
 * child proxies. Copies and materialization produce ghost elements from the expand factory; while
 * materialized, the lists and the document factory come from that ghost copy instead.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.Elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Text;

abstract class ProxyElement extends StubElement implements VirtualElement {
    private static final long serialVersionUID = 621127024952059771L;
    
    /**
     * The real element shown through this proxy; it must support the parent relation and supplies
     * the document, factory and proxy retriever.
     */
    protected final CommonElement delegate;
    /**
     * Null when no augmenters were supplied, which turns off expansion and added child pointers.
     */
    @Nullable private final ExpansionSupport exps;
    /**
     * Ghost copy built by materialize; non-null exactly between materialize and dematerialize.
     */
    @Nullable private Element materializedElement = null;

    protected ProxyElement(final CommonElement delegate,
            final List<? extends ElementAugmenter> augmenters) {
        checkArgument(delegate.supportsParent(), "Delegate real element does not support the parent relationship");
        this.delegate = delegate;
        if (!augmenters.isEmpty()) {
            this.exps = new ExpansionSupport(this, augmenters, true);
        } else {
            this.exps = null;
        }
    }

    @Override
    public final boolean isReadOnly() {
        return true;
    }

    @Override
    public final DocumentFactory getDocumentFactory() {
        // Switches to the ghost factory for as long as a ghost copy exists.
        if (this.materializedElement != null) {
            return getExpandFactory().getGhostFactory();
        }
        return this.delegate.getDocument().getDocumentFactory();
    }

    protected final ExpandDocumentFactory getExpandFactory() {
        return this.delegate.getDocument().getDocumentFactory();
    }
    
    protected final ProxyRetriever getProxyRetriever() {
        return this.delegate.getDocument().getProxyRetriever();
    }

    @Override
    @Nullable
    public final ExpandedDocument getDocument() {
        return this.delegate.getDocument();
    }
    
    @Nullable
    @Override
    public final ExpandElement getParent() {
        return (ExpandElement)super.getParent();
    }

    @Nullable
    @Override
    protected abstract ExpandElement interceptParentBranch();
    
    @Override
    protected final QName interceptQName() {
        return this.delegate.getQName();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final List<Attribute> interceptAttributeList(final int size) {
        // When materialized, the copy's own attribute list is returned as is, with no wrapping or
        // expansion.
        if (this.materializedElement != null) {
            return Elements.attributes(this.materializedElement);
        }
        List<Attribute> list = Elements.<Attribute>attributes(this.delegate);
        // Reads from the list under the facade so the wrapper sees the real attributes rather than
        // the facade's view.
        if (list instanceof ContentListFacade2<?>) {
            ContentListFacade2<Attribute> typedFacade = (ContentListFacade2<Attribute>)(Object)list;
            list = (List<Attribute>)typedFacade.getBackingList();
        }
        // Wrapping happens on each read; unwrap always throws, so any operation that must turn a
        // proxy back into a real attribute fails.
        list = new WrappingList<Attribute,Attribute>(list) {
            @Override
            protected Attribute unwrap(Attribute virtual) {
                throw new UnsupportedOperationException("Unable to modify virtual proxies");
            }
            @Override
            protected Attribute wrap(final Attribute real) {
                return (Attribute)wrapNode(real);
            }
        };
        if (ProxyElement.this.exps != null) {
            list = this.exps.expandAttributes(list);
        }
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final List<Node> interceptContentList(final int size) {
        if (this.materializedElement != null) {
            List<Node> typedContent = this.materializedElement.content();
            return typedContent;
        }
        List<Node> list = this.delegate.content();
        if (list instanceof ContentListFacade2<?>) {
            ContentListFacade2<Node> typedFacade = (ContentListFacade2<Node>)(Object)list;
            list = (List<Node>)typedFacade.getBackingList();
        }
        // With pointer following on, the following view is bypassed and its internal list is
        // wrapped instead.
        if (getDocument().isFollowingPointers() && (list instanceof ExpandedElement.PointerFollowingList)) {
            list = ((ExpandedElement.PointerFollowingList)list).internal;
        }
        list = new WrappingList<Node,Node>(list) {
            @Override
            protected Node unwrap(Node virtual) {
                throw new UnsupportedOperationException("Unable to modify virtual proxies");
            }
            @Override
            protected Node wrap(final Node real) {
                return wrapNode(real);
            }
        };
        if (ProxyElement.this.exps != null) {
            list = this.exps.expandContent(list);
        }
        return list;
    }
    
    /**
     * Maps one real node to what a proxy element shows: ghost elements and attributes come back
     * unchanged, real elements become proxies under this element's content root, pointer elements
     * become root proxies in this element's context, and other node kinds become factory proxies.
     * For example a PointerElement in the content is turned into a PointerImpl whose source is its
     * parent, then resolved by retrieveRoot with getContext().
     */
    private Node wrapNode(final Node real) {
        if (real instanceof GhostElement) {
            return real;
        }
        if (real instanceof GhostAttribute) {
            return real;
        }
        if (real instanceof CommonElement) {
            return getProxyRetriever().retrieveElement((CommonElement)real, getContentProxyRoot());
        }
        if (real instanceof PointerElement) {
            return getProxyRetriever().retrieveRoot(((PointerElement)real).toPointer(), getContext());            
        }
        if (real instanceof Text) {
            return getExpandFactory().createProxy((Text)real);
        }
        if (real instanceof CDATA) {
            return getExpandFactory().createProxy((CDATA)real);
        }
        if (real instanceof Entity) {
            return getExpandFactory().createProxy((Entity)real);
        }
        if (real instanceof ProcessingInstruction) {
            return getExpandFactory().createProxy((ProcessingInstruction)real);
        }
        if (real instanceof Comment) {
            return getExpandFactory().createProxy((Comment)real);
        }
        if (real instanceof Attribute) {
            return getExpandFactory().createProxy((Attribute)real);
        }
        // Reached only by node types that none of the checks above cover.
        throw new AssertionError("Node can't be virtualized: " + real);
    }
    
    /**
     * ProxyNonRoot always returns its root here.
     */
    protected abstract Optional<ProxyRoot> getProxyRoot();
    /**
     * Root under which real child elements found in the content are proxied.
     */
    protected abstract ProxyRoot getContentProxyRoot();
    
    @Override
    public final CommonElement getRealElement() {
        return this.delegate;
    }
    
    @Override
    public final boolean isVirtual() {
        return true;
    }
    
    @Override
    public final boolean isSynthetic() {
        return false;
    }
    
    /**
     * Pointers for the virtual content added by augmenters, converted lazily; an immutable empty
     * list when there are no augmenters.
     */
    @Override
    public final List<Pointer> getChildPointers() {
        if (this.exps != null) {
            return PointerElement.toPointerList(this.exps.getAddedVirtualContent());
        }
        return ImmutableList.of();
    }
    
    /**
     * New elements created through this proxy are ghost elements, not real ones.
     */
    @Override
    protected final Element createElement(final QName qname) {
        return getExpandFactory().getGhostFactory().createElement(qname);
    }

    @Override
    protected final Element createElement(final String name) {
        return getExpandFactory().getGhostFactory().createElement(name);
    }
    
    /*
     * COPY methods
     */
    
    @Override
    public final Element clone() {
        return createCopy();
    }
    
    @Override
    public final Element createCopy() {
        ExpandDocumentFactory factory = getExpandFactory();
        QName qname = factory.createQName(getQName().getQualifiedName(), getQName().getNamespaceURI());
        // Only the top copy is a ghost root carrying this proxy's context; nested proxies are
        // copied as plain ghost elements.
        Element copy = factory.createGhostRoot(qname, getContext());
        this.populateCopy(copy, factory);
        return copy;
    }
    
    private Element createCopyAsNonRoot(final ExpandDocumentFactory factory) {
        QName qname = factory.createQName(getQName().getQualifiedName(), getQName().getNamespaceURI());
        Element copy = factory.createGhostElement(qname);
        this.populateCopy(copy, factory);
        return copy;
    }
    
    /**
     * Attributes become ghost attributes with the same name and value; nested proxy elements are
     * copied recursively as non-roots, and every other node is cloned.
     */
    private void populateCopy(final Element copy, final ExpandDocumentFactory factory) {
        for (Attribute attr : Elements.attributeIterable(this)) {
            copy.add(factory.createGhostAttribute(attr.getQName(), attr.getValue()));
        }
        for (Node node : this.content()) {
            if (node instanceof ProxyElement) {
                copy.add(((ProxyElement)node).createCopyAsNonRoot(factory));
            } else {
                copy.add((Node)node.clone());
            }
        }
    }
    
    /*
     * MATERIALIZATION methods
     */

    @Override
    public final void materialize() {
        checkState(this.materializedElement == null, "Element is already materialized");
        if (this.materializedElement == null) {
            // The copy is a ghost root with this context and is given this proxy's parent; from
            // now on both list methods and getDocumentFactory read from the copy.
            this.materializedElement = createCopy();
            this.materializedElement.setParent(getParent());
        }
    }

    @Override
    public final void dematerialize() {
        checkState(this.materializedElement != null, "Element is not materialized");
        // Detaches the copy before dropping it, after which both lists are again built from the
        // real element.
        this.materializedElement.setParent(null);
        this.materializedElement = null;
    }

    /*
     * Overrides java.lang.Object
     */

    @Override
    public String toString() {
        return ExpandedDocument.toElementString(this);
    }
}
