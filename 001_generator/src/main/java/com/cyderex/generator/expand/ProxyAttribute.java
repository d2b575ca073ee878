/*
 * Read-through attribute view that asks the wrapped attribute for its name and value on every
 * call, so later changes to that attribute show here; ProxyElement hands these out in place of
 * real attributes.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.dom4j.tree.AbstractAttribute;

final class ProxyAttribute extends AbstractAttribute {
    private static final long serialVersionUID = -1419150416240306448L;
    
    private final Attribute delegate;
    
    public ProxyAttribute(final Attribute delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public QName getQName() {
        return this.delegate.getQName();
    }

    @Override
    public String getValue() {
        return this.delegate.getValue();
    }   
}
