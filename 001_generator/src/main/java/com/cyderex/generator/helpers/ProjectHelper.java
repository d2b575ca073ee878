package com.cyderex.generator.helpers;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.Zone;
import com.cyderex.generator.ZoneAwareIndex;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.expand.Context;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.generator.expand.ExpandDocumentFactory;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.expand.ExpandStrategy;
import com.cyderex.generator.expand.ExpansionState;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.generator.io.IOHelper;
import com.cyderex.generator.xml.EnhancedSAXReader;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.index.Index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;

/**
 * Helper object for project elements that require specialized generation tasks.
 * <p>
 * This class provides generation services to be used by generator libraries for the main project elements that require customization, like
 * parsed documents.
 */
public final class ProjectHelper extends AbstractHelper<Explorer, GenerationHelpersBean<? extends Explorer>> {

	ProjectHelper(GenerationHelpersBean<? extends Explorer> helpers) {
		super(helpers);
	}

	/**
	 * Parsed document and index.
	 */
	public static final class ParsedWebProject {
		/**
		 * The parsed project document.
		 */
		public final Document document;

		/**
		 * The index built while reading the project document.
		 */
		public final Index index;

		ParsedWebProject(Document document, Index index) {
			this.document = document;
			this.index = index;
		}
	}

	/**
	 * Parses a web project file into a document. The provided entity resolver (if
	 * any) is set on the reader.
	 * 
	 * @param file
	 *            the file to read the project from.
	 * @param entityResolver
	 *            optional entity resolver.
	 * @returns a pair containing the parsed document and the index built while
	 *          reading it.
	 * @throws DocumentException
	 *             if a parsing error occurs while reading the document.
	 * @throws IOException
	 *             if an IO error occurs while reading the document.
	 */
	@MixinMethod
	public ParsedWebProject parseWebProject(File file, @Nullable EntityResolver entityResolver) throws IOException, DocumentException {
		Preconditions.checkNotNull(file);
		EnhancedSAXReader xmlReader = new EnhancedSAXReader();
		if (entityResolver != null) {
			xmlReader.setEntityResolver(entityResolver);
		}
		Closer closer = Closer.create();
		Document doc;
		try {
			InputStream inStream = closer.register(new FileInputStream(file));
			doc = xmlReader.read(inStream);
			// The index is fetched only after read returns, because the reader fills it while
			// parsing. The stream is closed in finally after that.
			return new ParsedWebProject(doc, xmlReader.getIndex());
		} catch (Throwable th) {
			// Closer rethrows IOException, DocumentException, unchecked exceptions and errors as
			// they are, and wraps anything else in RuntimeException. It keeps the throwable so
			// that a failure in close does not replace it.
			throw closer.rethrow(th, DocumentException.class);
		} finally {
			closer.close();
		}
	}

	/**
	 * Parses a web project file into a document. Differently from
	 * {@link #parseWebProject(File, EntityResolver)}, the parsed document is
	 * built through the given expand strategy, with expansion initially disabled,
	 * and the returned index is zone aware.
	 * 
	 * @param file
	 *            the file to read the project root from.
	 * @param expandStrategy
	 *            the expand strategy of the parsed document.
	 * @param entityResolver
	 *            optional entity resolver.
	 * @throws DocumentException
	 *             if a parsing error occurs while reading the document.
	 * @throws IOException
	 *             if an IO error occurs while reading the document.
	 * @see #parseWebProject(File, EntityResolver)
	 */
	@MixinMethod
	public ParsedWebProject parseExpandWebProject(File file, ExpandStrategy expandStrategy, @Nullable EntityResolver entityResolver)
			throws IOException, DocumentException {
		Preconditions.checkNotNull(file);
		// Expansion starts disabled, so the document is read without expansion. It is turned on
		// later only inside expansion scopes.
		ExpandDocumentFactory factory = new ExpandDocumentFactory(expandStrategy, ExpansionState.DISABLED);
		// This copies the XPath namespace prefixes registered on the default dom4j factory, so
		// XPath on this document resolves the same prefixes as on plainly parsed documents.
		factory.setXPathNamespaceURIs(DocumentFactory.getInstance().getXPathNamespaceURIs());
		EnhancedSAXReader xmlReader = new EnhancedSAXReader(factory);
		if (entityResolver != null) {
			xmlReader.setEntityResolver(entityResolver);
		}
		Closer closer = Closer.create();
		try {
			InputStream inStream = closer.register(new FileInputStream(file));
			// The cast relies on the expand factory having built the document.
			ExpandDocument rawDoc = (ExpandDocument) xmlReader.read(inStream);
			ZoneAwareIndex zoneAwareIndex = new ZoneAwareIndex(xmlReader.getIndex(), wr);
			return new ParsedWebProject(rawDoc, zoneAwareIndex);
		} catch (Throwable th) {
			throw closer.rethrow(th, DocumentException.class);
		} finally {
			closer.close();
		}
	}

