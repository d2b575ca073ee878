/*
 * Builds a dom4j tree from SAX events while passing each element to a DocumentIndexer, sharing
 * repeated attribute strings and spreading a selection flag down the tree. startDocument clears
 * the previous result and starts the indexer; each element is indexed on start and end;
 * endDocument finishes the indexer and stores its result, which getIndex then serves, so getIndex
 * fails until a document has ended.
 */
package com.cyderex.generator.xml;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.lang.StringCache;
import com.cyderex.generator.expand.GhostAttribute;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.model.query.index.DocumentIndexer;
import com.cyderex.model.query.index.Index;
import com.cyderex.model.query.index.IndexerResult;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EnhancedSAXContentHandler extends SAXContentHandler {

	private static final String SELECTED_FLAG_ATTRIBUTE = "_sel";
	private static final String SELECTED_FLAG_VALUE = "t";
	private static final String UNSELECTED_FLAG_VALUE = "f";
	private final DocumentIndexer documentAnalyzer = new DocumentIndexer();
	private final StringCache stringCache = new StringCache();
	private IndexerResult result = null;
	/**
	 * Outermost element currently marked "t"; null outside any selected subtree.
	 */
	private Element selFlagElement = null;

	public EnhancedSAXContentHandler(DocumentFactory documentFactory, ElementHandler elementHandler) {
		super(documentFactory, elementHandler);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		this.result = null;
		this.documentAnalyzer.start();
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String,
	 *      org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
			throws SAXException {
		super.startElement(namespaceURI, localName, qualifiedName, attributes);
		ElementPath stack = getElementStack();
		// The superclass has just created and pushed the element, so it is the last stack entry;
		// this must come after the super call.
		Element elem = stack.getElement(stack.size() - 1);
		internalizeStrings(elem);
		this.documentAnalyzer.startElement(elem);
		// Inside a selected subtree every new element gets "t" unless it says "f" itself; the
		// scope lasts until the marking element ends, so children of an "f" element still get "t".
		if (this.selFlagElement != null) {
			if (!UNSELECTED_FLAG_VALUE.equals(elem.attributeValue(SELECTED_FLAG_ATTRIBUTE))) {
				elem.addAttribute(SELECTED_FLAG_ATTRIBUTE, SELECTED_FLAG_VALUE);
			}
		} else {
			if (SELECTED_FLAG_VALUE.equals(elem.attributeValue(SELECTED_FLAG_ATTRIBUTE))) {
				this.selFlagElement = elem;
			}
		}
		// Copies the container's id onto its parent element.
		if (elem.getName().equals("MasterContainer")) {
			elem.getParent().addAttribute("_masterContainer", elem.attributeValue("id"));
		}
	}

	/**
	 * Replaces each attribute value with the StringCache instance so equal values share one
	 * string; virtual elements and ghost attributes are left untouched.
	 */
	private void internalizeStrings(Element element) {
		if (element instanceof VirtualElement) {
			return;
		} else {
			for (Attribute attribute : Elements.attributeIterable(element)) {
				if (!(attribute instanceof GhostAttribute)) {
					attribute.setValue(this.stringCache.getInternedString(attribute.getValue()));
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String name) throws SAXException {
		ElementPath stack = getElementStack();
		// Read before the superclass call, which pops this element off the stack.
		Element elem = stack.getElement(stack.size() - 1);
		super.endElement(namespaceURI, localName, name);
		this.documentAnalyzer.endElement(elem);
		if (elem == this.selFlagElement) {
			this.selFlagElement = null;
		}
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		this.result = this.documentAnalyzer.end();
		// Duplicates are printed to standard error; the assert stops parsing only when assertions
		// are enabled.
		if (!this.result.getDuplicatedElementIds().isEmpty()) {
			System.err.println("The following element identifiers are duplicated: " + this.result.getDuplicatedElementIds());
			assert false : "The following element identifiers are duplicated: " + this.result.getDuplicatedElementIds();
		}
	}

	/**
	 * @return the resulting index.
	 * @throws IllegalStateException
	 *           if the index is not yet available (see {@link #endDocument()})
	 */
	public Index getIndex() {
		Preconditions.checkState(this.result != null, "Element retriever is not yet available");
		return this.result.getIndex();
	}
}
