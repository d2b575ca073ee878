/*
 * Checks that the resolver lets a validating SAX reader parse Commons Validator rules without
 * reaching the system id given in the DOCTYPE.
 */
package com.cyderex.generator.resolvers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class CommonsValidatorEntityResolverTest {

	/** The system id points nowhere: the DTD must come from the class path. */
	private static final String RULES = "<?xml version='1.0'?>\n"
			+ "<!DOCTYPE form-validation PUBLIC"
			+ " '-//Apache Software Foundation//DTD Commons Validator Rules Configuration 1.1.3//EN'"
			+ " 'http://unreachable.invalid/dtds/validator_1_1_3.dtd'>\n"
			+ "<form-validation><formset><form name='login'>"
			+ "<field property='user' depends='required'/></form></formset></form-validation>";

	@Test
	public void parsesValidatorRulesOfflineAndValidates() throws Exception {
		// true turns on DTD validation, so the DTD must be resolved for the parse to succeed.
		SAXReader reader = new SAXReader(true);
		reader.setEntityResolver(CommonsValidatorEntityResolver.INSTANCE);
		Document doc = reader.read(new StringReader(RULES));
		// Reading an attribute value confirms the whole document was parsed.
		assertEquals("required", doc.valueOf("//field/@depends"));
	}

}
