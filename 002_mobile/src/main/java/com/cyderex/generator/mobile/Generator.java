package com.cyderex.generator.mobile;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.helpers.mobile.MobileHelpersBean;
import com.cyderex.generator.io.OutputManager;
import com.cyderex.generator.mobile.output.FileType;
import com.cyderex.generator.xml.GeneratorFastDocumentFactories;
import com.cyderex.model.ProjectType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Helper;
import com.cyderex.model.query.ResourceLocator;
import com.cyderex.model.query.StylingProfile;

import groovy.lang.Binding;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Mobile app generator. All state lives in the context assembled by the Builder. Each generate
 * call makes a fresh tag provider, so tag directory lookups are cached only within one call.
 */
public final class Generator extends AbstractGenerator {
	private final @Nullable File projectFile;
	private final Map<String, Object> templateVariables;

	/**
	 * Returns a new builder for a {@link Generator}.
	 * 
	 * @param projectDir the project directory
	 * @param mobilePluginDir the directory of the mobile generator plugin
	 * @param libDirs the resource library file's directories
	 * @return the builder for a {@link Generator}
	 */
	public static Builder builder(File projectDir, File mobilePluginDir, List<File> libDirs) {
		return new Builder(projectDir, mobilePluginDir, libDirs);
	}

	public static final class Builder {
		private final Context.Builder context;
		private @Nullable File projectFile = null;
		private @Nullable File outputDir = null;
		private @Nullable Boolean emulatorSupport = null;
		private @Nullable AppConfig appConfig = null;
		private @Nullable File nodeJsDir = null;
		private final Map<String, Object> contextProperties = Maps.newHashMap();
		private final ImmutableMap.Builder<String, Object> templateVariables = ImmutableMap.builder();

		/**
		 * The helper registered below reads "helpers" from the context when a binding is
		 * initialized and casts it. This relies on the Generator constructor storing a
		 * MobileHelpersBean under that name before any template runs.
		 */
		private Builder(File projectDir, File mobilePluginDir, List<File> libDirs) {
			checkNotNull(projectDir);
			checkNotNull(mobilePluginDir);

			context = Context.builder(ProjectType.MOBILE, projectDir);
			context.cache(new ZoneAwareCache());
			context.batchMode(true);

			final ResourceLocator resourceLocator = new MobileResourceLocator(mobilePluginDir, libDirs);
			context.resourceLocator(resourceLocator);

			// The built-in style and components come from the mobile plugin directory. They are
			// registered here, so they always precede plugins added through the builder methods.
			context.addStylePlugin("BUILTIN", resourceLocator.locateResourceFile("BuiltinStyle"));
			context.stylingProfile(createStylingProfile());
			context.addComponentsPlugin(resourceLocator.locateResourceFile("BuiltinComponents"));
			context.documentFactorySupplier(GeneratorFastDocumentFactories.newFastDocumentFactorySupplier());

			context.addHelper(new Helper() {
				@Override
				public void initializeBinding(Binding binding, Context context) {
					XMLUtils.MIXIN.addTo(binding);
					((MobileHelpersBean) context.get("helpers")).createMixin().addTo(binding);
				}
			});
		}

		/**
		 * Sets the project file.
		 * 
		 * @param projectFile the project file
		 * @return a reference to this builder
		 */
		public Builder projectFile(File projectFile) {
			// Set-once: a second call throws IllegalStateException, even with the same file.
			checkState(this.projectFile == null, "Project file already set");
			this.projectFile = checkNotNull(projectFile);
			return this;
		}

		/**
		 * Sets the output directory where the project application source code will
		 * be generated into. If this is set the {@link OutputManager} is initialized
		 * and stored into the context.
		 * 
		 * @param outputDir the output directory
		 * @return a reference to this builder
		 */
		public Builder outputDir(File outputDir) {
			checkState(this.outputDir == null, "Output directory already set");
			this.outputDir = checkNotNull(outputDir);
			return this;
		}

		/**
		 * Enables emulator support.
		 * 
		 * @return a reference to this builder
		 */
		public Builder emulatorSupport() {
			// There is no call to turn support off; leaving it unset means false.
			checkState(emulatorSupport == null, "Emulator support already set");
			emulatorSupport = true;
			return this;
		}