	/**
	 * Returns the original id of the given element id, according to the
	 * multi-file and module id conversion maps.
	 * 
	 * @param id
	 *            the element id.
	 * @return the original id, or {@code null} if the id is not mapped.
	 * @throws IllegalStateException
	 *             if the conversion maps are not available yet.
	 */
	@MixinMethod
	public String getOriginalId(String id) {
		Preconditions.checkNotNull(id);
		Map<String, String> comboIdConversionMap = cache.get(new Cache.Initializer0<Map<String, String>>() {
			@SuppressWarnings("unchecked")
			@Override
			public Map<String, String> init() {
				File multiFileMapFile = (File) wr.get("multiFileIdConversionMap");
				if (multiFileMapFile == null || !multiFileMapFile.isFile()) {
					throw new IllegalStateException("Multi-file id conversion map is not ready yet");
				}
				File modulesMapFile = (File) wr.get("modulesIdConversionMap");
				if (modulesMapFile == null || !modulesMapFile.isFile()) {
					throw new IllegalStateException("Module id conversion map is not ready yet");
				}
				Map<String, String> multiFileMap = IOHelper.deserializeMap(multiFileMapFile);
				Map<String, String> modulesMap = IOHelper.deserializeMap(modulesMapFile);
				Map<String, String> comboMap = Maps.newHashMapWithExpectedSize(Math.max(multiFileMap.size(), modulesMap.size()));
				// Multi-file entries go in first, and a module entry with the same key then
				// overrides them.
				comboMap.putAll(multiFileMap);
				for (Map.Entry<String, String> entry : modulesMap.entrySet()) {
					String id = entry.getKey();
					String convertedId = entry.getValue();
					// This looks through entries already in the combined map. A module id whose
					// target was itself renamed resolves to the final id: modules a->b with
					// multi-file b->c gives a->c.
					String combinedId = comboMap.get(convertedId);
					if (combinedId != null) { // Id to be replaced has been converted twice.
						comboMap.put(id, combinedId);
					} else {
						comboMap.put(id, convertedId);
					}
				}
				// The result is immutable, so callers cannot alter the shared map.
				return ImmutableMap.copyOf(comboMap);
			}
		});
		return comboIdConversionMap.get(id);
	}

	/**
	 * Returns the possible absolute contexts calculated for the given element.
	 * If zones are not supported, an empty collection is returned.
	 * 
	 * @param element
	 *            the element to calculate the context for.
	 * @return A list of possible contexts for the given element.
	 */
	@MixinMethod
	public Collection<? extends Context> getPossibleElementContexts(RealElement element) {
		// Optional lookup: without a zone-aware cache this returns an empty list instead of
		// throwing.
		ZoneAwareCache.Controller controller = getZoneController(true);
		if (controller == null) { // No zone support.
			return ImmutableList.of();
		}
		// Enable expansion while computing the absolute contexts.
		ExpandDocument document = element.getDocument();
		// Entered and exited in try/finally so the document's expansion state is restored even if
		// computing the contexts fails.
		document.enterExpansionScope(ExpansionState.ENABLED);
		try {
			return element.getPossibleAbsoluteContexts();
		} finally {
			document.exitExpansionScope();
		}
	}

