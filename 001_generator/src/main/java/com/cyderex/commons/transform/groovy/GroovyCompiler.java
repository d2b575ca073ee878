package com.cyderex.commons.transform.groovy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.DynamicVariable;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.PostfixExpression;
import org.codehaus.groovy.ast.expr.PrefixExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.syntax.Types;
import org.dom4j.Element;

/**
 * Compiles templates into Groovy scripts, and analyses scripts.
 */
public final class GroovyCompiler {

	/** The binding variable of the writer of the template output. */
	static final String OUT_VARIABLE = "__templateOut";
	/** The binding variable of the attributes of the custom tags, by tag index. */
	static final String TAG_ATTRIBUTES_VARIABLE = "__tagAttributes";
	/** The binding variable of the configurations of the custom tags, by tag index. */
	static final String TAG_CONFIGS_VARIABLE = "__tagConfigs";

	/** The longest string literal of a script, well within the class file limits. */
	private static final int MAX_LITERAL_LENGTH = 8192;

	private final ClassLoader classLoader;

	GroovyCompiler(ClassLoader classLoader) {
		this.classLoader = Preconditions.checkNotNull(classLoader);
	}

	/**
	 * Analyses a script without running it.
	 * 
	 * @see #analyzeScript(String, String, IGroovyParameterAdapter, GroovyCompilationInfo)
	 */
	public void analyzeScript(Reader source, @Nullable String scriptName,
			IGroovyParameterAdapter adapter, GroovyCompilationInfo info) throws IOException {
		analyzeScript(CharStreams.toString(source), scriptName, adapter, info);
	}

	/**
	 * Analyses a script without running it: the binding variables that it reads before assigning
	 * them are added to the input names of the info, those that it assigns to the output names.
	 * 
	 * @param source the script text
	 * @param scriptName the script name for messages, or null
	 * @param adapter the parameter adapter of the script; the analysis does not need its types
	 * @param info the info to fill
	 * @throws IOException if the script does not compile
	 */
	public void analyzeScript(String source, @Nullable String scriptName,
			IGroovyParameterAdapter adapter, GroovyCompilationInfo info) throws IOException {
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(adapter);
		Preconditions.checkNotNull(info);
		GroovyClassLoader loader = new GroovyClassLoader(classLoader);
		try {
			CompilationUnit unit = new CompilationUnit(CompilerConfiguration.DEFAULT, null, loader);
			SourceUnit sourceUnit = unit.addSource("AnalyzedScript.groovy", source);
			unit.compile(Phases.SEMANTIC_ANALYSIS);
			VariableCollector collector = new VariableCollector(info);
			for (ClassNode classNode : sourceUnit.getAST().getClasses()) {
				if (classNode.isScript()) {
					for (MethodNode method : classNode.getMethods()) {
						if (method.getCode() != null) {
							method.getCode().visit(collector);
						}
					}
				}
			}
		} catch (CompilationFailedException e) {
			throw new IOException((scriptName == null ? "Script" : scriptName)
					+ " does not compile: " + e.getMessage(), e);
		} finally {
			loader.close();
		}
	}

	/** Collects the binding variables that a script reads and assigns, in source order. */
	private static final class VariableCollector extends CodeVisitorSupport {
		private final GroovyCompilationInfo info;

		VariableCollector(GroovyCompilationInfo info) {
			this.info = info;
		}

		@Override
		public void visitVariableExpression(VariableExpression expression) {
			if (isBindingVariable(expression)) {
				read(expression.getName());
			}
		}

		@Override
		public void visitBinaryExpression(BinaryExpression expression) {
			int operation = expression.getOperation().getType();
			Expression left = expression.getLeftExpression();
			if (Types.isAssignment(operation) && isBindingVariable(left)) {
				String name = ((VariableExpression) left).getName();
				if (operation != Types.ASSIGN) {
					read(name);
				}
				expression.getRightExpression().visit(this);
				info.outputNames.add(name);
			} else if (Types.isAssignment(operation) && left instanceof TupleExpression) {
				expression.getRightExpression().visit(this);
				for (Expression element : ((TupleExpression) left).getExpressions()) {
					if (isBindingVariable(element)) {
						info.outputNames.add(((VariableExpression) element).getName());
					}
				}
			} else {
				super.visitBinaryExpression(expression);
			}
		}

		@Override
		public void visitPostfixExpression(PostfixExpression expression) {
			super.visitPostfixExpression(expression);
			if (isBindingVariable(expression.getExpression())) {
				info.outputNames.add(((VariableExpression) expression.getExpression()).getName());
			}
		}

