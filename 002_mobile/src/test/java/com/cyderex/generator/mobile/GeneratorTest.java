/*
 * Generates a mobile app into a temporary folder from the plugin and project under the stubs
 * module. It then checks the written screens, service descriptors, config and bootstrap script.
 * Generation runs once in generateApp, before any test, and most tests only read the app folder.
 * The rest build a fresh generator from the same builder to check the layout preview, the
 * generated-file lists and the plugin resources. The Node.js check is skipped when no usable node
 * is found on the PATH.
 */
package com.cyderex.generator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.generator.GeneratedFiles;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.model.layout.LayoutType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the mobile generator's jobs on the stand-in plugin and sample project of the stubs module.
 */
public class GeneratorTest {
	/**
	 * These relative paths resolve against the working directory, so the tests expect to run from
	 * a module directory beside stubs.
	 */
	private static final File PLUGIN_DIR = new File("../stubs/plugins/mobile");
	private static final File PROJECT_DIR = new File("../stubs/projects/mobile");
	private static final File PROJECT_FILE = new File(PROJECT_DIR, "Project.wr");

	/**
	 * As a class rule, the folder lives as long as the static app folder generated in generateApp
	 * and is deleted after the last test.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	private static File app;
	/**
	 * This stays null when no usable node is found; the generator then gets no Node.js directory,
	 * and runsNodeJsPackage is skipped.
	 */
	private static @Nullable File nodeHome;

	@BeforeClass
	public static void generateApp() throws Exception {
		app = TMP.newFolder("app");
		nodeHome = findNodeHome();
		AppConfig config = new AppConfig();
		config.setId("com.example.shop");
		config.setName("Shop");
		config.setVersion("1.0.0");
		config.setAuthor("Example");
		config.setTargetPlatforms(ImmutableList.of("android"));
		Generator.Builder builder = builder().appConfig(config).outputDir(app);
		if (nodeHome != null) {
			builder.nodeJsDir(nodeHome);
		}
		builder.build().generateApp();
	}

	/**
	 * Shared by generateApp and the tests: the project directory, the plugin directory and an
	 * empty list, with Project.wr as the project file.
	 */
	private static Generator.Builder builder() {
		return Generator.builder(PROJECT_DIR, PLUGIN_DIR, ImmutableList.<File> of()).projectFile(PROJECT_FILE);
	}

