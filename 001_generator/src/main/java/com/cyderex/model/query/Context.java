package com.cyderex.model.query;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.cache.AbstractCache;
import com.cyderex.model.query.cache.Cache;
import com.cyderex.model.query.index.DocumentIndexer;
import com.cyderex.model.query.index.Index;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import groovy.lang.Binding;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * The context of a generation: the project and its explorer, the plugins and resources that
 * the templates use, and named properties shared by the Java code and the templates. Templates
 * see it as the variable {@code wr}.
 */
public final class Context implements ResourceLocator {

	private final ProjectType projectType;
	private final File projectDir;
	private final Cache cache;
	private final boolean batchMode;
	@Nullable
	private final ResourceLocator resourceLocator;
	@Nullable
	private final StylingProfile stylingProfile;
	private final ImmutableMap<String, File> stylePlugins;
	private final ImmutableList<File> componentsPlugins;
	@Nullable
	private final File standardBundlesDir;
	private final Charset defaultContentFileCharset;
	private final ImmutableMap<String, Charset> contentFileCharsets;
	@Nullable
	private final File databaseConfigurationFile;
	private final ImmutableList<Helper> helpers;
	private final boolean tolerateMissingProperties;

	private final Map<String, Object> properties = Collections.synchronizedMap(Maps.<String, Object> newHashMap());

	@Nullable
	private volatile Element project;
	@Nullable
	private volatile Index index;
	@Nullable
	private Explorer explorer;
	@Nullable
	private GroovyRunner defaultGroovyRunner;

	private Context(Builder builder) {
		this.projectType = builder.projectType;
		this.projectDir = builder.projectDir;
		this.project = builder.project;
		this.index = builder.index;
		this.cache = builder.cache != null ? builder.cache : new MapCache();
		this.batchMode = builder.batchMode;
		this.resourceLocator = builder.resourceLocator;
		this.stylingProfile = builder.stylingProfile;
		this.stylePlugins = ImmutableMap.copyOf(builder.stylePlugins);
		this.componentsPlugins = builder.componentsPlugins.build();
		this.standardBundlesDir = builder.standardBundlesDir;
		registerXPathNamespaces(builder.documentFactorySupplier.get().getXPathNamespaceURIs());
		this.defaultContentFileCharset = builder.defaultContentFileCharset;
		this.contentFileCharsets = ImmutableMap.copyOf(builder.contentFileCharsets);
		this.databaseConfigurationFile = builder.databaseConfigurationFile;
		this.helpers = builder.helpers.build();
		this.tolerateMissingProperties = builder.tolerateMissingProperties;
	}

	/**
	 * Creates a builder for the context of a project whose root is set later (see
	 * {@link #setProject(Element)}).
	 */
	public static Builder builder(ProjectType projectType, File projectDir) {
		return new Builder(projectType, projectDir, null, null);
	}

	/**
	 * Creates a builder for the context of a project whose root and index are known.
	 */
	public static Builder builder(ProjectType projectType, File projectDir, Element project, Index index) {
		return new Builder(projectType, projectDir, Preconditions.checkNotNull(project),
				Preconditions.checkNotNull(index));
	}

	/**
	 * Reads a named property.
	 * 
	 * @throws IllegalArgumentException if the property is not set, unless the context tolerates
	 *         missing properties: then it reads null
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		Preconditions.checkNotNull(name);
		synchronized (properties) {
			Preconditions.checkArgument(tolerateMissingProperties || properties.containsKey(name),
					"Context property '%s' is not set", name);
			return (T) properties.get(name);
		}
	}

	/**
	 * Reads a named property; absent if it is not set or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> getOptional(String name) {
		return Optional.fromNullable((T) properties.get(Preconditions.checkNotNull(name)));
	}

	/**
	 * Sets or replaces a named property; the value may be null.
	 */
	public void set(String name, @Nullable Object value) {
		properties.put(Preconditions.checkNotNull(name), value);
	}

	/**
	 * The current project root.
	 * 
	 * @throws IllegalStateException if no project is set
	 */
	public Element getProject() {
		Element current = project;
		Preconditions.checkState(current != null, "No project is set");
		return current;
	}

	/**
	 * Replaces the project; its index is built from the new root on first use. What was derived
	 * from the old project (index, cached values, the explorer's sub-explorers) is dropped.
	 */
	public void setProject(Element project) {
		replaceProject(Preconditions.checkNotNull(project), null);
	}

	/**
	 * Replaces the project with one whose index is known, e.g. the one built while the
	 * project was read. What was derived from the old project is dropped.
	 */
	public void setProject(Element project, Index index) {
		replaceProject(Preconditions.checkNotNull(project), Preconditions.checkNotNull(index));
	}

	private synchronized void replaceProject(Element project, @Nullable Index index) {
		this.project = project;
		this.index = index;
		Map<String, String> declared = Maps.newHashMap();
		for (Object ns : project.declaredNamespaces()) {
			declared.put(((Namespace) ns).getPrefix(), ((Namespace) ns).getURI());
		}
		registerXPathNamespaces(declared);
		cache.clear();
		if (explorer != null) {
			explorer.reset();
		}
	}

