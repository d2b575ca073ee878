/*
 * Tests collecting the schemas that a WSDL reaches, directly by import and through includes,
 * reported as paths that begin with the project folder name.
 */
package com.cyderex.generator.helpers;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportResolverHelperTest {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectsSchemasImportedByWsdlAndTheirIncludes() throws Exception {
		// The folder name Shop becomes the first segment of every expected path.
		File project = tmp.newFolder("Shop");
		File wsdl = new File(project, "services/Shop.wsdl");
		FileUtils.writeStringToFile(wsdl, "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'><types>"
				+ "<schema xmlns='" + XSD + "'><import namespace='urn:t' schemaLocation='types.xsd'/></schema>"
				+ "</types></definitions>", StandardCharsets.UTF_8);
		// types.xsd includes common/base.xsd, which resolves against the folder of types.xsd, so
		// the chain reaches services/common/base.xsd.
		FileUtils.writeStringToFile(new File(project, "services/types.xsd"), "<schema xmlns='" + XSD + "'>"
				+ "<include schemaLocation='common/base.xsd'/></schema>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(project, "services/common/base.xsd"), "<schema xmlns='" + XSD + "'/>",
				StandardCharsets.UTF_8);
		// The WSDL itself is not part of the result, only the schemas it leads to.
		assertEquals(ImmutableSet.of("Shop/services/types.xsd", "Shop/services/common/base.xsd"),
				ImportResolverHelper.collectImportedResources(project, wsdl));
	}

}
