/*
 * Entity view that reports itself read-only and takes its name and text from the wrapped entity on
 * every call.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.tree.AbstractEntity;
import org.dom4j.tree.DefaultText;

final class ProxyEntity extends AbstractEntity {
    private static final long serialVersionUID = -3850264750027473202L;
    
    private final Entity delegate;
    
    public ProxyEntity(final Entity delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getName() {
        return this.delegate.getName();
    }

    @Override
    public String getText() {
        return this.delegate.getText();
    }    
    
    @Override
    protected Node createXPathResult(final Element parent) {
        // XPath results are plain text nodes holding the entity's text under the given parent, not
        // entity nodes.
        return new DefaultText(parent, this.delegate.getText());
    }
}