	/**
	 * The index of the current project.
	 * 
	 * @throws IllegalStateException if no project is set
	 */
	Index getIndex() {
		Index current = index;
		if (current == null) {
			synchronized (this) {
				if (index == null) {
					index = indexProject(getProject());
				}
				current = index;
			}
		}
		return current;
	}

	private static Index indexProject(Element project) {
		DocumentIndexer indexer = new DocumentIndexer();
		indexer.start();
		indexElement(indexer, project);
		return indexer.end().getIndex();
	}

	private static void indexElement(DocumentIndexer indexer, Element element) {
		indexer.startElement(element);
		for (Element child : Elements.elementIterable(element)) {
			indexElement(indexer, child);
		}
		indexer.endElement(element);
	}

	/**
	 * The explorer of the project: a {@link MobileExplorer} for mobile projects, an
	 * {@link OldWebExplorer} for the others. It is created once and follows the current project.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <X extends Explorer> X getExplorer() {
		if (explorer == null) {
			explorer = projectType == ProjectType.MOBILE ? new MobileExplorer(this) : new OldWebExplorer(this);
		}
		return (X) explorer;
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	public File getProjectDir() {
		return projectDir;
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Whether the context serves a batch generation, during which the model does not change.
	 */
	public boolean isBatchMode() {
		return batchMode;
	}

	/**
	 * @throws IllegalStateException if the context has no styling profile
	 */
	public StylingProfile getStylingProfile() {
		Preconditions.checkState(stylingProfile != null, "No styling profile");
		return stylingProfile;
	}

	/**
	 * The style plugin directories, by style name.
	 */
	public Map<String, File> getStylePlugins() {
		return stylePlugins;
	}

	/**
	 * The components plugin directories, in the order they were added.
	 */
	public List<File> getComponentsPlugins() {
		return componentsPlugins;
	}

	/**
	 * The standard bundles directory, or null.
	 */
	@Nullable
	public File getStandardBundlesDir() {
		return standardBundlesDir;
	}

	/**
	 * Makes the namespace prefixes of the model factory and of the project known to the
	 * XPaths evaluated on the project, whose expand factory takes them from the default
	 * factory (see ProjectHelper.parseExpandWebProject).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void registerXPathNamespaces(@Nullable Map uris) {
		if (uris != null && !uris.isEmpty()) {
			// the map is shared with the expand factories, so it is completed in place
			Map global = DocumentFactory.getInstance().getXPathNamespaceURIs();
			if (global == null) {
				global = Maps.newConcurrentMap();
				DocumentFactory.getInstance().setXPathNamespaceURIs(global);
			}
			global.putAll(uris);
		}
	}

	/**
	 * The charset of a content file of the project.
	 * 
	 * @param contentFilePath the path of the file, relative to the project
	 */
	public Charset getContentFileCharset(String contentFilePath) {
		Charset charset = contentFileCharsets.get(Preconditions.checkNotNull(contentFilePath));
		return charset != null ? charset : defaultContentFileCharset;
	}

	/**
	 * The database configuration file, or null.
	 */
	@Nullable
	public File getDatabaseConfigurationFile() {
		return databaseConfigurationFile;
	}

	/**
	 * Delegates to the resource locator of the context.
	 * 
	 * @throws IllegalStateException if the context has no resource locator
	 */
	@Override
	public URL locateResource(String path) {
		return checkResourceLocator().locateResource(path);
	}

	/**
	 * Delegates to the resource locator of the context.
	 * 
	 * @throws IllegalStateException if the context has no resource locator
	 */
	@Override
	public File locateResourceFile(String path) {
		return checkResourceLocator().locateResourceFile(path);
	}

	private ResourceLocator checkResourceLocator() {
		Preconditions.checkState(resourceLocator != null, "No resource locator");
		return resourceLocator;
	}

	/**
	 * Creates a template runner with the given tags. Each binding it creates holds this
	 * context as {@code wr} and is then initialized by every helper of the context.
	 */
	public GroovyRunner createGroovyRunner(@Nullable IGroovyTagProvider tagProvider) {
		return new GroovyRunner(GroovyHelper.CLASS_LOADER, tagProvider,
				ImmutableList.of(new GroovyRunner.BindingInitializer() {
					@Override
					public void initializeBinding(Binding binding) {
						binding.setVariable("wr", Context.this);
						for (Helper helper : helpers) {
							helper.initializeBinding(binding, Context.this);
						}
					}
				}));
	}

	/**
	 * The runner with no custom tags, shared by the helpers.
	 */
	public synchronized GroovyRunner getDefaultGroovyRunner() {
		if (defaultGroovyRunner == null) {
			defaultGroovyRunner = createGroovyRunner(null);
		}
		return defaultGroovyRunner;
	}

