/*
 * Comment view that reports itself read-only and reads its text from the wrapped comment each time
 * it is asked.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.AbstractComment;
import org.dom4j.tree.DefaultText;

final class ProxyComment extends AbstractComment {
    private static final long serialVersionUID = -2427609393799261612L;
    
    private final Comment delegate;
    
    public ProxyComment(final Comment delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getText() {
        return this.delegate.getText();
    }    
    
    @Override
    protected Node createXPathResult(final Element parent) {
        // XPath results are plain text nodes under the given parent holding the delegate's text at
        // the time of the call.
        return new DefaultText(parent, this.delegate.getText());
    }
}
