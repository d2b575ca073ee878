/*
 * Tests Context, which is built through Context.Builder and carries a generator run's settings,
 * resources, cache and current project. Each test gets a fresh temporary folder for plugin files.
 * The tests show how the web generator's builder is set up, and how named properties behave when
 * set, set to null or never set. They also cover how resources are located through a
 * ResourceLocator and how the explorer type follows the ProjectType. Finally, they check that
 * replacing the project drops what was derived from the old one while keeping the same explorer
 * instance.
 */
package com.cyderex.model.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.xml.GeneratorFastDocumentFactories;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A locator on a plugin directory, like the web generator's. */
	private static ResourceLocator pluginLocator(final File pluginDir) {
		return new AbstractResourceLocator() {
			@Override
			public URL locateResource(String path) {
				File file = new File(pluginDir, path);
				// A missing resource fails at once with IllegalArgumentException, which is the
				// failure the SampleLayouts lookup below expects.
				Preconditions.checkArgument(file.exists(), "Resource '%s' not found", path);
				try {
					return file.toURI().toURL();
				} catch (MalformedURLException e) {
					// The checked MalformedURLException is rethrown unchecked, so locateResource
					// declares no checked exception.
					throw new IllegalArgumentException(e);
				}
			}
		};
	}

	@Test
	public void contextOfTheWebGenerator() throws IOException {
		File pluginDir = tmp.newFolder("webapp");
		File mainTemplate = new File(pluginDir, "WebApp/Main.template");
		Files.createParentDirs(mainTemplate);
		Files.write("main", mainTemplate, Charsets.UTF_8);
		File builtinStyle = new File(pluginDir, "MVC/BuiltinStyle");
		assertTrue(builtinStyle.mkdirs());

		// as webapp.Generator.Builder builds it
		Context.Builder builder = Context.builder(ProjectType.WEBPROJECT, tmp.getRoot());
		builder.cache(new ZoneAwareCache());
		builder.batchMode(true);
		ResourceLocator resourceLocator = pluginLocator(pluginDir);
		builder.resourceLocator(resourceLocator);
		builder.addStylePlugin("BUILTIN", resourceLocator.locateResourceFile("MVC/BuiltinStyle"));
		builder.standardBundlesDir(new File(tmp.getRoot(), "ui/Layout"));
		builder.documentFactorySupplier(GeneratorFastDocumentFactories.newFastDocumentFactorySupplier());
		// With this set, get on a name that was never set returns null, as
		// multiFileIdConversionMap shows below. Without it, get throws, as
		// unsetPropertyFailsUnlessTolerated shows.
		builder.tolerateMissingProperties();
		Context wr = builder.build();

		wr.set("rootModuleName", "shop");
		// A property explicitly set to null reads back as null from get and as absent from
		// getOptional.
		wr.set("nodeJsPath", null);
		assertEquals("shop", wr.get("rootModuleName"));
		assertNull(wr.get("nodeJsPath"));
		assertFalse(wr.getOptional("nodeJsPath").isPresent());
		assertNull(wr.get("multiFileIdConversionMap"));

		assertEquals(mainTemplate.toURI().toURL(), wr.locateResource("WebApp/Main.template"));
		// The style plugin map returns the File given to addStylePlugin under the name it was
		// added with.
		assertEquals(builtinStyle, wr.getStylePlugins().get("BUILTIN"));
		try {
			wr.locateResourceFile("SampleLayouts");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		try {
			// Asking for the project before setProject has been called throws
			// IllegalStateException.
			wr.getProject();
			fail();
		} catch (IllegalStateException expected) {
		}
		Element project = DocumentHelper.createElement("WebProject");
		wr.setProject(project);
		assertSame(project, wr.getProject());
		// A WEBPROJECT context yields an OldWebExplorer, while the MOBILE context in the next test
		// yields a MobileExplorer.
		assertTrue(wr.getExplorer() instanceof OldWebExplorer);
	}

	@Test
	public void unsetPropertyFailsUnlessTolerated() {
		Context wr = Context.builder(ProjectType.MOBILE, tmp.getRoot()).build();
		try {
			wr.get("appConfig");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(wr.getOptional("appConfig").isPresent());
		assertTrue(wr.getExplorer() instanceof MobileExplorer);
	}

	@Test
	public void newProjectDropsWhatWasDerivedFromTheOld() {
		Element first = DocumentHelper.createElement("WebProject");
		first.addElement("Page").addAttribute("id", "page1");
		Element second = DocumentHelper.createElement("WebProject");
		second.addElement("Page").addAttribute("id", "page2");
		second.addElement("Page").addAttribute("id", "page3");
		Context wr = Context.builder(ProjectType.WEBPROJECT, tmp.getRoot()).build();
		Explorer xp = wr.getExplorer();
		wr.setProject(first);
		IntModelExplorer intModel = xp.intModel();
		assertEquals(1, pageCount(wr));

		// The second project keeps the same explorer instance but swaps what it finds: page1 is
		// gone, page2 is found, and intModel returns a new IntModelExplorer.
		wr.setProject(second);
		assertSame(xp, wr.getExplorer());
		assertTrue(xp.getByIdOptional("page2").isPresent());
		assertFalse(xp.getByIdOptional("page1").isPresent());
		assertTrue(intModel != xp.intModel());
		// The cached page count is recomputed as 2, so the cache was reset when the project
		// changed. A stale entry would still answer 1.
		assertEquals(2, pageCount(wr));
	}

	private static int pageCount(final Context wr) {
		// Computes the page count through the context's cache, so the value seen after a project
		// change shows whether that cache was reset.
		return wr.getCache().get(new Cache.Initializer0<Integer>() {
			@Override
			public Integer init() {
				return wr.getProject().elements("Page").size();
			}
		});
	}
}