		@Override
		public void visitPrefixExpression(PrefixExpression expression) {
			super.visitPrefixExpression(expression);
			if (isBindingVariable(expression.getExpression())) {
				info.outputNames.add(((VariableExpression) expression.getExpression()).getName());
			}
		}

		private void read(String name) {
			if (!info.outputNames.contains(name)) {
				info.inputNames.add(name);
			}
		}

		private static boolean isBindingVariable(Expression expression) {
			return expression instanceof VariableExpression
					&& ((VariableExpression) expression).getAccessedVariable() instanceof DynamicVariable;
		}
	}

	/**
	 * Generates the script of a template. Raw text is printed literally; tag nodes set the
	 * variables {@code tagAttributes} and {@code tagConfig} for the code of the tag files.
	 * 
	 * @param nodes the template nodes
	 * @return the script
	 */
	TemplateScript generateScript(GroovyTemplateNode[] nodes) {
		TemplateScript script = new TemplateScript();
		for (GroovyTemplateNode node : nodes) {
			String content = node.getContent();
			switch (node.getType()) {
			case GroovyTemplateNode.TEXT:
				for (int i = 0; i < content.length(); i += MAX_LITERAL_LENGTH) {
					script.source.append(OUT_VARIABLE).append(".print('");
					appendLiteral(script.source,
							content.substring(i, Math.min(content.length(), i + MAX_LITERAL_LENGTH)));
					script.source.append("');");
				}
				script.endLine(node, 0);
				break;
			case GroovyTemplateNode.SCRIPTLET:
				script.appendCode(node, content);
				break;
			case GroovyTemplateNode.EXPRESSION:
				script.source.append(OUT_VARIABLE).append(".print(");
				int lines = script.appendCode(node, content);
				script.source.append(");");
				script.endLine(node, lines - 1);
				break;
			case GroovyTemplateNode.TAG:
				int index = script.tagAttributes.size();
				script.tagAttributes.add(node.getAttributes());
				script.tagConfigs.add(node.getConfig());
				script.source.append("tagAttributes = ").append(TAG_ATTRIBUTES_VARIABLE).append('[')
						.append(index).append("]; tagConfig = ").append(TAG_CONFIGS_VARIABLE).append('[')
						.append(index).append("];");
				script.endLine(node, 0);
				break;
			default:
				// directives produce nothing
			}
		}
		return script;
	}

	/**
	 * Compiles the script of a template.
	 * 
	 * @param script the script
	 * @param className the name of the script class
	 * @param loader the loader of the script class
	 * @return the script class
	 * @throws CompilationFailedException if the script does not compile
	 */
	Class<? extends Script> compileScript(TemplateScript script, String className,
			GroovyClassLoader loader) throws CompilationFailedException {
		GroovyCodeSource codeSource = new GroovyCodeSource(script.source.toString(),
				className + ".groovy", GroovyShell.DEFAULT_CODE_BASE);
		Class<?> scriptClass = loader.parseClass(codeSource, false);
		return scriptClass.asSubclass(Script.class);
	}

	/** Appends text as the content of a single-quoted Groovy string. */
	private static void appendLiteral(StringBuilder out, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < ' ') {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
	}

	/**
	 * The Groovy script of a template, with the origin of each of its lines and the data of its
	 * custom tags.
	 */
	static final class TemplateScript {
		final StringBuilder source = new StringBuilder();
		/** The template file and line of each script line. */
		private final List<String> origins = Lists.newArrayList();
		final List<ImmutableMap<String, String>> tagAttributes = Lists.newArrayList();
		final List<Element> tagConfigs = Lists.newArrayList();

		/** Appends code and ends the line. @return the number of lines of the code */
		int appendCode(GroovyTemplateNode node, String code) {
			int lines = 0;
			int start = 0;
			for (int end = code.indexOf('\n'); end >= 0; end = code.indexOf('\n', start)) {
				source.append(code, start, end);
				endLine(node, lines++);
				start = end + 1;
			}
			source.append(code, start, code.length());
			endLine(node, lines++);
			return lines;
		}

		/** Ends a script line that comes from the given line of the node. */
		void endLine(GroovyTemplateNode node, int nodeLine) {
			source.append('\n');
			origins.add(GroovyTemplateParser.describe(node.getLocation()) + ":"
					+ (node.getLine() + nodeLine));
		}

		/**
		 * Gets the origin of a script line.
		 * 
		 * @param line the script line, from 1
		 * @return the template file and line, {@code file:line}, or null if unknown
		 */
		@Nullable
		String getOrigin(int line) {
			return line >= 1 && line <= origins.size() ? origins.get(line - 1) : null;
		}
	}
}
