/*
 * Checks that GeneratorFinalizer.setExpirationDate rewrites a jar in place. The jar built here
 * with a compiled ChainHelper must end with the given value in its static limit and its manifest
 * kept. A file that is not a jar must yield false, stay unchanged and leave no new working
 * directories in the temporary directory. buildMvcJar compiles the class while the test runs, so a
 * JDK is needed.
 */
package com.cyderex.generator.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public class GeneratorFinalizerTest {

	private static final String CHAIN_HELPER = "com.cyderex.web.mvc.controllers.ChainHelper";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stampsExpirationDateIntoJarInPlace() throws Exception {
		File jar = buildMvcJar();
		// This differs from the 42L that the compiled initializer sets, so reading it back shows
		// the rewrite took effect.
		long date = 1893456000000L;

		assertTrue(GeneratorFinalizer.setExpirationDate(jar.getPath(), date));

		try (JarFile jarFile = new JarFile(jar)) {
			// The manifest attribute survives the rewrite.
			assertEquals("9.9", jarFile.getManifest().getMainAttributes().getValue("Implementation-Version"));
		}
		// A null parent loader keeps the test's own class path out, so ChainHelper comes only from
		// the rewritten jar. Initializing it runs its static initializer before limit is read.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
			Class<?> chainHelper = Class.forName(CHAIN_HELPER, true, loader);
			// getLong(null) reads the static field.
			assertEquals(date, chainHelper.getField("limit").getLong(null));
		}
	}

	@Test
	public void notAJarAnswersFalseAndLeavesNothing() throws Exception {
		File notJar = tmp.newFile("mvc.jar");
		Files.write(notJar.toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
		// Directories are snapshotted before the call, so only those left by the call count.
		Set<String> before = tempDirs();

		assertFalse(GeneratorFinalizer.setExpirationDate(notJar.getPath(), 1L));

		assertEquals("not a jar", new String(Files.readAllBytes(notJar.toPath()), StandardCharsets.UTF_8));
		// Only new directories matter; ones left over from earlier runs are ignored.
		assertEquals(ImmutableSet.of(), Sets.difference(tempDirs(), before));
	}

	/** The finalizer's working directories: wrt*tmp in the temporary directory. */
	private static Set<String> tempDirs() {
		String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("wrt") && name.endsWith("tmp"));
		return ImmutableSet.copyOf(Arrays.asList(names));
	}

	/** A jar with a manifest and a compiled ChainHelper whose static initializer sets limit. */
	private File buildMvcJar() throws IOException {
		File src = new File(tmp.newFolder("src"), "ChainHelper.java");
		Files.write(src.toPath(), ("package com.cyderex.web.mvc.controllers;\n"
				+ "public class ChainHelper {\n"
				+ "  public static long limit;\n"
				+ "  static { limit = 42L; }\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		File classes = tmp.newFolder("classes");
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		assertNotNull("a JDK is needed", javac);
		// run returns zero on success; with null streams it uses the standard ones.
		assertEquals(0, javac.run(null, null, null, "-d", classes.getPath(), src.getPath()));

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Implementation-Version", "9.9");
		// The jar is written at the root of the temporary folder, beside src and classes.
		File jar = new File(tmp.getRoot(), "mvc.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// The entry is CHAIN_HELPER with dots turned into slashes,
			// com/cyderex/web/mvc/controllers/ChainHelper.class, which is the same path javac
			// wrote under classes.
			String entry = CHAIN_HELPER.replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(entry));
			out.write(Files.readAllBytes(new File(classes, entry).toPath()));
			out.closeEntry();
		}
		return jar;
	}
}
