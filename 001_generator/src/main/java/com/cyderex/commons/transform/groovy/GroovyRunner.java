package com.cyderex.commons.transform.groovy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.InvokerInvocationException;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Evaluates template files (see {@link GroovyTemplateParser} for their syntax). The templates are
 * compiled once per runner.
 * <p>
 * Each evaluation has its own binding: first the expansion variables of the tag provider, then
 * what the binding initializers add (mixins, ...), then the inputs. The variable {@code out} is
 * the writer of the template output, so {@code print} and {@code println} write to it too.
 */
public final class GroovyRunner {

	private static final AtomicInteger CLASS_COUNTER = new AtomicInteger();

	/**
	 * Fills the binding of each evaluation before the inputs are set.
	 */
	public interface BindingInitializer {

		/**
		 * Initializes a new binding.
		 * 
		 * @param binding the binding
		 */
		void initializeBinding(Binding binding);
	}

	/**
	 * A one-shot evaluation of a template.
	 */
	public interface TemplateEvaluator {

		/**
		 * Sets an input of the template, a variable of its binding. Later calls win.
		 * 
		 * @param name the input name
		 * @param value the input value
		 * @return this evaluator
		 */
		TemplateEvaluator input(String name, @Nullable Object value);

		/**
		 * Sets inputs of the template.
		 * 
		 * @param inputs the inputs by name
		 * @return this evaluator
		 */
		TemplateEvaluator inputs(Map<String, ?> inputs);

		/**
		 * Evaluates the template.
		 * 
		 * @return the result
		 * @throws TransformException if the template cannot be read, parsed or compiled, or if its
		 *           code fails; the original failure is the cause
		 */
		Result evaluate() throws TransformException;
	}

	/**
	 * The result of an evaluation.
	 */
	public static final class Result {
		private final String text;

		Result(String text) {
			this.text = text;
		}

		/**
		 * Gets the text output of the template, empty if it wrote nothing.
		 */
		public String getText() {
			return text;
		}
	}

	private final GroovyClassLoader classLoader;
	@Nullable
	private final IGroovyTagProvider tagProvider;
	private final ImmutableList<BindingInitializer> initializers;
	/** The compiled templates by URL and charset; guarded by this. */
	private final Map<String, CompiledTemplate> templates = Maps.newHashMap();

	/**
	 * Creates a runner.
	 * 
	 * @param classLoader the parent loader of the template classes, usually
	 *          {@link GroovyHelper#CLASS_LOADER}
	 * @param tagProvider the provider of the custom tags, or null for none
	 * @param initializers the initializers of the binding of each evaluation, in order
	 */
	public GroovyRunner(ClassLoader classLoader, @Nullable IGroovyTagProvider tagProvider,
			List<? extends BindingInitializer> initializers) {
		this.classLoader = new GroovyClassLoader(Preconditions.checkNotNull(classLoader));
		this.tagProvider = tagProvider;
		this.initializers = ImmutableList.copyOf(initializers);
	}

	/**
	 * Creates an evaluator of a template file. The file is read when evaluated.
	 * 
	 * @param template the URL of the template file
	 * @param charset the charset of the template file and of its tag files
	 * @return a new evaluator
	 */
	public TemplateEvaluator templateEvaluator(URL template, Charset charset) {
		return new Evaluator(Preconditions.checkNotNull(template), Preconditions.checkNotNull(charset));
	}

	private final class Evaluator implements TemplateEvaluator {
		private final URL template;
		private final Charset charset;
		private final Map<String, Object> inputs = Maps.newLinkedHashMap();

		Evaluator(URL template, Charset charset) {
			this.template = template;
			this.charset = charset;
		}

		@Override
		public TemplateEvaluator input(String name, @Nullable Object value) {
			inputs.put(Preconditions.checkNotNull(name), value);
			return this;
		}

		@Override
		public TemplateEvaluator inputs(Map<String, ?> inputs) {
			this.inputs.putAll(inputs);
			return this;
		}

		@Override
		public Result evaluate() throws TransformException {
			CompiledTemplate compiled = getTemplate(template, charset);
			StringWriter buffer = new StringWriter();
			PrintWriter out = new PrintWriter(buffer);
			try {
				Binding binding = new Binding();
				for (Map.Entry<String, Object> variable : compiled.expandVars.entrySet()) {
					binding.setVariable(variable.getKey(), variable.getValue());
				}
				for (BindingInitializer initializer : initializers) {
					initializer.initializeBinding(binding);
				}
				for (Map.Entry<String, Object> input : inputs.entrySet()) {
					binding.setVariable(input.getKey(), input.getValue());
				}
				binding.setVariable("out", out);
				binding.setVariable(GroovyCompiler.OUT_VARIABLE, out);
				binding.setVariable(GroovyCompiler.TAG_ATTRIBUTES_VARIABLE,
						Collections.unmodifiableList(compiled.script.tagAttributes));
				binding.setVariable(GroovyCompiler.TAG_CONFIGS_VARIABLE,
						Collections.unmodifiableList(compiled.script.tagConfigs));
				InvokerHelper.createScript(compiled.scriptClass, binding).run();
			} catch (OutOfMemoryError e) {
				throw e;
			} catch (Throwable e) {
				Throwable cause = unwrap(e);
				String origin = compiled.locate(cause);
				throw new TransformException((origin != null ? origin
						: GroovyTemplateParser.describe(template)) + ": " + briefMessage(cause), cause);
			}
			out.flush();
			return new Result(buffer.toString());
		}
	}