	/**
	 * The builder of a context.
	 */
	public static final class Builder {
		private final ProjectType projectType;
		private final File projectDir;
		@Nullable
		private final Element project;
		@Nullable
		private final Index index;
		@Nullable
		private Cache cache;
		private boolean batchMode;
		@Nullable
		private ResourceLocator resourceLocator;
		@Nullable
		private StylingProfile stylingProfile;
		private final Map<String, File> stylePlugins = Maps.newLinkedHashMap();
		private final ImmutableList.Builder<File> componentsPlugins = ImmutableList.builder();
		@Nullable
		private File standardBundlesDir;
		private Supplier<FastDocumentFactory> documentFactorySupplier = Suppliers
				.memoize(new Supplier<FastDocumentFactory>() {
					@Override
					public FastDocumentFactory get() {
						return new FastDocumentFactory.Builder().build();
					}
				});
		private Charset defaultContentFileCharset = Charset.defaultCharset();
		private final Map<String, Charset> contentFileCharsets = Maps.newHashMap();
		@Nullable
		private File databaseConfigurationFile;
		private final ImmutableList.Builder<Helper> helpers = ImmutableList.builder();
		private boolean tolerateMissingProperties;

		private Builder(ProjectType projectType, File projectDir, @Nullable Element project, @Nullable Index index) {
			this.projectType = Preconditions.checkNotNull(projectType);
			this.projectDir = Preconditions.checkNotNull(projectDir);
			this.project = project;
			this.index = index;
		}

		/**
		 * Sets the cache; by default, a plain one.
		 */
		public Builder cache(Cache cache) {
			this.cache = Preconditions.checkNotNull(cache);
			return this;
		}

		public Builder batchMode(boolean batchMode) {
			this.batchMode = batchMode;
			return this;
		}

		/**
		 * Sets the locator the context delegates the resource look-ups to.
		 */
		public Builder resourceLocator(ResourceLocator resourceLocator) {
			this.resourceLocator = Preconditions.checkNotNull(resourceLocator);
			return this;
		}

		public Builder stylingProfile(StylingProfile stylingProfile) {
			this.stylingProfile = Preconditions.checkNotNull(stylingProfile);
			return this;
		}

		/**
		 * Adds (or replaces) the directory of the style plugin of the given name.
		 */
		public Builder addStylePlugin(String name, File stylePluginDir) {
			stylePlugins.put(Preconditions.checkNotNull(name), Preconditions.checkNotNull(stylePluginDir));
			return this;
		}

		public Builder addComponentsPlugin(File componentsPluginDir) {
			componentsPlugins.add(componentsPluginDir);
			return this;
		}

		public Builder standardBundlesDir(File standardBundlesDir) {
			this.standardBundlesDir = Preconditions.checkNotNull(standardBundlesDir);
			return this;
		}

		/**
		 * Sets the supplier of document factories; by default, a plain factory.
		 */
		public Builder documentFactorySupplier(Supplier<FastDocumentFactory> documentFactorySupplier) {
			this.documentFactorySupplier = Preconditions.checkNotNull(documentFactorySupplier);
			return this;
		}

		/**
		 * Registers a helper that initializes the bindings of the template runners.
		 */
		public Builder addHelper(Helper helper) {
			helpers.add(helper);
			return this;
		}

		/**
		 * Sets the charset of the content files; by default, the platform charset.
		 */
		public Builder defaultContentFileCharset(Charset charset) {
			this.defaultContentFileCharset = Preconditions.checkNotNull(charset);
			return this;
		}

		/**
		 * Sets the charset of one content file, by its path relative to the project.
		 */
		public Builder setContentFileCharset(String contentFilePath, Charset charset) {
			contentFileCharsets.put(Preconditions.checkNotNull(contentFilePath), Preconditions.checkNotNull(charset));
			return this;
		}

		public Builder databaseConfiguration(File databaseConfigurationFile) {
			this.databaseConfigurationFile = Preconditions.checkNotNull(databaseConfigurationFile);
			return this;
		}

		/**
		 * Makes the context read unset properties as null.
		 */
		public Builder tolerateMissingProperties() {
			this.tolerateMissingProperties = true;
			return this;
		}

		public Context build() {
			return new Context(this);
		}
	}

	/** The cache of contexts built with none: plain maps. */
	private static final class MapCache extends AbstractCache {
		private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();

		@Override
		@Nullable
		protected Object doGet(Object key) {
			return values.get(key);
		}

		@Override
		protected void doPut(Object key, @Nullable Object value) {
			values.put(key, value);
		}

		@Override
		protected void doRemove(Object key) {
			values.remove(key);
		}

		@Override
		protected <K> Map<K, Object> createSubMap() {
			return new ConcurrentHashMap<K, Object>();
		}

		@Override
		@Nullable
		protected <K> Object doSubGet(Map<K, Object> map, K key) {
			return map.get(key);
		}

		@Override
		protected <K> void doSubPut(Map<K, Object> map, K key, @Nullable Object value) {
			map.put(key, value);
		}

		@Override
		protected <K> void doSubRemove(Map<K, Object> map, K key) {
			map.remove(key);
		}
	}
}
