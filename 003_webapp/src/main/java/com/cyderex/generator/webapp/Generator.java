/*
 * Builds a web-application generator, either from an XML configuration file or through its
 * Builder, and runs Groovy templates to produce the web app or a layout preview XML.
 * createFromConfig turns the config's Properties entries into typed values and takes out the
 * required and optional ones, removing each from the map. Every remaining property becomes a
 * template variable. The Builder collects settings on a Context.Builder, plus context properties
 * and template variables. The private constructor builds the Context, copies the context
 * properties into it, and stores the helpers bean, an exception list and, when an output directory
 * was given, an OutputManager. generateWebApp and generateLayoutXML each create a fresh tag
 * provider and Groovy runner, pass the template variables and the project path, and evaluate a
 * main template found through the context, so both need a project file to have been set.
 */
package com.cyderex.generator.webapp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyRunner;
import com.cyderex.commons.transform.groovy.GroovyRunner.Result;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.ConfigurationException;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.generator.cache.ZoneAwareCache;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.helpers.webold.OldWebHelpersBean;
import com.cyderex.generator.io.OutputManager;
import com.cyderex.generator.output.ArtifactType;
import com.cyderex.generator.webapp.output.CallableResourceType;
import com.cyderex.generator.webapp.output.FileType;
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
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The web generator
 */
public final class Generator extends AbstractGenerator {

  /**
   * Stays null when the Builder was never given a project file; in that case both generate methods
   * fail their state check before evaluating anything.
   */
  @Nullable
  private final File projectFile;

  /**
   * Immutable set of inputs handed to every template evaluation: the config properties that were
   * not extracted, plus any set explicitly on the builder.
   */
  private final Map<String, Object> templateVariables;

