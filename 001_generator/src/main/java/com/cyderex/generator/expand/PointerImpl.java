/*
 * Immutable value describing a link from a source element to a pointed element with a non-empty
 * added context, as built by PointerElement.toPointer and ProxyNonRoot.getParentPointer. Equality
 * requires the very same source and target objects and an equal context.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;

import org.apache.commons.lang.ObjectUtils;

public final class PointerImpl implements Pointer {

    private final CommonElement sourceElement, pointedElement;
    private final Context addedContext;
    
    PointerImpl(final CommonElement sourceElement, final CommonElement pointerElement,
            final Context addedContext) {
        // Checked before the null checks, so a null context surfaces as a NullPointerException
        // from isEmpty.
        checkArgument(!addedContext.isEmpty(), "Added context cannot be empty.");
        this.sourceElement = checkNotNull(sourceElement);
        this.pointedElement = checkNotNull(pointerElement);
        this.addedContext = addedContext;
    }
    
    @Override
    public CommonElement getSourceElement() {
        return sourceElement;
    }

    @Override
    public CommonElement getPointedElement() {
        return pointedElement;
    }

    @Override
    public Context getAddedContext() {
        return addedContext;
    }
    
    /*
     * Overrides java.lang.Object
     */
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof PointerImpl)) return false;
        PointerImpl that = (PointerImpl)obj;
        // Elements are compared by reference, not by their XML content.
        if ((this.sourceElement != that.sourceElement) || (this.pointedElement != that.pointedElement)
                || !this.addedContext.equals(that.addedContext)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Leaves out the source element; this stays consistent with equals because equal pointers
        // always share target and context, though pointers that differ only by source get the same
        // hash.
        return Objects.hashCode(this.pointedElement, this.addedContext);
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("POINTER FROM ");
        s.append(this.sourceElement.getQualifiedName());
        s.append("(id=");
        // A missing id attribute prints as the text null.
        s.append(this.sourceElement.attributeValue("id", "null"));
        s.append(") TO ");
        s.append(this.pointedElement.getQualifiedName());
        s.append("(id=");
        s.append(this.pointedElement.attributeValue("id", "null"));
        s.append(") [addedContext=");
        s.append(ObjectUtils.toString(this.addedContext));
        s.append(']');
        return s.toString();
    }
}
