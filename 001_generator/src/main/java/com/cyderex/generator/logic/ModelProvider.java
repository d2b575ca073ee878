/*
 * Builds panel and chain models from DOM elements, writes them out as debug files when a debug
 * directory is configured, and, only when assertions are enabled, verifies each model with an
 * Analyzer. The model factories receive this provider, so node construction can come back through
 * createOrRetrieveNode, which keeps one node per caller key and per element, element pair or
 * sub-key. Verification runs reachability, data-independency and translation-coverage checks. The
 * coverage check maps every descendant of the root element to the element whose translation must
 * cover it, then compares those against the source elements recorded by translated nodes.
 * Analyzers used outside verification are built lazily and cached per model.
 */
package com.cyderex.generator.logic;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Maps.newHashMap;
import static com.cyderex.model.ElementNames.LAYOUT_ATTRIBUTE;
import static com.cyderex.model.ElementNames.LAYOUT_CELL;
import static com.cyderex.model.ElementNames.LAYOUT_COMPONENT;
import static com.cyderex.model.ElementNames.LAYOUT_COMPONENT_CONFIGURATION;
import static com.cyderex.model.ElementNames.LAYOUT_EVENT;
import static com.cyderex.model.ElementNames.LAYOUT_FIELD;
import static com.cyderex.model.ElementNames.LAYOUT_FRAGMENT;
import static com.cyderex.model.ElementNames.LAYOUT_PARAMETER;
import static com.cyderex.model.ElementNames.LAYOUT_ROW;
import static com.cyderex.model.elements.MElements.isAttached;
import static com.cyderex.model.elements.MElements.isBag;
import static java.util.Arrays.asList;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.Pair;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.runmodel.Analyzer;
import com.cyderex.generator.runmodel.Model;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.mobile.elements.ToolbarElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.web.elements.XorPageElements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Caching and debugging hub for creating & retrieving models
 */
public class ModelProvider {
	
	private final GenerationContext generationContext;
	/**
	 * Two-level cache: the outer key is the caller's string key, the inner key is the element,
	 * Pair or sub-key passed to createOrRetrieveNode, so equal inner keys under different outer
	 * keys yield distinct nodes.
	 */
	private final Map<String, Map<Object, Node>> nodeCache = Maps.newHashMap();
	/**
	 * Builds one Analyzer per Model on first request through newAnalyzer and returns the same
	 * instance afterwards; concurrencyLevel(1) sizes the cache for a single writer.
	 */
	private final LoadingCache<Model, Analyzer> analyzerCache = 
		CacheBuilder.newBuilder().concurrencyLevel(1).build(new CacheLoader<Model, Analyzer>() {
			@Override public Analyzer load(Model model) {
				return newAnalyzer(model);
			}			
		});

	static {
		// source element tracking is switched on only when assertions are enabled
		assert enableChecks();
	}

	/**
	 * A null context fails here with NullPointerException instead of later on first use.
	 */
	public ModelProvider(GenerationContext generationContext) {
		this.generationContext = checkNotNull(generationContext);
	}
	
	public GenerationContext getGenerationContext() {
		return generationContext;
	}
	
	public RuntimeHelper<?, ?> getRuntimeHelper() {
		return generationContext.getRuntimeHelper();
	}
		
	public Explorer getExplorer() {
		return generationContext.getExplorer();
	}
	
	ExplorerNorms getExplorerNorms() {
		// A new ExplorerNorms is created on every call; nothing is cached.
		return new ExplorerNorms(getExplorer());
	}
	
	public PanelModel getPanelModel(Element element) {
		// doChecks throws a RuntimeException carrying the failure messages rather than returning
		// false, so a failed check surfaces as that exception, not as an AssertionError; without
		// -ea the checks are skipped entirely.
		PanelModel model = PanelModel.of(element, this);
		dumpModelDebugInfo(model);
		assert doChecks(model, element) : "Panel model checks failed";
		return model;
	}
	
	public ChainModel getChainModel(Element chainElement) {
		// Same build, dump and check sequence as getPanelModel, applied to a chain element.
		ChainModel model = ChainModel.of(chainElement, this);
		dumpModelDebugInfo(model);
		assert doChecks(model, chainElement) : "Chain model checks failed";
		return model;
	}

	private static void dumpModelDebugInfo(Model model) {
		if (model == null) {
			return;
		}
		// Debug output is produced only when this system property is non-blank; for a PanelModel
		// with id p1 the files are <dir>/p1/PanelModel.dot and <dir>/p1/PanelModel.txt.
		String dirPath = System.getProperty("wr.runInfoDebugDir");
		if (!isBlank(dirPath)) {
			File subDir = new File(dirPath, model.getId());
			subDir.mkdirs();
			writeGraph(model, new File(subDir, model.getClass().getSimpleName() + ".dot"));
			writeText(model, new File(subDir, model.getClass().getSimpleName() + ".txt"));
		}
	}

