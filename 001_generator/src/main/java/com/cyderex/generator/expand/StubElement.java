/*
 * Subclasses supply storage through four abstract hooks: the parent branch, the name, the
 * attribute list and the content list. Every dom4j list entry point routes to the two list hooks,
 * including the internal create methods, and these are final so subclasses cannot bypass them.
 * Reads of parent and document are derived from the intercepted branch. Bulk setters change the
 * lists the hooks return in place, while parent, document and name cannot be set.
 */
package com.cyderex.generator.expand;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.AbstractElement;

/**
 * Purpose: Provides a stub implementation of the base element type for all
 * {@link ExpandDocument} implementations.
 * 
 * Description: The element has no storage of its own: its parent, name,
 * attributes and content are obtained through the intercept methods, while
 * any attempt to set its parent, document or name throws an
 * {@link UnsupportedOperationException}.
 */
abstract class StubElement 
	extends AbstractElement 
{

	private static final long serialVersionUID = 516402917738920862L;
	
	/**
	 * Size hints passed to the list hooks when dom4j gives no count, e.g. attributeList() asks for
	 * 10 and contentList() for 5.
	 */
	private static final int DEFAULT_ATTRIBUTE_LIST_SIZE = 10;
	private static final int DEFAULT_CONTENT_LIST_SIZE = 5;
	
	@Override
	@Nullable
	public Element getParent() {
		// A Document or null branch both give null here, so a root stub reports no parent element.
		Branch parent = interceptParentBranch();
		return parent instanceof Element ? 
				(Element)parent : null;
	}

	@Override
	public void setParent(Element parent) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
	}

	@Override
	@Nullable
	public Document getDocument() {
		// When the branch is an element, the document is found by delegating up the parent chain
		// one level at a time.
		Branch parent = interceptParentBranch();
		if (parent instanceof Document) {
			return (Document)parent;
		} 
		if (parent instanceof Element) {
			return ((Element)parent).getDocument();
		}
		return null;
	}

	@Override
	public void setDocument(Document document) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
	}
	

	@Override
	public boolean supportsParent() {
		return true;
	}

	@Override
	public QName getQName() {
		return interceptQName();
	}

	@Override
	public void setQName(QName qname) {
		throw new UnsupportedOperationException("Unable to modify an element with no storage");
		
	}
	
	@Override
	public final List<Attribute> attributes() {
		// Wraps the hook's list rather than returning it directly, so each call builds a new
		// ContentListFacade2 over the current intercepted list.
		return new ContentListFacade2<Attribute>(this, attributeList()).asList();
	}
	
	@Override
	protected final List<Attribute> attributeList() {
		return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
	}

	@Override
	protected final List<Attribute> attributeList(int attributeCount) {
		return interceptAttributeList(attributeCount);
	}
	
	@Override
	public final void setAttributes(@Nullable List attributes) {
		// The hook's own list is cleared and refilled, so a null argument leaves it empty rather
		// than replacing it.
		List<Attribute> attrs = interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
		attrs.clear();
		if (attributes != null) {
			attrs.addAll(attributes);
		}
	}

	@Override
	public final List<Node> content() {
		return new ContentListFacade2<Node>(this, contentList()).asList();
	}
	
	@Override
	protected final List<Node> contentList() {
		return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
	}
	
	@Override
	public final void clearContent() {
		List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
		nodes.clear();
	}
	
	@Override
	public final void setContent(@Nullable List content) {
		// Same in-place clear and refill as setAttributes, applied to the content hook's list.
		List<Node> nodes = interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
		nodes.clear();
		if (content != null) {
			nodes.addAll(content);
		}
	}
	
	@Nullable
	protected abstract Branch interceptParentBranch();	
	
	protected abstract QName interceptQName();

	/**
	 * Routing dom4j's internal list creation to the hook means no separate storage list is ever
	 * allocated by this class.
	 */
	@Override
	protected final List<Attribute> createAttributeList() {
		return interceptAttributeList(DEFAULT_ATTRIBUTE_LIST_SIZE);
	}

	@Override
	protected final List<Attribute> createAttributeList(int size) {
		return interceptAttributeList(size);
	}
	
	protected abstract List<Attribute> interceptAttributeList(int attributeCount);

	@Override
	protected final List<Node> createContentList() {
		return interceptContentList(DEFAULT_CONTENT_LIST_SIZE);
	}

	@Override
	protected final List<Node> createContentList(int size) {
		return interceptContentList(size);
	}
	
	protected abstract List<Node> interceptContentList(int contentCount);


}