	/** The Node.js home whose bin/node is on the PATH, if any. */
	private static @Nullable File findNodeHome() throws IOException {
		// Only the first executable node on the PATH is considered; if its home lacks bin/node,
		// the search stops with null instead of trying later entries.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			File node = new File(dir, "node");
			if (node.canExecute()) {
				// Symlinks are resolved and the path goes two levels up, e.g. /opt/node/bin/node
				// gives /opt/node.
				File home = node.toPath().toRealPath().getParent().getParent().toFile();
				return new File(home, "bin/node").canExecute() ? home : null;
			}
		}
		return null;
	}

	private static String read(String path) throws IOException {
		// The path is relative to the generated app folder and read as UTF-8.
		return Files.toString(new File(app, path), StandardCharsets.UTF_8);
	}

	@Test
	public void writesScreensServicesAndBuildFiles() throws Exception {
		String products = read("www/screens/scr1.html");
		// The message is the whole file, so a failure shows what was written.
		assertTrue(products, products.startsWith("<ion-view view-title=\"Products\">"));
		assertTrue(products, products.contains("ng-init=\"view = screen.getComponentView('mlst1')\""));
		assertTrue(products, products.contains("ng-click=\"screen.throwEvent($event, 'OnSelectEvent', 'msel1', {key: item.oid})\""));

		JsonNode services = new ObjectMapper().readTree(read("www/services/scr1.json"));
		// A JSON pointer to the filter of the first component in the descriptor.
		JsonNode filter = services.at("/components/0/filter");
		assertEquals("[\"mac1\"]", filter.get("inputs").toString());
		// Serialized JSON text is compared, so Jackson's key order and compact spacing are part of
		// the expectation.
		assertEquals("{\"op\":\"and\",\"nodes\":[{\"property\":\"att2\",\"op\":\"co.ic\",\"valueOp\":\"or\",\"input\":\"mac1\",\"implied\":true},"
				+ "{\"property\":\"att3\",\"op\":\"gt\",\"valueOp\":\"or\",\"values\":[\"0\"]}]}",
				filter.get("tree").toString());
		assertEquals("scr2", services.at("/navigations/0/toScreen").asText());
		assertFalse(new ObjectMapper().readTree(read("www/services/scr2.json")).get("entries").isEmpty());

		String config = read("config.xml");
		assertTrue(config, config.contains("<icon src=\"res/icon/android/icon.png\" width=\"192\" height=\"192\"/>"));
		assertTrue(config, config.contains("<splash src=\"res/screen/android/screen-mdpi-portrait.png\" density=\"port-mdpi\"/>"));
	}

	@Test
	public void runsNodeJsPackage() throws Exception {
		Assume.assumeTrue("Node.js is not on the PATH", nodeHome != null);
		// The exact file text is compared, trailing newline included.
		assertEquals("angular.module(\"com.example.shop\", [\"builtin.screens\"])\n  .constant('SCREENS', [\"scr1\",\"scr2\"]);\n",
				read("www/js/bootstrap.js"));
	}

	@Test
	public void previewsScreenLayout() throws Exception {
		Element project = new SAXReader().read(PROJECT_FILE).getRootElement();
		// generateLayoutXML returns XML text for scr1, which is parsed here so it can be queried
		// by XPath.
		Document preview = DocumentHelper.parseText(builder().build().generateLayoutXML("scr1", project));
		assertEquals("Products", preview.valueOf("/LayoutPreview/@title"));
		assertEquals("screen.getComponentView('mlst1')", preview.valueOf("//Component[@id='mlst1']/@view"));
		// Unlike the written screen, the preview's throw call carries no item key argument.
		assertEquals("screen.throwEvent($event, 'OnSelectEvent', 'msel1')", preview.valueOf("//Event[@id='msel1']/@throw"));
	}

	@Test
	public void computesGeneratedFiles() throws Exception {
		Element project = new SAXReader().read(PROJECT_FILE).getRootElement();
		Generator generator = builder().build();
		assertEquals(ImmutableList.of("Logic Descriptor: www/services/scr1.json", "Screen Layout File: www/screens/scr1.html"),
				paths(generator, project.selectSingleNode("//Screen[@id='scr1']")));
		assertEquals(ImmutableList.of("Logic Descriptor: www/services/mlst1.json"),
				paths(generator, project.selectSingleNode("//List")));
		// An element with nothing to generate gives an empty list.
		assertEquals(ImmutableList.of(), paths(generator, project.selectSingleNode("//Class")));
	}

	/**
	 * Flattens each group of generated files into "label: path" strings in iteration order. The
	 * element arrives as the Object from selectSingleNode and is cast to Element.
	 */
	private static List<String> paths(Generator generator, Object element) {
		ImmutableList.Builder<String> paths = ImmutableList.builder();
		for (GeneratedFiles files : generator.computeGeneratedFiles((Element) element)) {
			for (GeneratedPath path : files) {
				paths.add(files.getLabel() + ": " + path.getPath());
			}
		}
		return paths.build();
	}

	@Test
	public void offersPluginResourcesToEditors() throws Exception {
		assertTrue(Generator.retrieveSampleLayoutTemplate(PLUGIN_DIR, LayoutType.CELL).contains("<div class=\"cell\">"));
		// There is no sample template for page layouts, and the call answers null rather than
		// throwing.
		assertNull(Generator.retrieveSampleLayoutTemplate(PLUGIN_DIR, LayoutType.PAGE));
		assertEquals(new File(PLUGIN_DIR, "BuiltinComponents").getAbsoluteFile(),
				Generator.retrieveBuiltinComponentsPlugin(PLUGIN_DIR).getAbsoluteFile());
		assertEquals("MobileDefault", Generator.createStylingProfile().getDefaultStyle());
		assertFalse(Generator.createAppGenerationTagProvider(PLUGIN_DIR).isProvidedTagNamespace("m:screen"));
	}
}
