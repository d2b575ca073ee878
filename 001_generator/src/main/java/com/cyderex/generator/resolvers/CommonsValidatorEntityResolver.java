/*
 * Resolves the Commons Validator 1.1.3 rules DTD, by its public identifier, to a resource loaded
 * relative to the runtime class's package, so that DTD is read locally.
 */
package com.cyderex.generator.resolvers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommonsValidatorEntityResolver implements EntityResolver {

	public final static EntityResolver INSTANCE = new CommonsValidatorEntityResolver();

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		if ("-//Apache Software Foundation//DTD Commons Validator Rules Configuration 1.1.3//EN".equals(publicId)) {
			final InputStream in = getClass().getResourceAsStream("validator_1_1_3.dtd");
			return new InputSource(in);
		}
		// Returning null makes the SAX parser resolve every other entity in its own default way.
		return null;
	}

}
