/*
 * Keeps an element's name, parent branch, attributes and content in its own fields, and hands them
 * out through the interceptor overrides. Each value passes through a protected provide hook that
 * subclasses can override. The two lists are created lazily, the first time they are asked for.
 * resetLists rebuilds both lists through the hooks while keeping their contents.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

abstract class ConcreteElement extends StubElement {
	
	private static final long serialVersionUID = -4841377881111969796L;
	
	
	private QName qname;
	
	/**
	 * Holds either the parent Element or the owning Document, whichever was set last. The two are
	 * never stored together.
	 */
	@Nullable
	private Branch parentBranch = null;
	
	@Nullable
	private List<Attribute> attributes = null;

	@Nullable
	private List<Node> content = null;
	
	
	protected ConcreteElement(QName qname) {
		this.qname = Preconditions.checkNotNull(qname);
	}
	
	
	/**
	 * Copies each list into a fresh list from the provide hooks, so a subclass can change the list
	 * type. An empty or absent list becomes null and is created again on next use.
	 */
	protected final void resetLists() {
		final List<Attribute> attributesShadow = attributes;
		attributes = null;
		if (attributesShadow != null && !attributesShadow.isEmpty()) {
			attributes = provideAttributeList(attributesShadow.size());
			attributes.addAll(attributesShadow);
		}
		
		final List<Node> contentShadow = content;
		content = null;
		if (contentShadow != null && !contentShadow.isEmpty()) {
			content = provideContentList(contentShadow.size());
			content.addAll(contentShadow);
		}
	}
	
// Properties ======================================================================================

	@Override
	public void setParent(Element parent) {
		// A null parent clears the field only when it currently holds an Element. Clearing the
		// parent therefore leaves the owning Document in place.
		if(parentBranch instanceof Element || parent != null) {
			parentBranch = parent;
		}
	}
	
	@Override
	public void setDocument(Document document) {
		// The mirror of setParent: a null document clears the field only when it holds a Document.
		if(parentBranch instanceof Document || document != null) {
			parentBranch = document;
		}
	}

	@Override
	public void setQName(QName qname) {
		this.qname = Preconditions.checkNotNull(qname);
	}
	
// Property interceptor ============================================================================

	@Override
	protected final Branch interceptParentBranch() {
		return provideParentBranch(parentBranch);
	}
	
	@Override
	protected final QName interceptQName() {
		return provideQName(qname);
	}
	
// List creators ===================================================================================

	@Override
	protected final List<Attribute> interceptAttributeList(int size) {
		// The size hint is used only on the first call, as the capacity. Later calls return the
		// same list.
		if (attributes == null) {
			attributes = provideAttributeList(size);
		}
		return attributes;
	}

	@Override
	protected final List<Node> interceptContentList(int size) {
		if (content == null) {
			content = provideContentList(size);
		}
		return content;
	}

// Subclass overrides ==============================================================================

	@Nullable
	protected Branch provideParentBranch(@Nullable Branch originalParentBranch) {
		return originalParentBranch;
	}
	
	
	protected QName provideQName(QName originalQName) {
		return originalQName;
	}
	
	
	protected List<Attribute> provideAttributeList(int size) {
		return Lists.newArrayListWithCapacity(size);
	}

	
	protected List<Node> provideContentList(int size) {
		return Lists.newArrayListWithCapacity(size);
	}

}
