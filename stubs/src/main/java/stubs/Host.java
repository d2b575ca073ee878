package stubs;

import com.cyderex.generator.GeneratedFiles;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.generator.mobile.AppConfig;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import com.cyderex.generator.webapp.GeneratorFinalizer;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.webapp.Generator;
import com.cyderex.generator.webapp.Previewer;
import com.cyderex.model.ProjectType;
import com.google.common.base.Preconditions;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Stands in for the IDE that hosts the generators: it runs one job of the generators,
 * named by the first argument, and prints what the job returned.
 * <p>
 * Jobs:
 * <ul>
 * <li><code>finalize JAR MILLIS</code>: stamps the expiration date MILLIS (epoch milliseconds)
 * into the MVC runtime jar JAR, see {@link GeneratorFinalizer#setExpirationDate(String, long)}.</li>
 * <li><code>mobile PROJECTDIR PROJECTFILE PLUGINDIR OUTDIR [NODEDIR]</code>: generates the mobile
 * app of a project into OUTDIR (NODEDIR: the Node.js home, holding <code>bin/node</code>) and
 * prints the files under OUTDIR.</li>
 * <li><code>mobile-preview PROJECTDIR PROJECTFILE PLUGINDIR PANELID</code>: prints the layout
 * preview XML of a screen.</li>
 * <li><code>mobile-paths PROJECTDIR PROJECTFILE PLUGINDIR [ELEMENTID...]</code>: prints the files
 * that the mobile generator makes for the elements (all elements with an id by default).</li>
 * <li><code>mobile-plugin PLUGINDIR</code>: prints what the mobile plugin offers to the IDE's
 * editors: its built-in components, tag provider, styling profile and sample layouts.</li>
 * <li><code>web CONFIG</code>: sets up what the IDE would (a listener on the event socket port of
 * the config, which prints the progress events, and the extension registry), generates the web
 * app of the config and prints the files written.</li>
 * <li><code>web-preview CONFIG PAGEID</code>: prints the layout preview XML of a page.</li>
 * <li><code>web-paths CONFIG</code>: prints the files and URLs that the web generator makes for
 * each element with an id.</li>
 * <li><code>sample-layout PLUGINDIR TYPE</code>: prints the sample layout template of a layout type.</li>
 * <li><code>tags PLUGINDIR PREFIX:TAG [LAYOUTPATH]</code>: prints the files of a custom tag of the
 * webapp plugin and the web styling profile's answers for a layout path.</li>
 * <li><code>preview PLUGINDIR PROJECTFILE PAGEID TEMPLATEFILE</code>: prints the preview of a layout
 * template for a page.</li>
 * </ul>
 */
public final class Host {

	private static final String USAGE = "usage: Host finalize JAR MILLIS"
			+ "\n       Host mobile PROJECTDIR PROJECTFILE PLUGINDIR OUTDIR [NODEDIR]"
			+ "\n       Host mobile-preview PROJECTDIR PROJECTFILE PLUGINDIR PANELID"
			+ "\n       Host mobile-paths PROJECTDIR PROJECTFILE PLUGINDIR [ELEMENTID...]"
			+ "\n       Host mobile-plugin PLUGINDIR"
			+ "\n       Host web CONFIG"
			+ "\n       Host web-preview CONFIG PAGEID"
			+ "\n       Host web-paths CONFIG"
			+ "\n       Host sample-layout PLUGINDIR TYPE"
			+ "\n       Host tags PLUGINDIR PREFIX:TAG [LAYOUTPATH]"
			+ "\n       Host preview PLUGINDIR PROJECTFILE PAGEID TEMPLATEFILE";

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		String job = args.length > 0 ? args[0] : "";
		switch (job) {
		case "finalize":
			checkArgs(args, 3);
			System.out.println(GeneratorFinalizer.setExpirationDate(args[1], Long.parseLong(args[2])));
			break;
		case "mobile":
			checkArgs(args, args.length == 6 ? 6 : 5);
			mobileGenerator(args, new File(args[4]), args.length == 6 ? new File(args[5]) : null).generateApp();
			printFiles(new File(args[4]));
			break;
		case "mobile-preview":
			checkArgs(args, 5);
			System.out.println(mobileGenerator(args, null, null).generateLayoutXML(args[4], readProject(args[2])));
			break;
		case "mobile-paths":
			checkArgs(args, Math.max(args.length, 4));
			printMobilePaths(args);
			break;
		case "mobile-plugin":
			checkArgs(args, 2);
			printMobilePlugin(new File(args[1]));
			break;
		case "web":
			checkArgs(args, 2);
			generateWebApp(new File(args[1]));
			break;
		case "web-preview":
			checkArgs(args, 3);
			System.out.println(Generator.createFromConfig(new File(args[1]))
					.generateLayoutXML(args[2], readProject(configProperty(new File(args[1]), "projectPath"))));
			break;
		case "web-paths":
			checkArgs(args, 2);
			printWebPaths(new File(args[1]));
			break;
		case "sample-layout":
			checkArgs(args, 3);
			System.out.println(Generator.retrieveSampleLayoutTemplate(new File(args[1]),
					LayoutType.valueOf(args[2].toUpperCase(Locale.ENGLISH))));
			break;
		case "tags":
			checkArgs(args, args.length == 4 ? 4 : 3);
			printTags(new File(args[1]), args[2], args.length == 4 ? args[3] : null);
			break;
		case "preview":
			checkArgs(args, 5);
			Element project = readProject(args[2]);
			System.out.println(new Previewer(ProjectType.forCodeName(project.attributeValue("projectType")), project,
					new File(args[1])).previewTemplate(Files.readString(Path.of(args[4])), byId(project, args[3])));
			break;
		default:
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	private static void checkArgs(String[] args, int count) {
		if (args.length != count) {
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	/**
	 * Builds the mobile generator of the project PROJECTDIR PROJECTFILE with the plugin PLUGINDIR
	 * (args 1 to 3), with the app settings that the IDE keeps for the project.
	 */
	private static com.cyderex.generator.mobile.Generator mobileGenerator(String[] args, @Nullable File outputDir,
			@Nullable File nodeJsDir) throws Exception {
		String name = readProject(args[2]).attributeValue("name");
		AppConfig app = new AppConfig();
		app.setId("com.example." + name.toLowerCase(Locale.ENGLISH));
		app.setName(name);
		app.setVersion("1.0.0");
		app.setAuthor("Example");
		com.cyderex.generator.mobile.Generator.Builder builder = com.cyderex.generator.mobile.Generator
				.builder(new File(args[1]), new File(args[3]), ImmutableList.<File> of()).projectFile(new File(args[2]))
				.appConfig(app).defaultContentFileCharset(StandardCharsets.UTF_8);
		if (outputDir != null) {
			builder.outputDir(outputDir);
		}
		if (nodeJsDir != null) {
			builder.nodeJsDir(nodeJsDir);
		}
		return builder.build();
	}

	private static Element readProject(String projectFile) throws Exception {
		return new SAXReader().read(new File(projectFile)).getRootElement();
	}

	private static void printFiles(File dir) throws Exception {
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.filter(Files::isRegularFile).map(f -> dir.toPath().relativize(f).toString()).sorted()
					.forEach(System.out::println);
		}
	}

	private static void printMobilePaths(String[] args) throws Exception {
		com.cyderex.generator.mobile.Generator generator = mobileGenerator(args, null, null);
		Element project = readProject(args[2]);
		List<String> ids = Arrays.asList(args).subList(4, args.length);
		@SuppressWarnings("unchecked")
		List<Element> elements = project.selectNodes("//*[@id]");
		for (Element element : elements) {
			if (!ids.isEmpty() && !ids.contains(element.attributeValue("id"))) {
				continue;
			}
			for (GeneratedFiles files : generator.computeGeneratedFiles(element)) {
				for (GeneratedPath path : files) {
					System.out.println(element.attributeValue("id") + "\t" + files.getLabel() + "\t" + path.getPath());
				}
			}
		}
	}

	private static void printMobilePlugin(File pluginDir) throws Exception {
		System.out.println("builtin components: "
				+ com.cyderex.generator.mobile.Generator.retrieveBuiltinComponentsPlugin(pluginDir));
		System.out.println("tag provider: "
				+ com.cyderex.generator.mobile.Generator.createAppGenerationTagProvider(pluginDir).getClass().getName());
		StylingProfile profile = com.cyderex.generator.mobile.Generator.createStylingProfile();
		System.out.println("styling profile: default style " + profile.getDefaultStyle() + ", cell layout 'None' -> "
				+ profile.getTranslatedLayoutPath("None", LayoutType.CELL));
		for (LayoutType type : LayoutType.values()) {
			String sample = com.cyderex.generator.mobile.Generator.retrieveSampleLayoutTemplate(pluginDir, type);
			if (sample != null) {
				System.out.println("sample " + type + " layout:\n" + sample);
			}
		}
	}

	/** Reads a property of a web generator config. */
	private static String configProperty(File config, String name) throws Exception {
		Element property = (Element) readProject(config.getPath()).selectSingleNode("Properties/*[@name='" + name + "']");
		Preconditions.checkArgument(property != null, "No property %s in %s", name, config);
		return property.getTextTrim();
	}

	private static Element byId(Element project, String id) {
		Element element = (Element) project.selectSingleNode("//*[@id='" + id + "']");
		Preconditions.checkArgument(element != null, "No element with id %s", id);
		return element;
	}

	/**
	 * Gives {@code Platform.getExtensionRegistry()} a registry, as the IDE would, declaring the
	 * extension point of the generator contributors; the same registry on later calls. Anyone may
	 * add contributions to it, with a null token.
	 */
	static IExtensionRegistry installExtensionRegistry() throws CoreException {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) {
			IExtensionRegistry created = RegistryFactory.createRegistry(null, new Object(), null);
			String pluginXml = "<plugin><extension-point id=\"contributor\" name=\"Generator contributors\"/></plugin>";
			created.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
					ContributorFactorySimple.createContributor("com.cyderex.generator"), false, "com.cyderex.generator", null, null);
			RegistryFactory.setDefaultRegistryProvider(() -> created);
			registry = created;
		}
		return registry;
	}

	/**
	 * Listens on the event socket port on this machine and prints the events of each connection, until
	 * the server socket is closed.
	 */
	private static Thread listenToEvents(ServerSocket server) {
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept(); BufferedReader events = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					events.lines().forEach(event -> System.out.println("event: " + event));
				} catch (IOException e) {
					// closed
				}
			}
		}, "event socket");
		thread.start();
		return thread;
	}

	private static void generateWebApp(File config) throws Exception {
		installExtensionRegistry();
		Path output = Path.of(configProperty(config, "outputPath"));
		Map<Path, Long> before = lastModifiedTimes(output);
		String failure = null;
		try (ServerSocket server = new ServerSocket(Integer.parseInt(configProperty(config, "eventSocketPort")), 50,
				InetAddress.getLoopbackAddress())) {
			Thread listener = listenToEvents(server);
			try {
				Generator.createFromConfig(config).generateWebApp();
			} catch (TransformException e) {
				failure = e.getMessage();
			} finally {
				server.close();
				listener.join(5000);
			}
		}
		lastModifiedTimes(output).forEach((file, time) -> {
			if (!time.equals(before.get(file))) {
				System.out.println("written: " + output.relativize(file));
			}
		});
		if (failure != null) {
			System.err.println("generation failed: " + failure);
			System.exit(1);
		}
	}

	private static Map<Path, Long> lastModifiedTimes(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return Map.of();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile)
					.collect(Collectors.toMap(f -> f, f -> f.toFile().lastModified(), (a, b) -> a, TreeMap::new));
		}
	}

	private static void printWebPaths(File config) throws Exception {
		Generator generator = Generator.createFromConfig(config);
		@SuppressWarnings("unchecked")
		List<Element> elements = readProject(configProperty(config, "projectPath")).selectNodes("//*[@id]");
		for (Element element : elements) {
			for (GeneratedFiles files : generator.computeGeneratedFiles(element)) {
				for (GeneratedPath path : files) {
					System.out.println(element.attributeValue("id") + "\t" + files.getLabel() + "\t" + path.getPath());
				}
			}
			for (GeneratedPath url : generator.computedGeneratedWebappPaths(element)) {
				System.out.println(element.attributeValue("id") + "\tURL\t" + url.getPath());
			}
		}
	}

	private static void printTags(File pluginDir, String tag, @Nullable String layoutPath) {
		IGroovyTagProvider tags = Generator.createWebAppGenerationTagProvider(pluginDir);
		Element config = tags.getConfig(tag);
		System.out.println(tag + ": provided " + tags.isProvidedTagNamespace(tag) + "\nstart: " + tags.getStartTagFile(tag)
				+ "\nend: " + tags.getEndTagFile(tag) + "\nconfig: " + (config == null ? null : config.asXML()));
		StylingProfile profile = Generator.createStylingProfile();
		String path = layoutPath != null ? layoutPath : profile.getDefaultStyle() + "/Default";
		System.out.println("styling profile: default style " + profile.getDefaultStyle() + ", components CSS "
				+ profile.getDefaultComponentsCssPath() + "\n" + path + ": tabular grid " + profile.isTabularGridLayout(path)
				+ ", simple stack cell " + profile.isSimpleStackCellLayout(path) + ", framed stack cell "
				+ profile.isFramedStackCellLayout(path));
		for (LayoutType type : LayoutType.values()) {
			String translated = profile.getTranslatedLayoutPath(path, type);
			if (translated != null) {
				System.out.println(path + " as " + type + " layout -> '" + translated + "'");
			}
		}
	}
}
