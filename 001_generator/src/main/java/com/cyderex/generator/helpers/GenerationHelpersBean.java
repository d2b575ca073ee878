/*
 * Provides the helper methods that generation scripts call, backed by the shared context `wr`. It
 * offers three fixed sub-helpers and leaves the remaining ones to subclasses. It wraps each
 * output-file closure so that any failure becomes a `GenerationException` in the context's
 * "generationExceptions" list instead of stopping generation. It also runs Node.js packages as
 * child processes. The context must supply "outputManager" before output files are processed and
 * "nodeJsPath" before Node.js is used. An optional error-handler closure, set through
 * `setGenerationErrorHandler`, can replace the default exception built for each failure.
 */
package com.cyderex.generator.helpers;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.GenerationException;
import com.cyderex.generator.io.OutputFile;
import com.cyderex.generator.io.OutputManager;
import com.cyderex.generator.output.ArtifactType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.Explorer;

import groovy.lang.Closure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.dom4j.Element;

public abstract class GenerationHelpersBean<X extends Explorer> extends AbstractHelpersBean<X> {
	/**
	 * Each helper is built with this bean and registered through `addHelper`; the returned
	 * instance is kept so the getters below can hand it out.
	 */
	private final ProjectHelper projectHelper = addHelper(new ProjectHelper(this));
	private final JavaScriptHelper javaScriptHelper = addHelper(new JavaScriptHelper(this));
	private final JsonHelper jsonHelper = addHelper(new JsonHelper(this));
	@Nullable
	private Closure<GenerationException> generationErrorHandler;

	public GenerationHelpersBean(final Class<X> explorerClass, final Context wr) {
		super(explorerClass, wr);
	}

	public final ProjectHelper getProject() {
		return projectHelper;
	}

	public abstract ComponentsHelper<?, ?> getComponents();

	public abstract InteractionModelHelper<?, ?> getIntModel();

	public abstract RuntimeHelper<?, ?> getRuntime();

	public abstract LayoutHelper<?, ?> getLayout();

	public abstract HtmlHelper<?, ?> getHTML();

	public final JavaScriptHelper getJavaScript() {
		return javaScriptHelper;
	}

	public final JsonHelper getJSON() {
		return jsonHelper;
	}

	@MixinMethod
	public Object createSerializableProxy(final Object object) {
		// Only a value equal to `Boolean.TRUE` enables wrapping, so a missing key, a null or a
		// string "true" all return the object unchanged.
		if (Boolean.TRUE.equals(wr.get("normalizeDescriptors")))
			return new SortedProxyObject().wrap(object);
		else
			return object;
	}

	//
	// Errors
	//
	@MixinMethod(documented = true)
	public void throwGenerationException(final String message) throws GenerationException {
		throw new GenerationException("Error generating", message, null, null);
	}

	//
	// Output files
	//
	@MixinMethod
	public OutputFile processOutputFile(final ArtifactType type, final Element sourceElement, final Closure<?> processClosure) {
		// The target path comes from the artifact type's naming strategy applied to the element
		// and context; the descriptor variants differ only in asking the output manager for a
		// descriptor file.
		final String pathname = type.getNamingStrategy().getActualPath(sourceElement, wr);
		final OutputFile file = getOutputManager().getFile(pathname);
		return doProcessOutputFile(type, file, sourceElement, processClosure);
	}

	@MixinMethod
	public OutputFile processOutputFile(final String pathname, final String label, final Element sourceElement, final Closure<?> processClosure) {
		final OutputFile file = getOutputManager().getFile(pathname);
		return doProcessOutputFile(file, label, sourceElement, processClosure);
	}

	@MixinMethod
	public OutputFile processOutputDescriptorFile(final ArtifactType type, final Element sourceElement,
			final Closure<?> processClosure) {
		final String pathname = type.getNamingStrategy().getActualPath(sourceElement, wr);
		final OutputFile file = getOutputManager().getDescriptorFile(pathname);
		return doProcessOutputFile(type, file, sourceElement, processClosure);
	}

	@MixinMethod
	public OutputFile processOutputDescriptorFile(final String pathname, final String label, final Element sourceElement,
			final Closure<?> processClosure) {
		final OutputFile file = getOutputManager().getDescriptorFile(pathname);
		return doProcessOutputFile(file, label, sourceElement, processClosure);
	}

	private OutputFile doProcessOutputFile(final ArtifactType type, final OutputFile file, final Element sourceElement,
			final Closure<?> processClosure) {
		// Checked only when assertions are enabled; otherwise a mismatched type is processed
		// without complaint.
		assert type.appliesTo(sourceElement) : "File type " + type + " does not apply to element " + sourceElement;
		return doProcessOutputFile(file, type.getLabel(), sourceElement, processClosure);
	}

	private OutputFile doProcessOutputFile(final OutputFile file, final String label, final Element sourceElement,
			final Closure<?> processClosure) {
		// Every `Throwable` from the closure is caught and recorded, so one broken file does not
		// stop the rest of the generation and the file is still returned.
		try {
			processClosure.call(file);
		} catch (final Throwable e) {
			final String title = String.format("Error generating %s", label);
			final String reason = String.format("An error occurred while generating the %s for %s.",
					label, sourceElement == wr.getProject() ? "the project" : sourceElement);
			// An element without an `id` attribute is reported under the target id "Project".
			final String targetId = (String) MoreObjects.firstNonNull(sourceElement.attributeValue("id"), "Project");
			GenerationException genExc = null;
			// The handler receives title, reason, an empty list and the cause, in that order; a
			// null result falls through to the default exception below.
			if (generationErrorHandler != null) {
				genExc = generationErrorHandler.call(new Object[] { title, reason, ImmutableList.of(), e });
			}
			if (genExc == null) {
				genExc = new GenerationException(title, reason, ImmutableList.of(), e);
			}
			genExc.setTargetId(targetId);
			// Exceptions are appended to the list shared through the context, where callers can
			// inspect them after generation.
			getGenerationExceptions().add(genExc);
		}
		return file;
	}

