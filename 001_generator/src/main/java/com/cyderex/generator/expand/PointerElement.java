/*
 * Represents, inside a real element's content, a reference to another real element together with a
 * non-empty added context. It cannot be named, navigated or attached to a document: those calls
 * throw, and its document is reached only through the real parent recorded by setParent.
 * ProxyElement and other callers turn it into a PointerImpl whose source is that parent, either
 * one at a time or as a lazily converted list.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

final class PointerElement extends StubElement {
    private static final long serialVersionUID = -6358401804190268428L;
    
    /**
     * Compared by identity in equals, so pointers to two distinct element objects differ even if
     * their XML is equal.
     */
    private final CommonElement pointedElement;
    private final Context addedContext;
    /**
     * Set only through setParent and handed to the base class by interceptParentBranch; null while
     * the pointer is detached.
     */
    @Nullable private CommonElement parentElement = null;
    
    PointerElement(final CommonElement pointedElement, final Context addedContext) {
        // A null context fails here with a NullPointerException from isEmpty, not with the
        // argument message.
        checkArgument(!addedContext.isEmpty(), "Added context cannot be empty.");
        this.pointedElement = checkNotNull(pointedElement);
        this.addedContext = addedContext;
    }
    
    @Override
    public void setParent(@Nullable final Element parent) {
        // Only real elements may own a pointer; null detaches it.
        checkArgument(parent == null || parent instanceof CommonElement, "Pointer elements must have a real element as parent");
        this.parentElement = (CommonElement)parent;
    }
    
    @Nullable
    @Override
    public CommonElement getParent() {
        return (CommonElement)super.getParent();
    }
    
    @Override
    public void setDocument(@Nullable final Document document) {
        throw new UnsupportedOperationException("Pointer element cannot be used as document elements");
    }
    
    @Nullable
    @Override
    public ExpandedDocument getDocument() {
        // Without a parent there is no document, so null is returned.
        CommonElement parent = getParent();
        return (parent != null) ? parent.getDocument() : null;
    }
    
    @Override
    protected Branch interceptParentBranch() {
        return parentElement;
    }
    
    @Override
    protected QName interceptQName() {
        throw new UnsupportedOperationException("Pointer elements cannot be navigated directly");
    }
    
    @Override
    protected List<Attribute> interceptAttributeList(final int size) {
        throw new UnsupportedOperationException("Pointer elements cannot be navigated directly");
    }
    
    @Override
    protected List<Node> interceptContentList(final int size) {
        throw new UnsupportedOperationException("Pointer elements cannot be navigated directly");
    }
    
    CommonElement getPointedElement() {
        return pointedElement;
    }
    
    Context getAddedContext() {
        return addedContext;
    }
    
    PointerImpl toPointer() {
        // Fails with a NullPointerException if no parent has been set, because PointerImpl
        // requires a source element.
        return new PointerImpl(getParent(), pointedElement, addedContext);
    }
    
    private static final Function<PointerElement,Pointer> TO_POINTER_FUNCTION = new Function<PointerElement,Pointer>() {
        @Override
        public Pointer apply(final PointerElement input) {
            return input.toPointer();
        }
    };

    /**
     * Returns a lazy view: each read of an entry calls toPointer again and builds a new
     * PointerImpl, and changes to the source list show through.
     */
    static List<Pointer> toPointerList(List<PointerElement> pointerElements) {
        return Lists.transform(pointerElements, TO_POINTER_FUNCTION);
    }
    
    /*
     * Overrides java.lang.Object
     */

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        // The parent takes no part in equality, so the same target and context under different
        // parents compare equal; hashCode uses the same two fields.
        if (!(obj instanceof PointerElement)) return false;
        PointerElement that = (PointerElement)obj;
        if ((this.pointedElement != that.pointedElement) || !this.addedContext.equals(that.addedContext)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(this.pointedElement, this.addedContext);
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("POINTER TO ");
        s.append(this.pointedElement.getQualifiedName());
        s.append("(id=");
        // Prints the text null when the target has no id attribute.
        s.append(this.pointedElement.attributeValue("id", "null"));
        s.append(") [addedContext=");
        s.append(ObjectUtils.toString(this.addedContext));
        s.append(']');
        return s.toString();
    }
}