		/**
		 * Sets the application configuration data.
		 * 
		 * @param appConfig the application configuration data
		 * @return a reference to this builder
		 */
		public Builder appConfig(AppConfig appConfig) {
			checkState(this.appConfig == null, "App config already set");
			this.appConfig = checkNotNull(appConfig);
			return this;
		}

		/**
		 * Sets the path to the directory containing packed Node.js distributions.
		 * 
		 * @param nodeJsDir the path to the directory containing packed Node.js
		 *        distributions
		 * @return a reference to this builder
		 */
		public Builder nodeJsDir(File nodeJsDir) {
			checkState(this.nodeJsDir == null, "Node.js directory already set");
			this.nodeJsDir = checkNotNull(nodeJsDir);
			return this;
		}

		/**
		 * Sets the default charset to read content files.
		 * 
		 * @param defaultContentFileCharset the default charset to read content
		 *        files
		 * @return a reference to this builder
		 */
		public Builder defaultContentFileCharset(Charset defaultContentFileCharset) {
			context.defaultContentFileCharset(defaultContentFileCharset);
			return this;
		}

		/**
		 * Sets the charset to read the specified content file.
		 * 
		 * @param contentFilePath the relative path of the content file in the
		 *        project
		 * @param charset the charset to read the specified content file
		 * @return a reference to this builder
		 */
		public Builder setContentFileCharset(String contentFilePath, Charset charset) {
			context.setContentFileCharset(contentFilePath, charset);
			return this;
		}

		/**
		 * Adds a component plugin directory, that may contains representation of page
		 * view UI components.
		 * 
		 * @param componentsPluginDir the components plugin directory
		 * @return a reference to this builder
		 */
		public Builder addComponentsPlugin(File componentsPluginDir) {
			context.addComponentsPlugin(componentsPluginDir);
			return this;
		}

		/**
		 * Adds a style plugin directory, that may contain layout profile,
		 * corresponding to the areas of the template used to arrange page units.
		 * 
		 * @param name the name of the style plugin
		 * @param stylePluginDir the style plugin directory
		 * @return a reference to this builder
		 */
		public Builder addStylePlugin(String name, File stylePluginDir) {
			context.addStylePlugin(name, stylePluginDir);
			return this;
		}

		/**
		 * Sets the standard bundles directory, that may contain predefined page
		 * layout structures, usually referring tag libraries.
		 * 
		 * @param standardBundlesDir the standard bundles directory
		 * @return a reference to this builder
		 */
		public Builder standardBundlesDir(File standardBundlesDir) {
			context.standardBundlesDir(standardBundlesDir);
			return this;
		}

		/**
		 * Sets a property on the context passed to generation templates.
		 * 
		 * @param name the property name
		 * @param value the property value
		 * @return a reference to this builder
		 */
		public Builder setContextProperty(String name, Object value) {
			checkNotNull(name);
			checkNotNull(value);
			// A later call with the same name replaces the earlier value.
			contextProperties.put(name, value);
			return this;
		}

		/**
		 * Sets a property variable to be passed to the application generation
		 * template.
		 * 
		 * @param name the property name
		 * @param value the property value (null not accepted)
		 * @return a reference to this builder
		 */
		public Builder setTemplateVariable(String name, Object value) {
			// A null name or value throws NullPointerException here. The same name added twice is
			// only caught when build() runs, which then throws IllegalArgumentException.
			templateVariables.put(name, value);
			return this;
		}

		public Generator build() {
			return new Generator(this);
		}
	}

	/**
	 * Context properties are set first, in buildContext, and the fixed entries below are set after
	 * them under their own names.
	 */
	private Generator(Builder builder) {
		super(buildContext(builder));
		projectFile = builder.projectFile;
		templateVariables = builder.templateVariables.build();
		// Must be present before any template runs, since the helper added in the Builder casts
		// this entry to MobileHelpersBean.
		context.set("helpers", new MobileHelpersBean(context));
		context.set("generationExceptions", Lists.newArrayList());
		if (builder.outputDir != null) {
			// Without an output directory there is no "outputManager" entry at all.
			context.set("outputManager", new OutputManager(builder.outputDir, context));
		}
		// Unset options fall back to false and AppConfig.DEFAULT. "nodeJsPath" is stored as null
		// when no directory was given.
		context.set("emulatorSupport", MoreObjects.firstNonNull(builder.emulatorSupport, false));
		context.set("appConfig", MoreObjects.firstNonNull(builder.appConfig, AppConfig.DEFAULT));
		context.set("nodeJsPath", builder.nodeJsDir);
	}

