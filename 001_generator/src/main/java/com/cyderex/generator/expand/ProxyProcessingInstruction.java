/*
 * Processing instruction view that reports itself read-only and forwards target, text and values
 * to a wrapped instruction on every call.
 */
package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.tree.AbstractProcessingInstruction;
import org.dom4j.tree.DefaultProcessingInstruction;

final class ProxyProcessingInstruction extends AbstractProcessingInstruction {
    private static final long serialVersionUID = -7390842482543056219L;

    private final ProcessingInstruction delegate;

    public ProxyProcessingInstruction(final ProcessingInstruction delegate) {
        this.delegate = checkNotNull(delegate);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getTarget() {
        return this.delegate.getTarget();
    }

    @Override
    public void setTarget(final String target) {
        // Forwards to the wrapped instruction, so the new target lands on the real node and shows
        // in every view of it.
        this.delegate.setTarget(target);
    }

    @Override
    public String getText() {
        return this.delegate.getText();
    }

    @Override
    public String getValue(final String name) {
        return this.delegate.getValue(name);
    }

    @Override
    public Map getValues() {
        // Returns whatever map the delegate returns, without copying it here.
        return this.delegate.getValues();
    }

    @Override
    protected Node createXPathResult(final Element parent) {
        // XPath results are new processing instructions under the given parent with the delegate's
        // target and text at call time.
        return new DefaultProcessingInstruction(parent, this.delegate.getTarget(), getText());
    }
}