	private synchronized CompiledTemplate getTemplate(URL template, Charset charset)
			throws TransformException {
		String key = template + " " + charset.name();
		CompiledTemplate compiled = templates.get(key);
		if (compiled == null) {
			compiled = compile(template, charset);
			templates.put(key, compiled);
		}
		return compiled;
	}

	private CompiledTemplate compile(URL template, Charset charset) throws TransformException {
		String where = GroovyTemplateParser.describe(template);
		String text;
		try {
			text = Resources.toString(template, charset);
		} catch (IOException e) {
			throw new TransformException("Cannot read template " + where + ": " + briefMessage(e), e);
		}
		Map<String, Object> expandVars = Maps.newHashMap();
		GroovyTemplateNode[] nodes;
		try {
			if (tagProvider != null) {
				tagProvider.initExpandVars(expandVars);
			}
			nodes = new GroovyTemplateParser(GroovyHelper.REGISTRY).parseNodes(new StringReader(text),
					classLoader, tagProvider, template, charset);
		} catch (ParseException e) {
			throw new TransformException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TransformException("Cannot read a tag file of " + where + ": "
					+ briefMessage(e), e);
		} catch (RuntimeException e) {
			throw new TransformException("Cannot expand the tags of " + where + ": "
					+ briefMessage(e), e);
		}
		GroovyCompiler.TemplateScript script = GroovyHelper.COMPILER.generateScript(nodes);
		String className = className(template);
		Class<? extends Script> scriptClass;
		try {
			scriptClass = GroovyHelper.COMPILER.compileScript(script, className, classLoader);
		} catch (CompilationFailedException e) {
			throw new TransformException(compilationMessage(e, script, where), e);
		}
		return new CompiledTemplate(scriptClass, script, expandVars);
	}

	/** A unique name of the script class of a template, after its file name. */
	private static String className(URL template) {
		String path = template.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			result.append(Character.isJavaIdentifierPart(c) && c != '$' ? c : '_');
		}
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
			result.insert(0, '_');
		}
		return result.append('_').append(CLASS_COUNTER.incrementAndGet()).toString();
	}

	/** Tells where a compilation failed and why, in one line. */
	private static String compilationMessage(CompilationFailedException e,
			GroovyCompiler.TemplateScript script, String where) {
		if (e instanceof MultipleCompilationErrorsException) {
			List<? extends Message> errors =
					((MultipleCompilationErrorsException) e).getErrorCollector().getErrors();
			if (errors != null && !errors.isEmpty()) {
				Message error = errors.get(0);
				if (error instanceof SyntaxErrorMessage) {
					SyntaxException cause = ((SyntaxErrorMessage) error).getCause();
					String origin = script.getOrigin(cause.getLine());
					return (origin != null ? origin : where) + ": "
							+ firstLine(cause.getOriginalMessage());
				} else if (error instanceof ExceptionMessage) {
					return where + ": " + briefMessage(((ExceptionMessage) error).getCause());
				}
			}
		}
		return where + ": " + briefMessage(e);
	}

	private static Throwable unwrap(Throwable e) {
		Throwable result = e;
		while ((result instanceof InvocationTargetException
				|| result instanceof InvokerInvocationException) && result.getCause() != null) {
			result = result.getCause();
		}
		return result;
	}

	private static String briefMessage(Throwable e) {
		String message = e.getMessage();
		return message == null || message.trim().isEmpty() ? e.getClass().getName()
				: firstLine(message);
	}

	private static String firstLine(String text) {
		String trimmed = text.trim();
		int end = trimmed.indexOf('\n');
		return (end < 0 ? trimmed : trimmed.substring(0, end)).trim();
	}

	/** A compiled template. */
	private static final class CompiledTemplate {
		final Class<? extends Script> scriptClass;
		final GroovyCompiler.TemplateScript script;
		final Map<String, Object> expandVars;

		CompiledTemplate(Class<? extends Script> scriptClass, GroovyCompiler.TemplateScript script,
				Map<String, Object> expandVars) {
			this.scriptClass = scriptClass;
			this.script = script;
			this.expandVars = Collections.unmodifiableMap(expandVars);
		}

		/**
		 * Finds the template line where an exception was thrown.
		 * 
		 * @return the template file and line, or null if the exception did not come from the
		 *         template code
		 */
		@Nullable
		String locate(Throwable e) {
			String name = scriptClass.getName();
			for (Throwable t = e; t != null; t = t.getCause()) {
				for (StackTraceElement element : t.getStackTrace()) {
					String className = element.getClassName();
					if (className.equals(name) || className.startsWith(name + "$")) {
						String origin = script.getOrigin(element.getLineNumber());
						if (origin != null) {
							return origin;
						}
					}
				}
			}
			return null;
		}
	}
}
