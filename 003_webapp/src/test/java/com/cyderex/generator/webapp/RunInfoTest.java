package com.cyderex.generator.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.helpers.ModulesExpandStrategy;
import com.cyderex.generator.helpers.ProjectHelper.ParsedWebProject;
import com.cyderex.generator.helpers.webold.OldWebHelpersBean;
import com.cyderex.generator.helpers.webold.WebRuntimeHelper;
import com.cyderex.generator.logic.AbstractChainComponentRunInfo.ExitingFlow;
import com.cyderex.generator.logic.AbstractPanelRunInfo;
import com.cyderex.generator.logic.AbstractPanelRunInfo.ComponentComputation;
import com.cyderex.generator.logic.AbstractPanelRunInfo.EntryNavigation;
import com.cyderex.generator.logic.ChainRunInfo;
import com.cyderex.generator.logic.FlowRunInfo;
import com.cyderex.generator.logic.OperationRunInfo;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Namespace;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunInfoTest {

	/**
	 * The path is resolved against the working directory, so this test must run with the module
	 * folder as working directory.
	 */
	private static final File SAMPLE = new File("../stubs/projects/web/Project.wr");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Explorer xp;

	/**
	 * As the host does: the XPaths of the analysis (e.g. {@code ancestor::layout:SubPage}) use the
	 * model prefixes on expand documents, which resolve them through the default document factory.
	 */
	@BeforeClass
	public static void registerModelPrefixes() {
		Map<String, String> uris = Maps.newHashMap();
		for (Namespace ns : ImmutableList.of(Constants.LAYOUT_NS, Constants.BPM_NS, Constants.MAPPING_NS,
				Constants.TEMP_NS, Constants.XSD_NS)) {
			uris.put(ns.getPrefix(), ns.getURI());
		}
		// This changes the shared default factory for the whole JVM, so every later test in the
		// same run sees these prefixes as well.
		DocumentFactory.getInstance().setXPathNamespaceURIs(uris);
	}

	/**
	 * Loads a project as the web template does, in the context that the generator builder
	 * builds, and returns the runtime helper of its helpers.
	 */
	private WebRuntimeHelper load(File projectFile) throws Exception {
		// One empty temporary folder serves as both plugin directories.
		File pluginDir = tmp.newFolder();
		Generator generator = Generator.builder(ProjectType.WEBPROJECT, projectFile.getParentFile(), pluginDir,
				pluginDir).build();
		// The context is read by reflection because it is a field of AbstractGenerator; renaming
		// that field makes every test here fail with NoSuchFieldException.
		Field contextField = AbstractGenerator.class.getDeclaredField("context");
		contextField.setAccessible(true);
		Context wr = (Context) contextField.get(generator);
		OldWebHelpersBean helpers = wr.get("helpers");
		ParsedWebProject parsed = helpers.getProject().parseExpandWebProject(projectFile,
				new ModulesExpandStrategy(wr), null);
		// The expanded document becomes the project, so the explorer below and the runtime helper
		// query the expanded model.
		wr.setProject(parsed.document.getRootElement(), parsed.index);
		// Tests may use xp only after calling load.
		xp = wr.getExplorer();
		return helpers.getRuntime();
	}

	/**
	 * A set, so the order of the navigations is ignored and a repeated flow path counts once.
	 */
	private static Set<List<String>> entryFlows(AbstractPanelRunInfo info) {
		Set<List<String>> flows = Sets.newHashSet();
		for (EntryNavigation nav : info.getEntryNavigations()) {
			flows.add(nav.getFlowIds());
		}
		return flows;
	}

	/**
	 * A list, so both the order and any repeats of the computations are checked.
	 */
	private static List<String> computedComponents(AbstractPanelRunInfo info) {
		List<String> ids = Lists.newArrayList();
		for (ComponentComputation comp : info.getComponentComputations()) {
			ids.add(comp.getComponentId());
		}
		return ids;
	}

	@Test
	public void runInfosOfTheSample() throws Exception {
		WebRuntimeHelper runtime = load(SAMPLE);

		// page1: direct access, its landmark link, the auto link, and the return from the
		// operation chain: entered from page2 by nf2, left on success by sf1
		AbstractPanelRunInfo page1 = runtime.getPageRunInfo(xp.getById("page1"));
		assertEquals(ImmutableSet.of(ImmutableList.of("page1"), ImmutableList.of("page1.link"),
				ImmutableList.of("page1.auto-link"), ImmutableList.of("nf2", "sf1")), entryFlows(page1));
		assertEquals(ImmutableList.of("lst1"), computedComponents(page1));
		// no flows inside the page, no custom link sequences
		assertTrue(page1.getDefaultFlowSequence().getFlowIds().isEmpty());
		assertTrue(page1.getCustomFlowSequences().isEmpty());

		// page2: reached from the list by nf1 and back from the chain on error by ef1
		AbstractPanelRunInfo page2 = runtime.getPageRunInfo(xp.getById("page2"));
		assertEquals(ImmutableSet.of(ImmutableList.of("page2"), ImmutableList.of("page2.link"),
				ImmutableList.of("page2.auto-link"), ImmutableList.of("nf1"), ImmutableList.of("nf2", "ef1")),
				entryFlows(page2));
		assertEquals(ImmutableList.of("det1"), computedComponents(page2));
		// Parameters with no component are skipped, so the map holds only component-bound
		// parameters.
		Map<String, String> componentParams = Maps.newHashMap();
		for (AbstractPanelRunInfo.PanelParam param : page2.getParameters()) {
			if (param.getComponentId() != null) {
				componentParams.put(param.getId(), param.getComponentId());
			}
		}
		assertEquals(ImmutableMap.of("key", "det1"), componentParams);

		// nf1 goes from the list to page2, binding the selected oid to the key of the details
		FlowRunInfo nf1 = runtime.getFlowRunInfo(xp.getById("nf1"));
		assertEquals(ImmutableList.of("lst1", "page1", "page2", "page2"), ImmutableList.of(nf1.getSourceId(),
				nf1.getSourcePanelId(), nf1.getTargetPanelId(), nf1.getRealTargetId()));
		// Only the first propagation is checked; an empty list makes this throw
		// IndexOutOfBoundsException.
		FlowRunInfo.ContextPropagation binding = nf1.getContextPropagations().get(0);
		assertEquals(ImmutableList.of("key", "lst1", "att1"), ImmutableList.of(binding.getTargetParam(),
				binding.getSourceComponentId(), binding.getSourceParam()));

		// the chain of op1: its success and error flows, the forking operation, the bound key
		ChainRunInfo chain = runtime.getChainRunInfo(xp.getById("op1"));
		// The text of toString is asserted, so changing its wording breaks this test.
		assertEquals("Chain op1 run information", chain.toString());
		OperationRunInfo op1 = runtime.getOperationRunInfo(xp.getById("op1"));
		Map<String, String> resultCodes = Maps.newHashMap();
		for (ExitingFlow flow : op1.getExitingFlows()) {
			resultCodes.put(flow.getId(), flow.getResultCode());
		}
		assertEquals(ImmutableMap.of("sf1", "success", "ef1", "error"), resultCodes);
		assertTrue(op1.isFlowHistoryRecorded());
		Set<String> params = Sets.newHashSet();
		for (ChainRunInfo.ChainParam param : op1.getParameters()) {
			params.add(param.getId());
		}
		// contains rather than equals, so the chain may have other parameters; on failure the
		// message lists the ids found.
		assertTrue(params.toString(), params.contains("key"));
	}

	@Test
	public void debugDirReceivesTheGraphs() throws Exception {
		File debugDir = tmp.newFolder();
		// The property is cleared in finally even if loading fails, so that later tests in the JVM
		// write no graphs.
		System.setProperty("wr.runInfoDebugDir", debugDir.getPath());
		try {
			WebRuntimeHelper runtime = load(SAMPLE);
			runtime.getPageRunInfo(xp.getById("page1"));
			runtime.getChainRunInfo(xp.getById("op1"));
		} finally {
			System.clearProperty("wr.runInfoDebugDir");
		}
		for (String path : ImmutableList.of("page1/PanelModel", "op1/ChainModel")) {
			assertTrue(path, FileUtils.readFileToString(new File(debugDir, path + ".dot"), StandardCharsets.UTF_8)
					.startsWith("digraph"));
			assertTrue(path, new File(debugDir, path + ".txt").isFile());
		}
		// the sequence plan of the return from the chain to page1 forks at op1 on sf1
		Collection<File> chainPlans = FileUtils.listFiles(new File(debugDir, "page1"), null, true);
		List<String> forks = Lists.newArrayList();
		for (File file : chainPlans) {
			if (file.getName().equals("ChainPlan.txt")) {
				String plan = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				// If a plan lacks the "Fork vectors:" header, indexOf gives -1 and substring
				// throws.
				forks.add(plan.substring(plan.indexOf("Fork vectors:")).trim());
				assertTrue(new File(file.getParentFile(), "ChainPlan.dot").isFile());
			}
		}
		// Exactly one chain plan is expected under page1.
		assertEquals(ImmutableList.of("Fork vectors: [o$op1-[sf1]->]"), forks);
	}

	@Test
	public void flowToAMissingIdIsAnError() throws Exception {
		// The resource is looked up next to this class; if it is absent, getResource gives null
		// and toURI throws NullPointerException.
		WebRuntimeHelper runtime = load(new File(getClass().getResource("DanglingFlow.wr").toURI()));
		// Both calls must throw the same wrapped MalformedModelException that names nf1.
		for (int i = 0; i < 2; i++) { // the failure is kept, not forgotten
			try {
				runtime.getPageRunInfo(xp.getById("page1"));
				// fail() throws an AssertionError, which is not a RuntimeException, so the catch
				// below does not swallow it.
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getCause() instanceof MalformedModelException);
				assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("nf1"));
			}
		}
	}
}
