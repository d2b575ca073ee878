/*
 * Defines a dom4j user-data element that can only sit inside an expand tree. Its parent must be an
 * ExpandElement and its document an ExpandedDocument. It reports itself as synthetic and not
 * virtual, and it carries no parent or child pointers. The setters reject any other parent or
 * document, and that is what keeps the casts in the getters valid.
 */
package com.cyderex.generator.expand;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.util.UserDataElement;

abstract class AbstractGhostElement extends UserDataElement implements ExpandElement {
	
	private static final long serialVersionUID = 6549616195672315306L;

	protected AbstractGhostElement(QName qname) {
		super(qname);
	}


// Properties ======================================================================================

	@Override
	public final void setParent(@Nullable Element parent) {
		// A null parent is allowed so the element can be detached. Any non-null parent must be
		// expand-aware, which keeps the cast in getParent valid.
		Preconditions.checkArgument(
				parent == null || parent instanceof ExpandElement,
				"Ghost elements must have an expand-enabled element as parent"
		);
		super.setParent(parent);
	}
	
	@Override
	@Nullable
	public final ExpandElement getParent() {
		return (ExpandElement) super.getParent();
	}
	
	@Override
	public final void setDocument(@Nullable Document document) {
		// Same rule as setParent: null detaches the element, and any other document must be an
		// ExpandedDocument.
		Preconditions.checkArgument(
				document == null || document instanceof ExpandedDocument,
				"Ghost elements may only belong to expanded documents"
		);
		super.setDocument(document);
	}
	
	@Override
	@Nullable
	public final ExpandedDocument getDocument() {
		return (ExpandedDocument) super.getDocument();
	}
	
	@Override
	public final ExpandDocumentFactory getDocumentFactory() {
		// The element must be attached to a document, because the factory is read from it.
		return getDocument().getDocumentFactory();
	}
	
	@Override
	public final boolean isVirtual() {
		return false;
	}
	
	@Override
	public final boolean isSynthetic() {
		return true;
	}
	
	/**
	 * Ghost elements take no part in pointer linking, so both pointer queries return empty values.
	 */
	@Override
	public final Optional<Pointer> getParentPointer() {
		return Optional.absent();
	}

	@Override
	public final List<Pointer> getChildPointers() {
		return ImmutableList.of();
	}
	
	@Override
	public String toString() {
		return ExpandedDocument.toElementString(this);
	}
	
}
