package com.cyderex.generator.expand;

import static com.google.common.base.Preconditions.checkNotNull;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.tree.AbstractText;
import org.dom4j.tree.DefaultText;

/**
 * Purpose: Represents a read-only proxy for a text node in an 
 * {@link ExpandDocument expand document}.
 * 
 * Description: The text is always read from the proxied text node; XPath
 * results are detached copies of that text bound to the given parent.
 */
final class ProxyText extends AbstractText {

	private static final long serialVersionUID = 3213212886493397394L;
	
	private final Text delegate;
	
	public ProxyText(Text delegate) {
		this.delegate = checkNotNull(delegate);
	}
	
	/**
	 * The proxy always reports itself as read-only.
	 */
	public boolean isReadOnly() {
		return true;
	}
	
	public String getText() {
		return delegate.getText();
	}
	
	@Override
	protected Node createXPathResult(Element parent) {
		// The copy holds the text as read at this call. Later changes to the delegate are not
		// reflected in it.
		return new DefaultText(parent, delegate.getText());
	}
}