  public static Generator createFromConfig(File configFile) throws IOException, DocumentException,
      ConfigurationException {
    Preconditions.checkNotNull(configFile);
    // The configuration is parsed with dom4j's default DocumentFactory, and its root element is
    // kept so it can later be exposed as the "generationConfig" context property.
    Element config = Documents.parse(Files.asByteSource(configFile), DocumentFactory.getInstance())
        .getRootElement();

    Map<String, Object> properties = Maps.newHashMap();
    // Each Properties child becomes one entry keyed by its name attribute. Text "true" or "false"
    // always becomes a Boolean, even if a type attribute is present. Otherwise type="file" gives a
    // File, type="list" splits on '|' (for example "a|b|c" gives [a, b, c]), and anything else
    // stays a String. A later element with the same name overwrites an earlier one.
    for (Element prop : Elements.selectElements(config, "Properties/*")) {
      Object propValue = prop.getText();
      if (!("true".equals(propValue)) && !("false".equals(propValue))) {
        if ("file".equals(prop.attributeValue("type"))) {
          propValue = new File((String) propValue);
        } else if ("list".equals(prop.attributeValue("type"))) {
          propValue = ImmutableList.copyOf(Splitter.on('|').split((String) propValue));
        }
      } else {
        propValue = Boolean.valueOf((String) propValue);
      }
      properties.put(prop.attributeValue("name"), propValue);
    }

    // Required values must be Strings, so a property such as projectDir declared with type="file"
    // already holds a File and is rejected with a ConfigurationException. Removing the key here
    // also keeps it out of the template variables copied below.
    ProjectType projectType =
        ProjectType.forCodeName(extractRequiredProperty(properties, String.class, "projectType"));

    File projectDir = new File(extractRequiredProperty(properties, String.class, "projectDir"));
    File projectPath = new File(extractRequiredProperty(properties, String.class, "projectPath"));

    File webappPluginDir =
        new File(extractRequiredProperty(properties, String.class, "webappPluginDir"));
    File uiPluginDir = new File(extractRequiredProperty(properties, String.class, "uiPluginDir"));
    File dbConfigPath =
        new File(extractRequiredProperty(properties, String.class, "dbConfigPath"));
    String eventSocketPortString =
        extractRequiredProperty(properties, String.class, "eventSocketPort");
    // Non-numeric port text fails here with NumberFormatException rather than a
    // ConfigurationException.
    int eventSocketPort = Integer.parseInt(eventSocketPortString);

    // An absent or empty outputPath leaves outputDir null, which means no OutputManager is
    // created.
    String outputPath = extractOptionalProperty(properties, String.class, "outputPath");
    File outputDir = null;
    if (outputPath != null) {
      outputDir = new File(outputPath);
    }
    String rootModuleName = extractOptionalProperty(properties, String.class, "rootModuleName");

    String defaultEncodingName =
        extractOptionalProperty(properties, String.class, "defaultEncoding");
    Charset defaultEncoding = null;
    if (defaultEncodingName != null) {
      // An unknown charset name throws here; if none is given, the context keeps its own default.
      defaultEncoding = Charset.forName(defaultEncodingName);
    }

    // Defaults to false when absent or empty; any text other than "true" or "false" stays a String
    // and fails the Boolean type check.
    boolean normalizeDescriptors =
        (boolean) MoreObjects.firstNonNull(
            extractOptionalProperty(properties, Boolean.class, "normalizeDescriptors"), false);

    Builder builder = builder(projectType, projectDir, webappPluginDir, uiPluginDir);
    builder.projectFile(projectPath);
    if (defaultEncoding != null) {
      builder.defaultWebFileCharset(defaultEncoding);
    }
    // Each FileEncodings entry pins one web file path to a charset, overriding the default set
    // above.
    for (Element fileEncoding : Elements.selectElements(config, "FileEncodings/*")) {
      builder.setWebFileCharset(fileEncoding.attributeValue("path"),
          Charset.forName(fileEncoding.attributeValue("charset")));
    }
    // Only Plugins children whose type attribute is 'components' are registered; other plugin
    // types are ignored.
    for (Element plugin : Elements.selectElements(config, "Plugins/*[@type='components']")) {
      builder.addComponentsPlugin(new File(plugin.attributeValue("path")));
    }
    for (Element plugin : Elements.selectElements(config, "Styles/*")) {
      builder.addStylePlugin(plugin.attributeValue("name"), new File(plugin.attributeValue("path")));
    }
    builder.databaseConfiguration(dbConfigPath);
    if (outputDir != null) {
      builder.outputDir(outputDir);
    }
    if (outputDir != null) {
      // The absolute form of the output path is published, so templates do not depend on the
      // working directory.
      builder.setContextProperty("outputPath", outputDir.getAbsolutePath());
    }

    if (rootModuleName != null) {
      // rootModuleName is set both ways because it was removed from the property map and would
      // otherwise not reach the templates.
      builder.setContextProperty("rootModuleName", rootModuleName);
      builder.setTemplateVariable("rootModuleName", rootModuleName);
    }
    builder.setContextProperty("generationConfig", config);
    builder.setContextProperty("normalizeDescriptors", normalizeDescriptors);

    // Template variables go into an ImmutableMap builder, so a leftover property named
    // WR_LOGIC_NS_URI would duplicate a key and make build() throw IllegalArgumentException.
    for (Entry<String, Object> property : properties.entrySet()) {
      builder.setTemplateVariable(property.getKey(), property.getValue());
    }

    builder.setTemplateVariable("WR_LOGIC_NS_URI", "http://logic.example/2013/WebML/Logic");
    builder.setTemplateVariable("eventSocketPort", eventSocketPort);
    
    return builder.build();
  }

  /**
   * Removes the key and returns it cast to the requested type; a missing value or one of another
   * type gives a ConfigurationException.
   */
  private static <T> T extractRequiredProperty(Map<String, Object> properties, Class<T> type,
      String key) throws ConfigurationException {
    Object value = properties.remove(key);
    if (!type.isInstance(value)) {
      throw new ConfigurationException(String.format(
          "Missing input property '%s' of type %s", key, type.getSimpleName()));
    }
    return type.cast(value);
  }