	private static void writeGraph(Model model, File outputFile) {
		if (model == null) {
			return;
		}
		try {
			// Parent directories are created again here so the writers also work when called with
			// a path not prepared by dumpModelDebugInfo.
			outputFile.getParentFile().mkdirs();
			FileWriter out = new FileWriter(outputFile);
			try {
				model.writeGraph(out);
				out.flush();
			} finally {
				// The writer is closed quietly in finally so a failure in writeGraph cannot leak
				// the file handle; write errors still reach the catch below and abort generation
				// as a RuntimeException.
				IOUtils.closeQuietly(out);
			}
		} catch (IOException e) {
			throw new RuntimeException("Error writing graph", e);
		}
	}

	private static void writeText(Model model, File outputFile) {
		if (model == null) {
			return;
		}
		try {
			// Same pattern as writeGraph, but for the model's plain-text dump.
			outputFile.getParentFile().mkdirs();
			FileWriter out = new FileWriter(outputFile);
			try {
				model.writeText(out);
				out.flush();
			} finally {
				IOUtils.closeQuietly(out);
			}
		} catch (IOException e) {
			throw new RuntimeException("Error writing text", e);
		}
	}
	
	private static boolean enableChecks() {
		// These flags make models, nodes and gates record their source elements, which
		// checkTranslationCoverage depends on; the method returns true so the assert that calls it
		// never fails.
		WebappModel.trackSourceElements = true;
		WebappNode.trackSourceElements = true;
		WebappGate.trackSourceElements = true;
		return true;
	}

	private boolean doChecks(Model model, Element root) {
		List<String> results = Lists.newArrayList();
		// A fresh Analyzer is built here instead of using analyzerCache, so checking leaves the
		// cache untouched.
		Analyzer analyzer = new Analyzer(model, generationContext);
		String result = analyzer.checkNodeReachability();
		if (result != null) {
			results.add(result);
		}
		String dataIndependencyResult = analyzer.checkDataIndependency();
		if (dataIndependencyResult != null) {
			results.add(dataIndependencyResult);
		}
		String translationResult = checkTranslationCoverage(analyzer, root);
		if (translationResult != null) {
			results.add(translationResult);
		}
		// All three checks run before anything is thrown, so one failure does not hide the others;
		// the message joins every failure line by line.
		if (!results.isEmpty()) {
			throw new RuntimeException("Model checks failed on " + model + "."
					 + SystemUtils.LINE_SEPARATOR + StringUtils.join(results, SystemUtils.LINE_SEPARATOR));
		}
		return true;
	}
	
	/**
	 * Qualified names of elements that are covered by their parent's translation: a fixed list,
	 * each LayoutType's conditional element name where one exists (absent ones map to null and are
	 * filtered out), and the names of every supported condition/layout combination.
	 */
	private static final Set<String> DELEGATING_CHILDREN_QUALIFIED_NAMES = ImmutableSet.<String>builder()
			.add("Comment")
			.add("CustomLinkPropagations")
			.add("LinkSequence")
			.add("LinkedResource")
			.add("ParameterBinding")
			.add("Property")
			.add("TextValue")
			.addAll(Iterables.filter(transform(asList(LayoutType.values()), 
					new Function<LayoutType, String>() {
						@Override public String apply(LayoutType type) {
							Optional<QName> qName = type.getConditionalElementQName();
							return qName.isPresent() ? qName.get().getQualifiedName() : null;
						}
					}), notNull()))
			.addAll(toQualifiedNames(ConditionType.values(), LayoutType.values()))
			.build();
	
	private static Set<String> toQualifiedNames(ConditionType[] condTypes, LayoutType[] layoutTypes) {
		// Only supported condition/layout pairs contribute; for example, a condition type
		// supporting two of three layout types adds two names.
		Set<String> set = Sets.newHashSet();
		for (ConditionType condType : condTypes) {
			for (LayoutType type : layoutTypes) {
				if (condType.isSupported(type)) {
					QName qName = condType.getConditionalElementName(type);
					set.add(qName.getQualifiedName());
				}
			}
		}
		return set;
	}
	
	/**
	 * Attached elements with these names are translated on their own, so getTranslatedDelegate
	 * does not redirect them to their closest floating element.
	 */
	private static final Set<String> TRNASLATED_ATTACHED_ELEMENT_QUALIFIED_NAMES = 
		ImmutableSet.<String>builder()
			.add("OnLoadEvent")
			.add("OnSelectEvent")
			.add("OnSubmitEvent")
			.build();
		
