/*
 * Answers every entity lookup with an empty input stream, whatever the identifiers, so parsers
 * using it read external DTDs and entities as empty content.
 */
package com.cyderex.generator.resolvers;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FakeEntityResolver implements EntityResolver {

	public final static EntityResolver INSTANCE = new FakeEntityResolver();

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return new InputSource(IOUtils.toInputStream(""));
	}

}