  /**
   * An absent key or an empty string counts as not set and returns null, while a present value of
   * the wrong type still throws ConfigurationException.
   */
  @Nullable
  private static <T> T extractOptionalProperty(Map<String, Object> properties, Class<T> type,
      String key) throws ConfigurationException {
    Object value = properties.remove(key);
    if (value == null || "".equals(value)) {
      return null;
    }
    if (!type.isInstance(value)) {
      throw new ConfigurationException(String.format("Input property '%s' must be of type %s", key,
          type.getSimpleName()));
    }
    return type.cast(value);
  }

  /**
   * Create a generator builder.
   * 
   * @param projectType
   * @param projectDir
   * @param webappPluginDir
   * @param uiPluginDir
   * @return
   */
  public static Builder builder(ProjectType projectType, File projectDir, File webappPluginDir,
      File uiPluginDir) {
    return new Builder(projectType, projectDir, webappPluginDir, uiPluginDir);
  }

  /**
   * Builder for the generator.
   */
  public static final class Builder {
    /**
     * Gathers every Context setting until the Generator constructor builds it; the other fields
     * are applied afterwards.
     */
    private final Context.Builder context;
    @Nullable
    private File projectFile = null;
    @Nullable
    private File outputDir = null;
    /**
     * Applied to the built Context in buildContext; setting the same name again overwrites the
     * earlier value.
     */
    private final Map<String, Object> contextProperties = Maps.newHashMap();
    /**
     * Guava's ImmutableMap builder rejects null values and throws at build() on duplicate names.
     */
    private final ImmutableMap.Builder<String, Object> templateVariables = ImmutableMap.builder();

    private Builder(ProjectType projectType, File projectDir, File webappPluginDir,
        File uiPluginDir) {
      Preconditions.checkNotNull(projectType);
      Preconditions.checkNotNull(projectDir);
      Preconditions.checkNotNull(webappPluginDir);
      Preconditions.checkNotNull(uiPluginDir);
      // The context is set up with a zone-aware cache, batch mode, a locator rooted at the webapp
      // plugin directory, and a BUILTIN style found at MVC/BuiltinStyle through that locator. It
      // also gets the web styling profile, standard bundles from the Layout folder of the UI
      // plugin directory, and fast document factories.
      this.context = Context.builder(projectType, projectDir);
      context.cache(new ZoneAwareCache());
      context.batchMode(true);
      ResourceLocator resourceLocator = new WebAppResourceLocator(webappPluginDir);
      context.resourceLocator(resourceLocator);
      context.addStylePlugin("BUILTIN", resourceLocator.locateResourceFile("MVC/BuiltinStyle"));
      context.stylingProfile(Generator.createStylingProfile());
      context.standardBundlesDir(new File(uiPluginDir, "Layout"));
      context.documentFactorySupplier(GeneratorFastDocumentFactories.newFastDocumentFactorySupplier());
      // The helper adds the XML mixin and the mixin of the bean stored under "helpers" to each
      // Groovy binding. It relies on the Generator constructor having put an OldWebHelpersBean
      // there after the context was built.
      context.addHelper(new Helper() {
        @Override
        public void initializeBinding(Binding binding, Context context) {
          XMLUtils.MIXIN.addTo(binding);
          OldWebHelpersBean oldWebHelpers = (OldWebHelpersBean) context.get("helpers");
          oldWebHelpers.createMixin().addTo(binding);
        }
      });
    }

    /**
     * Project file.
     * 
     * @param projectFile
     * @return
     */
    public Builder projectFile(File projectFile) {
      // May be set once; a second call throws IllegalStateException, and null throws
      // NullPointerException.
      Preconditions.checkState(this.projectFile == null, "Project file already set");
      this.projectFile = Preconditions.checkNotNull(projectFile);
      return this;
    }