	private final static Context buildContext(Builder builder) {
		Context context = builder.context.build();
		for (Map.Entry<String, Object> contextProperty : builder.contextProperties.entrySet()) {
			context.set(contextProperty.getKey(), contextProperty.getValue());
		}
		return context;
	}

	public void generateApp() throws TransformException {
		generateApp(Optional.absent());
	}

	/**
	 * The lock is handed to the template as GENERATION_LOCK only when present. The main template
	 * is read with the JVM default charset.
	 */
	public void generateApp(Optional<Object> lock) throws TransformException {
		MobileGroovyTagProvider tagProvider = new MobileGroovyTagProvider(context);
		GroovyRunner groovyRunner = context.createGroovyRunner(tagProvider);

		URL mainTemplate = context.locateResource("App/Main.template");
		GroovyRunner.TemplateEvaluator evaluator = groovyRunner.templateEvaluator(mainTemplate, Charset.defaultCharset());

		evaluator.inputs(templateVariables);
		// The builder leaves the project file optional, but generation requires it and throws
		// IllegalStateException without it.
		checkState(projectFile != null, "Project path is not available");
		evaluator.input("projectPath", projectFile.getAbsolutePath());
		if (lock.isPresent()) {
			evaluator.input("GENERATION_LOCK", lock.get());
		}
		evaluator.evaluate();
	}

	/**
	 * Renders one layout preview and returns the template output text. It has the same project
	 * file requirement as generateApp.
	 */
	public String generateLayoutXML(String layoutPanelId, Element model) throws TransformException {
		checkNotNull(layoutPanelId);
		checkNotNull(model);
		MobileGroovyTagProvider tagProvider = new MobileGroovyTagProvider(context);
		GroovyRunner groovyRunner = context.createGroovyRunner(tagProvider);

		URL mainTemplate = context.locateResource("PreviewLayoutXML/Main.template");
		GroovyRunner.TemplateEvaluator evaluator = groovyRunner.templateEvaluator(mainTemplate, Charset.defaultCharset());

		evaluator.inputs(templateVariables);
		checkState(projectFile != null, "Project path is not available");
		evaluator.input("projectPath", projectFile.getAbsolutePath());
		evaluator.input("layoutPanelId", layoutPanelId);
		evaluator.input("model", model);

		return evaluator.evaluate().getText();
	}

	/**
	 * Every FileType constant is reported as an output type.
	 */
	@Override
	protected Collection<FileType> getOutputFileTypes() {
		return Arrays.asList(FileType.values());
	}

	/**
	 * Creates a tag provider for application generation.
	 * 
	 * @param mobilePluginDir the mobile plugin directory
	 * @return a tag provider for application generation
	 */
	public static IGroovyTagProvider createAppGenerationTagProvider(File mobilePluginDir) {
		// The locator has no library directories, so "lib:" resources cannot be found through this
		// provider.
		return new MobileGroovyTagProvider(new MobileResourceLocator(mobilePluginDir, ImmutableList.of()));
	}

	/**
	 * Creates a styling profile for mobile projects.
	 * 
	 * @return a styling profile
	 */
	public static StylingProfile createStylingProfile() {
		return new MobileStylingProfile();
	}

	/**
	 * Retrieves the custom sample layout template content for the desired layout
	 * type; returns null when no content is found.
	 * 
	 * @param mobilePluginDir the mobile plugin directory
	 * @param type the layout type
	 * @return the custom sample layout template content; returns null when no
	 *         content is found
	 * @throws IOException if the template content cannot be read
	 */
	public static @Nullable String retrieveSampleLayoutTemplate(File mobilePluginDir, LayoutType type) throws IOException {
		// Uses a locator with no library directories, so only files under the plugin directory are
		// reachable.
		return retrieveSampleLayoutTemplate(new MobileResourceLocator(mobilePluginDir, ImmutableList.of()), type);
	}

	/**
	 * Returns the directory of the default mobile components plugin.
	 * 
	 * @param mobilePluginDir the mobile plugin directory
	 * @return the directory of the default mobile components plugin
	 */
	public static File retrieveBuiltinComponentsPlugin(File mobilePluginDir) {
		return new MobileResourceLocator(mobilePluginDir, ImmutableList.of()).locateResourceFile("BuiltinComponents");
	}
}
