package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.GeneratedFiles;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.generator.webapp.Generator;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Before;
import org.junit.Test;

/**
 * The web generator's calls besides generation, on the sample and the plugin stand-in: layout
 * preview XML, generated paths, sample layouts, editor factories.
 */
public class WebGeneratorQueriesTest {

	private static final File PLUGIN = new File("plugins/webapp");
	private static final File SAMPLE = new File("projects/web/Project.wr");

	private Element project;
	private Generator generator;

	@Before
	public void load() throws Exception {
		project = new SAXReader().read(SAMPLE).getRootElement();
		generator = Generator.builder(ProjectType.WEBPROJECT, SAMPLE.getParentFile(), PLUGIN, new File("plugins/ui"))
				.projectFile(SAMPLE).addComponentsPlugin(new File("plugins/components"))
				.addStylePlugin("WRDefault", new File("plugins/styles/WRDefault")).build();
	}

	private Element byId(String id) {
		return (Element) project.selectSingleNode("//*[@id='" + id + "']");
	}

	@Test
	public void layoutPreviewXmlOfAPage() throws Exception {
		((Element) project.selectSingleNode("//layout:Component[@componentId='lst1']"))
				.addElement(QName.get("ComponentVisibilityCondition", Constants.LAYOUT_NS)).addAttribute("condition", "cond1");
		Element preview = DocumentHelper.parseText(generator.generateLayoutXML("page1", project)).getRootElement();
		assertEquals("Products", preview.attributeValue("title"));
		Element component = (Element) preview.selectSingleNode("Row/Cell/Component");
		assertEquals("lst1", component.attributeValue("id"));
		assertEquals("cyderex:evaluateCondition('cond1', null, pageContext)", component.attributeValue("visible"));
		assertEquals("att2", component.valueOf("Attribute/@id"));
		assertEquals("sel1", component.valueOf("Event/@id"));
	}

	private static SetMultimap<String, String> pathsByLabel(Iterable<GeneratedFiles> generatedFiles) {
		SetMultimap<String, String> paths = HashMultimap.create();
		for (GeneratedFiles files : generatedFiles) {
			for (GeneratedPath path : files) {
				paths.put(files.getLabel(), path.getPath());
			}
		}
		return paths;
	}

	private static Set<String> paths(Iterable<GeneratedPath> generatedPaths) {
		Set<String> paths = new TreeSet<String>();
		for (GeneratedPath path : generatedPaths) {
			paths.add(path.getPath());
		}
		return paths;
	}

	@Test
	public void generatedPathsFollowTheIdsOfTheSample() {
		@SuppressWarnings("unchecked")
		List<Element> pages = project.selectNodes("//SiteView//Page");
		for (Element page : pages) {
			String id = page.attributeValue("id");
			SetMultimap<String, String> files = pathsByLabel(generator.computeGeneratedFiles(page));
			assertEquals(ImmutableSet.of(id + ".jsp"), files.get("Layout Page"));
			assertEquals(ImmutableSet.of(id + "_ajax.jsp"), files.get("Layout Refresh Page"));
			assertEquals(ImmutableSet.of("WEB-INF/descr/" + id + ".descr"), files.get("Logic Descriptor"));
			assertEquals(ImmutableSet.of(id + ".do"), paths(generator.computedGeneratedWebappPaths(page)));
		}
		assertEquals(ImmutableSet.of("WEB-INF/descr/page1.link.descr"),
				pathsByLabel(generator.computeGeneratedFiles(byId("page1"))).get("Landmark Descriptor"));

		// a page of a (pure hybrid) module definition is named after the module that uses it
		Element modulePage = byId("hp1");
		String module = project.valueOf("//Module[@definition='" + modulePage.getParent().attributeValue("id") + "']/@id");
		assertEquals(ImmutableSet.of("hp1_" + module + ".jsp"), pathsByLabel(generator.computeGeneratedFiles(modulePage)).get("Layout Page"));

		assertEquals(ImmutableSet.of("WEB-INF/classes/db1.hibernate.cfg.xml"),
				pathsByLabel(generator.computeGeneratedFiles(byId("db1"))).get("Hibernate Configuration"));
		SetMultimap<String, String> classFiles = pathsByLabel(generator.computeGeneratedFiles(byId("cls1")));
		assertEquals(ImmutableSet.of("WEB-INF/classes/catalog/Product.java"), classFiles.get("Java Class"));
		assertEquals(ImmutableSet.of("WEB-INF/classes/catalog/Product.hbm.xml"), classFiles.get("Hibernate Mapping"));
	}

	@Test
	public void sampleLayoutOfAType() throws Exception {
		assertTrue(Generator.retrieveSampleLayoutTemplate(PLUGIN, LayoutType.PAGE).contains("<ui:frame title=\"Page content\">"));
		assertNull(Generator.retrieveSampleLayoutTemplate(PLUGIN, LayoutType.GRID));
	}

	@Test
	public void editorFactories() {
		IGroovyTagProvider tags = Generator.createWebAppGenerationTagProvider(PLUGIN);
		assertTrue(tags.isProvidedTagNamespace("ui:frame"));
		assertFalse(tags.isProvidedTagNamespace("c:if"));
		assertEquals(new File(PLUGIN, "Tags/ui/frame.start.tag").getAbsoluteFile(), tags.getStartTagFile("ui:frame"));
		assertEquals(new File(PLUGIN, "Tags/ui/frame.end.tag").getAbsoluteFile(), tags.getEndTagFile("ui:frame"));
		assertEquals("Content", tags.getConfig("ui:frame").attributeValue("defaultTitle"));
		assertNull(tags.getStartTagFile("ui:grid"));

		StylingProfile profile = Generator.createStylingProfile();
		assertEquals("WRDefault", profile.getDefaultStyle());
		assertTrue(profile.isTabularGridLayout("WRDefault/Default"));
		assertEquals("WRDefault/Empty", profile.getTranslatedLayoutPath("None", LayoutType.FRAME));
	}
}
