/*
 * Checks that JarHelper builds a jar from the output folder named in an Eclipse project's
 * .classpath and writes bundle headers into the manifest.
 */
package com.cyderex.generator.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An Eclipse project whose .classpath names {@code classes} as its output folder. */
	@Test
	public void jarsTheOutputFoldersOfTheClasspath() throws Exception {
		File project = tmp.newFolder("Lib");
		FileUtils.writeStringToFile(new File(project, ".classpath"), "<classpath>"
				+ "<classpathentry kind='src' path='src'/><classpathentry kind='output' path='classes'/></classpath>",
				StandardCharsets.UTF_8);
		// One file under src and two under the output folder classes, each holding its own path.
		for (String path : new String[] { "src/p/A.java", "classes/p/A.class", "classes/p/notes.txt" }) {
			FileUtils.writeStringToFile(new File(project, path), path, StandardCharsets.UTF_8);
		}
		File jar = new File(tmp.getRoot(), "lib.jar");
		// Version 1.2.0 goes to Bundle-Version, and the project folder name Lib becomes
		// Bundle-Name.
		JarHelper.createJar(project, jar, "1.2.0", null);
		try (JarFile jarFile = new JarFile(jar)) {
			// Entries drop the classes/ prefix; non-class files in the output folder are kept,
			// while src content is left out.
			assertNotNull(jarFile.getEntry("p/A.class"));
			assertNotNull(jarFile.getEntry("p/notes.txt"));
			assertNull(jarFile.getEntry("p/A.java"));
			assertEquals("1.2.0", jarFile.getManifest().getMainAttributes().getValue("Bundle-Version"));
			assertEquals("Lib", jarFile.getManifest().getMainAttributes().getValue("Bundle-Name"));
		}
	}
}
