package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.generator.contributors.DefaultExpanderContributor;
import com.cyderex.generator.contributors.GeneratorContributorHelper;
import com.cyderex.generator.contributors.IModelExpander;
import com.cyderex.generator.webapp.Generator;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generation of the sample web app through the plugin stand-in, with its progress events
 * and the contributors of the extension registry.
 */
public class WebGenerationTest {

	private static final File SAMPLE = new File("projects/web/Project.wr");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A contributor of the extension registry: records the projects it expands. */
	public static final class RecordingExpander implements IModelExpander {
		static final List<String> EXPANDED = new CopyOnWriteArrayList<String>();

		@Override
		public void expand(Context wr) {
			EXPANDED.add(wr.getProject().attributeValue("id"));
		}
	}

	@BeforeClass
	public static void contributeExpander() throws Exception {
		String pluginXml = "<plugin><extension point=\"com.cyderex.generator.contributor\"><ModelExpander class=\""
				+ RecordingExpander.class.getName() + "\"/></extension></plugin>";
		Host.installExtensionRegistry().addContribution(new ByteArrayInputStream(pluginXml.getBytes(UTF_8)),
				ContributorFactorySimple.createContributor("stubs.test"), false, "stubs.test", null, null);
	}

	/** Generates the web app of a project into a new folder, reporting progress to a port (0: none). */
	private File generate(File projectFile, int eventSocketPort) throws Exception {
		File output = tmp.newFolder();
		Generator.builder(ProjectType.WEBPROJECT, projectFile.getParentFile(), new File("plugins/webapp"),
				new File("plugins/ui")).projectFile(projectFile).outputDir(output)
				.addComponentsPlugin(new File("plugins/components"))
				.addStylePlugin("WRDefault", new File("plugins/styles/WRDefault"))
				.setTemplateVariable("eventSocketPort", eventSocketPort).build().generateWebApp();
		return output;
	}

	private static String read(File dir, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), UTF_8);
	}

	@Test
	public void generatesTheSampleReportingProgress() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		File output;
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread listener = new Thread(() -> {
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
					in.lines().forEach(events::add);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			listener.start();
			output = generate(SAMPLE, server.getLocalPort());
			listener.join(5000);
		}

		String list = read(output, "page1.jsp");
		assertTrue(list, list.contains("<title>Products</title>"));
		assertTrue(list, list.contains("data-url=\"page1.do\""));
		assertTrue(list, list.contains("<cyderex:Link link=\"nf1\" to=\"det1\">Show</cyderex:Link>"));
		assertTrue(list, list.contains("<script>window.pageOptions = {"));
		assertTrue(list, list.contains("\"pseudoXML\" : false,"));
		String details = read(output, "WEB-INF/descr/page2.descr");
		assertTrue(details, details.contains("flows=\"nf1\""));
		assertTrue(details, details.contains("<Parameter id=\"key\" component=\"det1\"/>"));
		assertTrue(read(output, "hp1_mod1.jsp").contains("<form name=\"hp1_mod1FormBean\">"));
		String javaClass = read(output, "WEB-INF/classes/catalog/Product.java");
		assertTrue(javaClass, javaClass.startsWith("package catalog;\npublic class Product"));
		assertTrue(javaClass, javaClass.contains("\tpublic Integer getOid() {\n\t\treturn oid;\n\t}"));
		assertTrue(new File(output, "mvc.css").isFile());

		assertTrue(events.toString(), events.get(0).matches("DETAILS\tGenerating Shop\tPage \\(1 of \\d+\\): page1"));
		int worked = 0;
		for (String event : events) {
			worked += event.startsWith("WORKED\t") ? Integer.parseInt(event.substring(event.lastIndexOf('\t') + 1)) : 0;
		}
		assertEquals(100, worked);
		assertTrue(RecordingExpander.EXPANDED.contains("Shop"));
	}

	@Test
	public void aFlowToAMissingIdFailsTheRun() throws Exception {
		File project = tmp.newFile("Project.wr");
		Files.write(project.toPath(), read(SAMPLE.getParentFile(), SAMPLE.getName())
				.replace("to=\"det1\"", "to=\"missing\"").getBytes(UTF_8));
		try {
			generate(project, 0);
			fail();
		} catch (TransformException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("page1: Error generating Layout Page: Flow target not found"));
			assertTrue(e.getMessage(), e.getMessage().contains("<NavigationFlow id=\"nf1\">"));
		}
	}

	@Test
	public void aProjectWithAUserParameterAndMemorySchedulingIsExpanded() throws Exception {
		File project = tmp.newFile("Project.wr");
		Files.write(project.toPath(), read(SAMPLE.getParentFile(), SAMPLE.getName())
				.replace("<DomainModel>", "<Property name=\"jobMemorySchedulingEnabled\" value=\"true\"/>"
						+ "<Property name=\"org.quartz.threadPool.threadPriority\" value=\"5\"/><DomainModel>")
				.replace("<SiteView ", "<ContextParameter id=\"UserCtxParam\" name=\"User\"/><SiteView ")
				.getBytes(UTF_8));
		assertTrue(read(generate(project, 0), "page1.jsp").contains("<title>Products</title>"));
	}

	@Test
	public void anAjaxFlowIsCalledFromThePageWithItsJspTagIntact() throws Exception {
		File project = tmp.newFile("Project.wr");
		Files.write(project.toPath(), read(SAMPLE.getParentFile(), SAMPLE.getName())
				.replace("id=\"nf1\" to=\"det1\"", "id=\"nf1\" to=\"det1\" ajaxEnabled=\"true\"").getBytes(UTF_8));
		String list = read(generate(project, 0), "page1.jsp");
		assertTrue(list, list.contains("data-propagation=\"MIXED\""));
		assertTrue(list, list.contains("onclick=\"ajaxRequest('<cyderex:Link link=\"nf1\"/>', $H({pressedLink: 'nf1', sourcePage: 'page1'}))\">Show</a>"));
	}

	@Test
	public void expanderContributorsComeFromTheRegistryAfterTheDefaultOne() {
		List<IModelExpander> expanders = GeneratorContributorHelper.getExpanderContributors();
		assertEquals(2, expanders.size());
		assertEquals(DefaultExpanderContributor.class, expanders.get(0).getClass());
		assertEquals(RecordingExpander.class, expanders.get(1).getClass());
	}
}