	private static String checkTranslationCoverage(Analyzer analyzer, Element root) {
		assert analyzer != null;
		assert root != null;
		Set<Element> elements = Sets.newHashSet();
		for (Element element : Elements.selectElements(root, ".//*")) {
			Element translatedElement = element;
			// Follows delegates until one returns null (no translation needed) or returns its own
			// argument, the fixed point that must be translated; for example, Property then its
			// parent PanelComponent, which returns itself, records the PanelComponent.
			do {
				element = translatedElement;
				translatedElement = getTranslatedDelegate(element);
			} while (translatedElement != null && translatedElement != element);
			if (translatedElement != null) {
				elements.add(translatedElement);
			}
		}
		Set<Element> sourceElements = Sets.newHashSet();
		for (Node node : analyzer.getAllNodes()) {
			if (node instanceof TranslatedNode) {
				sourceElements.addAll(((TranslatedNode)node).getSourceElements());
			}
		}
		// The model itself can be a translated gate, so its own source elements count as covered
		// too.
		if (analyzer.getModel() instanceof TranslatedNode) { // Gate is translated
			sourceElements.addAll(((TranslatedNode)analyzer.getModel()).getSourceElements());
		}
		// What remains are fixed points that no node or model listed as a source element.
		elements.removeAll(sourceElements);
		if (!elements.isEmpty()) {
			StringBuilder s = new StringBuilder("TRANSLATION COVERAGE CHECK FAILED.");
			s.append(" Found DOM elements that were not translated: ");
			s.append(elements);
			s.append(".");
			return s.toString();
		}
		// Null means the check passed; doChecks only collects non-null results.
		return null;
	}
	
	/**
	 * @return the element whose translation covers the given one, or null if none is needed
	 */
	private static Element getTranslatedDelegate(Element element) {
		// base cases
		if (isBag(element)) {
			// The order of these tests matters: earlier matches win, so a bag is never redirected
			// even if another rule below would apply.
			return null;
		}
		if (DELEGATING_CHILDREN_QUALIFIED_NAMES.contains(element.getQualifiedName())) {
			return element.getParent();
		}
		if (PortDefinitionElements.is(element) && PortDefinitionElements.isOutput(element)) {
			// no translation: outgoing FieldExternalizations are translated on-demand
			return null;
		}
		if (PageElements.is(element) && PageElements.isSub(element)) {
			// Assumes a top panel exists; Optional.get throws IllegalStateException when it is
			// absent.
			return MElements.getClosestTopPanel(element).get(); // translated by FlowLink
		}
		if (XorPageElements.is(element)) {
			return MElements.getClosestTopPanel(element).get();
		}
		if (ToolbarElements.is(element) && ToolbarElements.isSub(element)) {
			return MElements.getClosestTopPanel(element).get(); // translated by FlowLink
		}
		if (isAttached(element) 
				&& !TRNASLATED_ATTACHED_ELEMENT_QUALIFIED_NAMES.contains(element.getQualifiedName())) {
			return MElements.getClosestFloating(element); // translated by parent
		}		
		// cases resolved through ancestors
		Element target;
		// Walks ancestor-or-self to the nearest panel or chain component; when the element is
		// itself such a component it returns itself and therefore must be translated directly.
		for (target = element; target != null; target = target.getParent()) { 
			if (PanelComponentElements.is(target) || ChainComponentElements.is(target)) {
				break;
			}
		}
		if (target != null) {
			// translated by parent mcc (PanelComponent or Module)
			return target;
		} else if (LAYOUT_PARAMETER.equals(element.getQName()))	{
			// ClearSessionParameter by SetParameter
			// XorPageLabelBinding, ParameterBindings by DependencyGate for port
			// LinkSequenceRunInfo by FlowLinkRunInfo
			return element.getParent();
		} else if (LAYOUT_COMPONENT_CONFIGURATION.equals(element.getQName())) {
			return element.getParent();
		} else if (LAYOUT_ROW.equals(element.getQName())) {
			return element.getParent();
		} else if (LAYOUT_CELL.equals(element.getQName()) && element.nodeCount() == 0) {
			return null;
		} else if (LAYOUT_CELL.equals(element.getQName()) 
				&& element.element(LAYOUT_FRAGMENT) != null 
				&& element.selectSingleNode("*[not(self::" + LAYOUT_FRAGMENT.getQualifiedName() 
						+ " or self::" + LAYOUT_PARAMETER.getQualifiedName() + ")]") == null) {
			// LayoutFragmentRunInfo translates the row that includes the cell 
			return null;
		} else if (LAYOUT_FRAGMENT.equals(element.getQName())) {
			return null;
		} else if ((LAYOUT_ATTRIBUTE.equals(element.getQName()) 
				|| LAYOUT_FIELD.equals(element.getQName())
					|| LAYOUT_EVENT.equals(element.getQName())) 
				&& LAYOUT_COMPONENT.equals(element.getParent().getQName())) {
			return element.getParent();
		} else { 
			Element layoutComponent;
			// Ancestor-or-self search for a LayoutComponent; a LayoutComponent itself returns
			// itself and so needs its own translation.
			for (layoutComponent = element; layoutComponent != null; layoutComponent = layoutComponent.getParent()) { 
				if (LAYOUT_COMPONENT.equals(layoutComponent.getQName())) {
					break;
				}
			}
			if (layoutComponent != null) { // translated by EventLinkGate on LayoutComponent
				return layoutComponent;
			} else { // unrecognized
				// An unmatched element is its own fixed point, so the coverage check reports it
				// unless some node lists it as a source element.
				return element;
			}
		}
	}

