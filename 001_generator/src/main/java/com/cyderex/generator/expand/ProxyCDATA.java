/*
 * CDATA view whose text is read from the wrapped section on every call.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractCDATA;
import org.dom4j.tree.DefaultText;

final class ProxyCDATA extends AbstractCDATA {
    private static final long serialVersionUID = -610700442262354045L;
    
    private final CDATA delegate;
    
    public ProxyCDATA(final CDATA delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public String getText() {
        return this.delegate.getText();
    }

    @Override
    protected Node createXPathResult(final Element parent) {
        // XPath results get a plain text node carrying the delegate's current text and attached to
        // the given parent, not a CDATA node or this proxy.
        return new DefaultText(parent, this.delegate.getText());
    }
}