	/**
	 * Returns the implied context of the current zone. If not in a zone, or if
	 * zones are not supported, an empty list is returned.
	 * 
	 * @see #enterElementZone(RealElement, Context)
	 */
	@MixinMethod
	public List<ContextStep> getElementZoneImplicitContext() {
		ZoneAwareCache.Controller controller = getZoneController(true);
		if (controller == null) { // No zone support.
			return ImmutableList.of();
		}
		Optional<Zone> zone = controller.getCurrentZone();
		return zone.isPresent() ? zone.get().getImpliedContext() : ImmutableList.of();
	}

	/**
	 * Enters a new zone on the given element with the given context and returns the
	 * new zone root. With a non-empty context, the zone is expanded and the
	 * returned root is virtualized on that context.
	 * <p>
	 * Methods can be alternatively used to run some code on the entered zone
	 * through
	 * {@link ProjectHelper#runWithExpansion(java.util.concurrent.Callable)} or
	 * {@link ProjectHelper#runWithoutExpansion(java.util.concurrent.Callable)}.
	 * 
	 * @param root
	 *            the element on which the zone shall be entered.
	 * @param context
	 *            the context used to resolve the new zone.
	 * @return the root of the new zone.
	 */
	@MixinMethod
	public ExpandElement enterElementZone(RealElement root, @Nullable Context context) {
		// Required lookup: throws UnsupportedOperationException when the cache is not zone aware.
		ZoneAwareCache.Controller controller = getZoneController(false);
		// A null or empty context gives a plain zone with no expansion scope, and the real root
		// itself is returned.
		if (context == null || context.isEmpty()) {
			controller.enterZone(Zone.createPlain(root));
			return root;
		}
		// The expansion scope opened here stays open until exitElementZone, which closes it only
		// for expanded zones. Every expanded enter must be matched by exactly one exit.
		root.getDocument().enterExpansionScope(ExpansionState.ENABLED);
		VirtualElement virtualRoot = root.virtualize(context);
		controller.enterZone(Zone.createExpanded(root, context.steps()));
		return virtualRoot;
	}

	/**
	 * Exits the current zone.
	 * 
	 * @see #enterElementZone(RealElement, Context)
	 */
	@MixinMethod
	public void exitElementZone() {
		ZoneAwareCache.Controller controller = getZoneController(false);
		Zone zone = controller.exitZone();
		// Only expanded zones opened an expansion scope on entry, so only they close one here.
		if (zone.isExpanded()) {
			ExpandElement root = (ExpandElement) zone.getRoot();
			root.getDocument().exitExpansionScope();
		}
	}

	/**
	 * Runs the given code with expansion disabled, restoring the current zone
	 * afterwards.
	 * 
	 * @param <V>
	 *            the code's return type
	 * @param callable
	 *            the code to run.
	 * @return the object returned by the code.
	 */
	public final <V> V runWithoutExpansion(Callable<V> callable) {
		return doRunWithSetExpansion(callable, /*expanded=*/false);
	}

	/**
	 * Runs the given code with expansion enabled, restoring the current zone
	 * afterwards.
	 * 
	 * @param <V>
	 *            the code's return type
	 * @param callable
	 *            the code to run.
	 * @return the object returned by the code.
	 */
	public final <V> V runWithExpansion(Callable<V> callable) {
		return doRunWithSetExpansion(callable, /*expanded=*/true);
	}

