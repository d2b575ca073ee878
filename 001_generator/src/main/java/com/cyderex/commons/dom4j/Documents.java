package com.cyderex.commons.dom4j;

import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;

/**
 * Static utilities for parsing dom4j documents.
 */
public final class Documents {

	private Documents() {
	}

	/**
	 * Parses a document.
	 * @param source the bytes of the document
	 * @param factory the factory of the document nodes
	 * @return the parsed document
	 * @throws IOException if the bytes cannot be read
	 * @throws DocumentException if the document cannot be parsed
	 */
	public static Document parse(ByteSource source, DocumentFactory factory) throws IOException, DocumentException {
		InputStream in = source.openBufferedStream();
		try {
			return new SAXReader(factory).read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Gets a supplier of readers.
	 * @return a supplier giving a fresh {@link SAXReader} with the default factory on every call
	 */
	public static Supplier<SAXReader> newSaxReaderSupplier() {
		return new Supplier<SAXReader>() {
			@Override
			public SAXReader get() {
				return new SAXReader();
			}
		};
	}
}
