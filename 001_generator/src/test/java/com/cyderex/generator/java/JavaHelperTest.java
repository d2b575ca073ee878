/*
 * Checks that JavaHelper.formatJavaFile rewrites a file in place with a standard layout: tab
 * indentation, one member per line and normalized spacing.
 */
package com.cyderex.generator.java;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formatsBadlyLaidOutSource() throws Exception {
		File file = tmp.newFile("A.java");
		FileUtils.writeStringToFile(file,
				"package p;   public class   A{int x;public  int get( ){return x ;}}", StandardCharsets.UTF_8);
		JavaHelper.formatJavaFile(file);
		// Line endings are normalized before comparing, so the expectation holds whichever
		// separator the formatter writes.
		assertEquals("package p;\npublic class A {\n\tint x;\n\tpublic int get() {\n\t\treturn x;\n\t}\n}",
				FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}

}