	private <V> V doRunWithSetExpansion(Callable<V> callable, boolean expandedSetting) {
		ZoneAwareCache.Controller controller = getZoneController(false);
		ExpandDocument document = ((RealElement) wr.getProject()).getDocument();
		Zone currentZone = controller.getCurrentZone().orNull();
		Zone substZone;
		// A current zone whose expansion state already matches is reused as is. Otherwise a
		// substitute zone takes its place for the call, on the same root, or on the project root
		// when no zone is active.
		if (currentZone != null && (currentZone.isExpanded() == expandedSetting)) {
			substZone = currentZone;
		} else {
			Element subsRoot = currentZone != null ? currentZone.getRoot() : wr.getProject();
			substZone = expandedSetting ? Zone.createExpanded(subsRoot) : Zone.createPlain(subsRoot);
		}
		// The identity test holds only when a substitute zone was created. A reused current zone
		// is neither re-entered nor given a new expansion scope, and the finally block leaves it
		// alone.
		if (substZone != currentZone) {
			if (currentZone != null) {
				// Only the controller's zone is popped here, not its expansion scope. The outer
				// zone's scope stays on the document beneath the new one, and it is back in force
				// once the substitute scope is exited.
				controller.exitZone();
			}
			controller.enterZone(substZone);
			document.enterExpansionScope(substZone.isExpanded() ? ExpansionState.ENABLED : ExpansionState.DISABLED);
		}
		try {
			return callable.call();
		} catch (Exception ex) {
			// Checked exceptions from the callable come out wrapped in a RuntimeException.
			// Unchecked exceptions and errors pass through unchanged.
			throw Throwables.propagate(ex);
		} finally {
			// Undo in reverse order: first the substitute's expansion scope, then the substitute
			// zone, then re-enter the zone that was current before.
			if (substZone != currentZone) {
				document.exitExpansionScope();
				controller.exitZone();
				if (currentZone != null) {
					controller.enterZone(currentZone);
				}
			}
		}
	}

	@Nullable
	private ZoneAwareCache.Controller getZoneController(boolean optional) {
		// With optional set, a cache lacking zone support yields null; otherwise it is an error.
		if (!(cache.getController() instanceof ZoneAwareCache.Controller)) {
			if (optional)
				return null;
			throw new UnsupportedOperationException("The current generation cache does not support working with zones");
		}
		return (ZoneAwareCache.Controller) cache.getController();
	}

	public String getElementContext(Element element, String separator, @Nullable String prefix, @Nullable String suffix) {
		Preconditions.checkNotNull(element);
		// Elements that are not expandable have no context and give an empty string.
		if (!(element instanceof ExpandElement)) {
			return "";
		}
		Context expandContext = ((ExpandElement) element).getContext();
		StringBuilder sb = new StringBuilder();
		for (ContextStep contextStep : expandContext) {
			// Every context step is taken to be a module step, and any other kind fails the cast.
			String moduleId = ((ModuleContextStep) contextStep).moduleId;
			Element moduleDef = explorer.getById(explorer.getById(moduleId), "definition");
			// Example with separator "/": steps m1, m2 (single layout), m3 leave "/m3", giving
			// prefix + "m3" + suffix.
			if ("true".equals(moduleDef.attributeValue("singleLayout"))) {
				// A single-layout module discards the context collected so far.
				sb.setLength(0);
			} else {
				sb.append(separator);
				sb.append(((ModuleContextStep) contextStep).moduleId);
			}
		}
		if (sb.length() > 0) {
			// Drops the separator that precedes the first id.
			String ctxValue = sb.toString().substring(separator.length());
			if (!StringUtils.isBlank(ctxValue)) {
				return new StringBuilder(Strings.nullToEmpty(prefix)).append(ctxValue).append(Strings.nullToEmpty(suffix)).toString();
			}
		}
		return "";
	}

	/**
	 * Virtual elements are mapped back to their real element, and any other element is returned
	 * unchanged.
	 */
	static Element getRealElement(Element element) {
		if (element instanceof VirtualElement) {
			return ((VirtualElement) element).getRealElement();
		}
		return element;
	}

}