	/**
	 * Sets a closure to be invoked in case of errors when generating
	 * individual output files. The closure must return a
	 * {@link GenerationException} instance, or {@code null} to apply the
	 * default error handling strategy.
	 * 
	 */
	@MixinMethod
	public void setGenerationErrorHandler(@Nullable final Closure<GenerationException> generationErrorHandler) {
		this.generationErrorHandler = generationErrorHandler;
	}

	private OutputManager getOutputManager() {
		return (OutputManager) wr.get("outputManager");
	}

	@SuppressWarnings("unchecked")
	private List<GenerationException> getGenerationExceptions() {
		return (List<GenerationException>) wr.get("generationExceptions");
	}

	/**
	 * The OS type. All supported types must be declared here.
	 * 
	 */
	private enum OSType {
		WINDOWS, MACOS, LINUX, OTHER
	}

	/**
	 * Executes a command and returns its standard and error streams as a string
	 * if the execution succeeds. Throws a {@link ProcessFailureException} if
	 * the execution fails. This method uses NodeJS binary to execute a command
	 * defined in the "packagePath" argument.
	 * 
	 */
	@MixinMethod
	public String executeNodeJsPackage(final File workDir, final String packagePath, final String... arguments)
			throws IOException, InterruptedException {
		// Prepare paths and environments
		File nodeExecutable;
		// Fails with a `RuntimeException` when "nodeJsPath" is absent, before the OS is checked.
		File nodeDir = getNodeJsDirectory();
		String pathVarName;
		// Windows uses the variable name "Path" and `node.exe` in the Node directory; macOS and
		// Linux use "PATH" and `bin/node`; any other OS is rejected.
		switch (getOperatingSystemType()) {
		case WINDOWS:
			nodeExecutable = new File(nodeDir, "node.exe");
			pathVarName = "Path";
			break;
		case MACOS:
		case LINUX:
			nodeExecutable = new File(nodeDir, "/bin/node");
			pathVarName = "PATH";
			break;
		default:
			throw new RuntimeException("Unsupported OS");
		}

		// Prepare the nodejs process
		final ProcessBuilder pb = new ProcessBuilder();
		pb.directory(workDir);
		final List<String> paths = Lists.newArrayList();
		// The existing path stays first, followed by the Node directory, its `node_modules/.bin`,
		// and a `node_modules/.bin` resolved against the JVM's current directory rather than
		// `workDir`.
		final String currentPath = pb.environment().get(pathVarName);
		if (currentPath != null)
			paths.add(currentPath);
		paths.add(nodeDir.getCanonicalPath());
		paths.add(new File(nodeDir, "node_modules/.bin").getCanonicalPath());
		paths.add(new File("./node_modules/.bin").getAbsolutePath());
		pb.environment().put(pathVarName, Joiner.on(File.pathSeparator).join(paths));
		// A relative package path is resolved against the Node directory, not the working
		// directory.
		File packageFile = new File(packagePath);
		if (!packageFile.isAbsolute())
			packageFile = new File(nodeDir, packagePath);

		// Prepare the full command
		final List<String> lineParts = Lists.newArrayListWithExpectedSize(arguments.length + 2);
		lineParts.add(nodeExecutable.getCanonicalPath());
		lineParts.add(packageFile.getCanonicalPath());
		Collections.addAll(lineParts, arguments);
		pb.command(lineParts);
		// Merging stderr into stdout lets a single read drain all output, so the child cannot
		// block on a full error pipe.
		pb.redirectErrorStream(true);

		// Execute the process
		final Process process = pb.start();
		final Closer closer = Closer.create();
		final String processOutput;
		try {
			final InputStream in = closer.register(process.getInputStream());
			final Reader inReader = closer.register(new InputStreamReader(in, Charsets.UTF_8));
			// The output is read to end of stream before waiting, so `waitFor` below runs only
			// after the process has closed its output.
			processOutput = CharStreams.toString(inReader);
		} catch (final Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}

		// Retrieve the result
		final int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (final InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw e;
		}
		if (exitCode != 0) {
			// Any non-zero exit code fails the call, carrying the combined output for diagnosis.
			throw new ProcessFailureException(exitCode, processOutput);
		}

		return processOutput;
	}

	private static OSType getOperatingSystemType() {
		// The `mac`/`darwin` test must come before `win`, because "darwin" contains "win"; for
		// example, "Mac OS X" gives MACOS, "Windows 10" gives WINDOWS, "Linux" matches "nux", and
		// the default "generic" gives OTHER.
		final String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		if ((os.indexOf("mac") >= 0) || (os.indexOf("darwin") >= 0))
			return OSType.MACOS;
		else if (os.indexOf("win") >= 0)
			return OSType.WINDOWS;
		else if (os.indexOf("nux") >= 0)
			return OSType.LINUX;
		else
			return OSType.OTHER;
	}

	/**
	 * Returns the Node.js directory if available, throw a RuntimeException
	 * otherwise
	 * 
	 */
	@MixinMethod
	public File getNodeJsDirectory() {
		// The configured value is cast to `File`, so the context must store this entry as a
		// `File`.
		final Optional<Object> nodeJsDir = wr.getOptional("nodeJsPath");
		if (!nodeJsDir.isPresent())
			throw new RuntimeException("Node.js is not available");
		return (File) nodeJsDir.get();
	}
}