    /**
     * Enable output management and sets output directory.
     * 
     * @param outputDir
     * @return
     */
    public Builder outputDir(File outputDir) {
      // May be set once. A non-null value makes the Generator constructor create an OutputManager
      // writing into this directory.
      Preconditions.checkState(this.outputDir == null, "Output directory already set");
      this.outputDir = Preconditions.checkNotNull(outputDir);
      return this;
    }

    /**
     * Set the default file charset (for all web resources).
     * 
     * @param defaultWebFileCharset
     * @return
     */
    public Builder defaultWebFileCharset(Charset defaultWebFileCharset) {
      context.defaultContentFileCharset(defaultWebFileCharset);
      return this;
    }

    /**
     * Sets the charset for a specific web resource
     * 
     * @param webFilePath
     * @param charset
     * @return
     */
    public Builder setWebFileCharset(String webFilePath, Charset charset) {
      context.setContentFileCharset(webFilePath, charset);
      return this;
    }

    /**
     * @param componentsPluginDir
     * @return
     */
    public Builder addComponentsPlugin(File componentsPluginDir) {
      context.addComponentsPlugin(componentsPluginDir);
      return this;
    }

    /**
     * @param name
     * @param stylePluginDir
     * @return
     */
    public Builder addStylePlugin(String name, File stylePluginDir) {
      context.addStylePlugin(name, stylePluginDir);
      return this;
    }

    /**
     * Sets the database configuration file.
     * 
     * @param databaseConfigurationFile
     * @return
     */
    public Builder databaseConfiguration(File databaseConfigurationFile) {
      context.databaseConfiguration(databaseConfigurationFile);
      return this;
    }
    
    /**
     * Sets a context property.
     * 
     * @param name
     * @param value
     * @return
     */
    public Builder setContextProperty(String name, Object value) {
      // Both name and value must be non-null, unlike template variables, which reach the
      // ImmutableMap builder unchecked here.
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(value);
      contextProperties.put(name, value);
      return this;
    }

    /**
     * Sets a template variable.
     * 
     * @param name
     * @param value
     * @return
     */
    public Builder setTemplateVariable(String name, Object value) {
      templateVariables.put(name, value);
      return this;
    }

    /**
     * Build a generator.
     * 
     * @return
     */
    public Generator build() {
      return new Generator(this);
    }
  }

  /**
   * Order matters: the superclass receives the fully built context before the helpers bean, the
   * shared exception list and the optional OutputManager are stored in it.
   */
  private Generator(Builder builder) {
    super(buildContext(builder));
    this.projectFile = builder.projectFile;
    this.templateVariables = builder.templateVariables.build();
    // The bean takes the context, so it can only be made after buildContext; the Builder's Helper
    // later reads it back from "helpers".
    context.set("helpers", new OldWebHelpersBean(context));
    // An empty mutable list placed in the context under "generationExceptions", where code that
    // can reach the context may add to it.
    context.set("generationExceptions", Lists.newArrayList());
    if (builder.outputDir != null) {
      context.set("outputManager", new OutputManager(builder.outputDir, context));
    }
  }

  private static final Context buildContext(Builder builder) {
    // Missing-property tolerance is switched on just before the build, and the collected context
    // properties are copied in right after it.
    builder.context.tolerateMissingProperties();
    Context context = builder.context.build();

    for (Entry<String, Object> contextProperty : builder.contextProperties.entrySet()) {
      context.set(contextProperty.getKey(), contextProperty.getValue());
    }
    return context;
  }

  /**
   * Generate the web app.
   * 
   * @throws TransformException
   */
  public void generateWebApp() throws TransformException {
    // Runs the same generation with no lock, so GENERATION_LOCK is not passed to the templates.
    generateWebApp(Optional.absent());
  }

