package com.cyderex.generator.xml;

import com.google.common.base.Preconditions;
import com.cyderex.model.query.index.Index;

import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EnhancedSAXReader extends SAXReader{

	private Index index = null;

	public EnhancedSAXReader() {
		super();
	}

	/**
	 * @param validating
	 */
	public EnhancedSAXReader(boolean validating) {
		super(validating);
	}

	/**
	 * @param factory
	 * @param validating
	 */
	public EnhancedSAXReader(DocumentFactory factory, boolean validating) {
		super(factory, validating);
	}

	/**
	 * @param factory
	 */
	public EnhancedSAXReader(DocumentFactory factory) {
		super(factory);
	}

	/**
	 * @param xmlReaderClassName
	 * @param validating
	 * @throws SAXException
	 */
	public EnhancedSAXReader(String xmlReaderClassName, boolean validating) throws SAXException {
		super(xmlReaderClassName, validating);
	}

	/**
	 * @param xmlReaderClassName
	 * @throws SAXException
	 */
	public EnhancedSAXReader(String xmlReaderClassName) throws SAXException {
		super(xmlReaderClassName);
	}

	/**
	 * @param xmlReader
	 * @param validating
	 */
	public EnhancedSAXReader(XMLReader xmlReader, boolean validating, String cacheKeyPrefix) {
		super(xmlReader, validating);
	}

	/**
	 * @param xmlReader
	 */
	public EnhancedSAXReader(XMLReader xmlReader, String cacheKeyPrefix) {
		super(xmlReader);
	}

	/**
	 * @see org.dom4j.io.SAXReader#createContentHandler(org.xml.sax.XMLReader)
	 */
	protected SAXContentHandler createContentHandler(XMLReader reader) {
		// Reset on every parse, so getIndex throws until the new document has ended.
		this.index = null;

		// The handler is a subclass so the index can be captured as soon as the document ends.
		return new EnhancedSAXContentHandler(getDocumentFactory(), getDispatchHandler()) {
			@Override
			public void endDocument() throws SAXException {
				super.endDocument();
				// This getIndex belongs to the handler, not the reader.
				EnhancedSAXReader.this.index = getIndex();
			}
		};
	}

	/**
	 * @return the index.
	 * @throws IllegalStateException
	 *           if the index is not yet available (see {@link #read(java.io.Reader)})
	 */
	public Index getIndex() {
		Preconditions.checkState(this.index != null, "Index is not yet available");
		return this.index;
	}
}