	/**
	 * The overloads differ only in the inner cache key; a second call with the same key and
	 * element returns the first node, and init is not invoked again.
	 */
	public <T extends Node> T createOrRetrieveNode(String key, Element elem, Init<T> init) {
		checkNotNull(key);
		checkNotNull(elem);
		checkNotNull(init);
		return internalCreateOrRetrieveNode(key, elem, init);
	}
	

	public <T extends Node> T createOrRetrieveNode(String key, Element firstElem, Element secondElem, Init<T> init) {
		checkNotNull(key);
		checkNotNull(firstElem);
		checkNotNull(secondElem);
		checkNotNull(init);
		return internalCreateOrRetrieveNode(key, Pair.of(firstElem, secondElem), init);
	}

	public <T extends Node> T createOrRetrieveNode(String key, String subKey, Init<T> init) {
		checkNotNull(key);
		checkNotNull(subKey);
		checkNotNull(init);
		return internalCreateOrRetrieveNode(key, subKey, init);
	}

	public <T extends Node> T createOrRetrieveNode(String key, String subKey, Element elem, Init<T> init) {
		checkNotNull(key);
		checkNotNull(subKey);
		checkNotNull(elem);
		checkNotNull(init);
		return internalCreateOrRetrieveNode(key, Pair.of(subKey,  elem), init);
	}
	
	/**
	 * Shared get-or-create behind every public overload; the null checks there make these asserts
	 * hold.
	 */
	private <T extends Node> T internalCreateOrRetrieveNode(String key, Object nodeKey, Init<T> init) {
		assert key != null;
		assert nodeKey != null;
		assert init != null;
		Class<T> expectedType = init.getNodeClass();
		Map<Object, Node> nodes = nodeCache.get(key);
		if (nodes == null) {
			nodeCache.put(key, nodes = newHashMap());
		}
		// If a node of a different class was stored under the same keys, the cast throws
		// ClassCastException instead of returning a mismatched node.
		T node = expectedType.cast(nodes.get(nodeKey));
		if (node == null) {
			// The node is stored only after initNode returns, so a lookup with the same keys from
			// inside initNode builds a separate node; a null result is stored and triggers init
			// again on the next lookup.
			node = init.initNode();
			nodes.put(nodeKey, node);
		}
		return node;
	}

	/**
	 * Must be subclassed directly with a concrete class argument, typically new Init<SomeNode>()
	 * {...}; the constructor reads that argument through reflection to learn the node class.
	 */
	public static abstract class Init<T extends Node> {
		private final Class<T> nodeClass;
		protected Init() {
			Type superclass = getClass().getGenericSuperclass();
			// A subclass of a subclass sees the intermediate class here, which is not
			// parameterized, and fails with this exception.
			if (!(superclass instanceof ParameterizedType)) {
				throw new RuntimeException("Missing type parameter");
			}
			Type nodeType = ((ParameterizedType)superclass).getActualTypeArguments()[0];
			// Parameterized arguments such as List<X> and type variables are rejected, because
			// only a Class can be used for the cast in internalCreateOrRetrieveNode.
			if (!(nodeType instanceof Class)) {
				throw new RuntimeException("Node type must be a non-generic class");
			}
			@SuppressWarnings("unchecked")
			Class<T> nodeClass = (Class<T>) nodeType;
			this.nodeClass = nodeClass;
		}
		private final Class<T> getNodeClass() {
			return nodeClass;
		}
		public abstract T initNode();
	}
	
	Analyzer getAnalyzer(Model model) {
		// getUnchecked wraps any exception from newAnalyzer in Guava's
		// UncheckedExecutionException.
		return analyzerCache.getUnchecked(model);
	}
	
	private Analyzer newAnalyzer(Model model) {
		checkNotNull(model);
		Analyzer analyzer = new Analyzer(model, generationContext);
		// Plan debug information is kept under the same system property that switches on the model
		// dumps.
		analyzer.setKeepPlanDebugInfo(!isBlank(System.getProperty("wr.runInfoDebugDir")));
		return analyzer;
	}
	
}