  /**
   * Generates the web app. The lock, if present, is passed to the templates as
   * {@code GENERATION_LOCK}.
   * 
   * @param lock
   * @throws TransformException
   */
  public void generateWebApp(Optional<Object> lock) throws TransformException {
    // A new tag provider is made per run, so its namespace-directory cache lasts only for that
    // evaluation; the context acts as its resource locator.
    WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider(context);
    GroovyRunner groovyRunner = context.createGroovyRunner(tagProvider);
    URL mainTemplate = context.locateResource("WebApp/Main.template");

    // The main template is read with the platform default charset, not with the configured web
    // file charset.
    GroovyRunner.TemplateEvaluator ev =
        groovyRunner.templateEvaluator(mainTemplate, Charset.defaultCharset());
    ev.inputs(templateVariables);
    // This check runs after the evaluator is created but before evaluate(), so a missing project
    // file fails without running any template.
    Preconditions.checkState(projectFile != null, "Project path is not available");
    ev.input("projectPath", projectFile.getAbsolutePath());
    if (lock.isPresent()) {
      ev.input("GENERATION_LOCK", lock.get());
    }
    ev.evaluate();
  }

  /**
   * Generates the layout preview XML for the given model XML element.
   * 
   * @param layoutXMLPageId the id of the page that declares the layout to consider
   * @param model
   * @return an XML string
   * @throws TransformException
   */
  public String generateLayoutXML(String layoutXMLPageId, Element model) throws TransformException {
    // Same flow as generateWebApp but with the PreviewLayoutXML main template. It adds the page id
    // and the model element as inputs and returns the text the template produced.
    Preconditions.checkNotNull(layoutXMLPageId);
    Preconditions.checkNotNull(model);
    WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider(context);
    GroovyRunner groovyRunner = context.createGroovyRunner(tagProvider);
    URL mainTemplate = context.locateResource("PreviewLayoutXML/Main.template");

    GroovyRunner.TemplateEvaluator ev =
        groovyRunner.templateEvaluator(mainTemplate, Charset.defaultCharset());
    ev.inputs(templateVariables);
    Preconditions.checkState(projectFile != null, "Project path is not available");
    ev.input("projectPath", projectFile.getAbsolutePath());
    ev.input("layoutXMLPageId", layoutXMLPageId);
    ev.input("model", model);
    Result result = ev.evaluate();

    return result.getText();
  }
  
  @Override
  protected Collection<FileType> getOutputFileTypes() {
    // Every FileType constant is reported as an output type.
    return Arrays.asList(FileType.values());
  }

  /**
   * Compute the paths that will be generated. See {@link #computeGeneratedPaths}.
   */
  public Collection<GeneratedPath> computedGeneratedWebappPaths(Element generationConfig) {
    // Limits the computation to WEBAPP_URL artifacts and copies the result into an immutable set,
    // dropping duplicate paths.
    return ImmutableSet.copyOf(computeGeneratedPaths(generationConfig, new ArtifactType[] {
        CallableResourceType.WEBAPP_URL}));
  }

  
  /**
   * Creates a tag provider that provides access to the tags defined by the given plugin.
   * 
   * @param webappPluginDir
   * @return
   */
  public static IGroovyTagProvider createWebAppGenerationTagProvider(File webappPluginDir) {
    // The tag provider resolves tags straight from the plugin directory, without needing a Context
    // or a Generator.
    return new WebAppGroovyTagProvider(new WebAppResourceLocator(webappPluginDir));
  }

  /**
   * Gets the styling profile for the web app.
   * 
   * @return
   */
  public static StylingProfile createStylingProfile() {
    return new WebAppStylingProfile();
  }

  /**
   * Get the sample layout for the given type.
   * 
   * @param webappPluginDir
   * @param layoutType
   * @return
   * @throws IOException
   */
  @Nullable
  public static String retrieveSampleLayoutTemplate(File webappPluginDir, LayoutType layoutType)
      throws IOException {
    // Delegates to the locator-based overload, which may return null when no sample exists.
    return retrieveSampleLayoutTemplate(new WebAppResourceLocator(webappPluginDir), layoutType);
  }
}
