package com.cyderex.commons.transform.groovy;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

/**
 * Splits the text of a template into {@link GroovyTemplateNode}s.
 * <p>
 * A template is raw text, output literally, with Groovy code between the code delimiters and
 * Groovy expressions between the expression delimiters. A first line
 * {@code #?delimiters open, close, exprOpen, exprClose} sets the delimiters of the file; the
 * defaults are those of the {@link Registry}. The declarations {@code <wr:Input name="x"/>} and
 * {@code <wr:Output name="y"/>} produce nothing. With a tag provider, the markup
 * {@code <p:t ...>...</p:t>} (or {@code <p:t .../>}) of a provided namespace becomes a
 * {@link GroovyTemplateNode#TAG} node followed by the nodes of the start file of the tag, and the
 * closing tag a {@code TAG} node followed by the nodes of the end file; the tag files are parsed
 * each with its own delimiters. Any other markup is raw text.
 */
public class GroovyTemplateParser {

	/**
	 * The built-in constructs of templates: the default delimiters.
	 */
	public static final class Registry {
		/** The delimiters {@code <% %>} and {@code <%= %>}. */
		public static final Registry DEFAULT = new Registry("<%", "%>", "<%=", "%>");

		final String open;
		final String close;
		final String exprOpen;
		final String exprClose;

		private Registry(String open, String close, String exprOpen, String exprClose) {
			this.open = open;
			this.close = close;
			this.exprOpen = exprOpen;
			this.exprClose = exprClose;
		}
	}

	private static final String DIRECTIVE_START = "#?";
	private static final Pattern DELIMITERS_DIRECTIVE = Pattern.compile("#\\?delimiters\\s+(.*)");
	private static final Pattern DECLARATION =
			Pattern.compile("<wr:(?:Input|Output)\\s+name=\"[^\"]+\"\\s*/>");
	private static final String QNAME = "[A-Za-z_][\\w.-]*:[A-Za-z_][\\w.-]*";
	private static final String ATTRIBUTE = "([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')";
	private static final Pattern START_TAG =
			Pattern.compile("<(" + QNAME + ")((?:\\s+" + ATTRIBUTE + ")*)\\s*(/?)>");
	private static final Pattern END_TAG = Pattern.compile("</(" + QNAME + ")\\s*>");
	private static final Pattern TAG_NAME = Pattern.compile("</?(" + QNAME + ")");
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(ATTRIBUTE);

	private final Registry registry;

	public GroovyTemplateParser(Registry registry) {
		this.registry = Preconditions.checkNotNull(registry);
	}

	/**
	 * Parses a template.
	 * 
	 * @param source the template text
	 * @param classLoader the loader of the classes of the template; parsing loads none
	 * @param tagProvider the provider of the custom tags, or null to leave all markup as raw text
	 * @param location the template file, for messages, or null
	 * @param tagCharset the charset of the tag files, or null for the default charset
	 * @return the nodes in source order, the nodes of the tag files included
	 * @throws IOException if the template or a tag file cannot be read
	 * @throws ParseException if the template or a tag file is malformed
	 */
	public GroovyTemplateNode[] parseNodes(Reader source, ClassLoader classLoader,
			@Nullable IGroovyTagProvider tagProvider, @Nullable URL location,
			@Nullable Charset tagCharset) throws IOException, ParseException {
		Preconditions.checkNotNull(classLoader);
		TagExpansion tags = tagProvider == null ? null : new TagExpansion(tagProvider,
				tagCharset == null ? Charset.defaultCharset() : tagCharset);
		List<GroovyTemplateNode> nodes = Lists.newArrayList();
		new FileParser(CharStreams.toString(source), location, tags).parse(nodes);
		return nodes.toArray(new GroovyTemplateNode[nodes.size()]);
	}

	/**
	 * Describes a template file for messages.
	 */
	static String describe(@Nullable URL location) {
		if (location == null) {
			return "template";
		}
		File file = FileUtils.toFile(location);
		return file != null ? file.getPath() : location.toString();
	}

	/** The custom tags of a template and of its tag files. */
	private static final class TagExpansion {
		final IGroovyTagProvider provider;
		final Charset charset;
		/** The tag files being expanded, to detect a tag that includes itself. */
		final Deque<File> files = new ArrayDeque<File>();
		final Map<String, Optional<Element>> configs = Maps.newHashMap();

		TagExpansion(IGroovyTagProvider provider, Charset charset) {
			this.provider = provider;
			this.charset = charset;
		}

		@Nullable
		Element getConfig(String tagName) {
			Optional<Element> config = configs.get(tagName);
			if (config == null) {
				config = Optional.fromNullable(provider.getConfig(tagName));
				configs.put(tagName, config);
			}
			return config.orNull();
		}
	}

	/** An opening tag waiting for its closing tag. */
	private static final class OpenTag {
		final String name;
		final Map<String, String> attributes;
		final int offset;

		OpenTag(String name, Map<String, String> attributes, int offset) {
			this.name = name;
			this.attributes = attributes;
			this.offset = offset;
		}
	}

	/** The parsing of one file. */
	private final class FileParser {
		private final String text;
		@Nullable
		private final URL location;
		@Nullable
		private final TagExpansion tags;
		private final List<Integer> lineStarts = Lists.newArrayList();
		private final Deque<OpenTag> openTags = new ArrayDeque<OpenTag>();
		private final Matcher declaration;
		private final Matcher startTag;
		private final Matcher endTag;
		private final Matcher tagName;
		private String open = registry.open;
		private String close = registry.close;
		private String exprOpen = registry.exprOpen;
		private String exprClose = registry.exprClose;

		FileParser(String text, @Nullable URL location, @Nullable TagExpansion tags) {
			this.text = text;
			this.location = location;
			this.tags = tags;
			lineStarts.add(0);
			for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
				lineStarts.add(i + 1);
			}
			this.declaration = DECLARATION.matcher(text);
			this.startTag = START_TAG.matcher(text);
			this.endTag = END_TAG.matcher(text);
			this.tagName = TAG_NAME.matcher(text);
		}

		void parse(List<GroovyTemplateNode> nodes) throws IOException, ParseException {
			int length = text.length();
			int textStart = readDirective(nodes);
			int i = textStart;
			while (i < length) {
				boolean isExpr = text.startsWith(exprOpen, i);
				boolean isCode = text.startsWith(open, i);
				if (isExpr && isCode) {
					isExpr = exprOpen.length() > open.length();
					isCode = !isExpr;
				}
				if (isExpr || isCode) {
					addText(nodes, textStart, i);
					String opening = isExpr ? exprOpen : open;
					String closing = isExpr ? exprClose : close;
					int begin = i + opening.length();
					int end = text.indexOf(closing, begin);
					if (end < 0) {
						throw error(i, "Missing '" + closing + "' after '" + opening + "'");
					}
					nodes.add(new GroovyTemplateNode(isExpr ? GroovyTemplateNode.EXPRESSION
							: GroovyTemplateNode.SCRIPTLET, text.substring(begin, end), location,
							lineAt(begin)));
					i = end + closing.length();
					textStart = i;
				} else if (text.charAt(i) == '<') {
					int next = readMarkup(nodes, textStart, i);
					if (next > i) {
						i = next;
						textStart = i;
					} else {
						i++;
					}
				} else {
					i++;
				}
			}
			addText(nodes, textStart, length);
			if (!openTags.isEmpty()) {
				OpenTag tag = openTags.peek();
				throw error(tag.offset, "Missing closing tag </" + tag.name + ">");
			}
		}

		/**
		 * Reads the directive of the first line, if any.
		 * 
		 * @return the offset after the directive line
		 */
		private int readDirective(List<GroovyTemplateNode> nodes) throws ParseException {
			if (!text.startsWith(DIRECTIVE_START)) {
				return 0;
			}
			int end = text.indexOf('\n');
			int next = end < 0 ? text.length() : end + 1;
			String line = text.substring(0, next).trim();
			Matcher directive = DELIMITERS_DIRECTIVE.matcher(line);
			if (!directive.matches()) {
				throw error(0, "Unknown directive '" + line + "'");
			}
			String[] delimiters = directive.group(1).split(",", -1);
			for (int i = 0; i < delimiters.length; i++) {
				delimiters[i] = delimiters[i].trim();
				if (delimiters[i].isEmpty()) {
					delimiters = new String[0];
					break;
				}
			}
			if (delimiters.length != 4) {
				throw error(0, "Expected '#?delimiters open, close, exprOpen, exprClose' but found '"
						+ line + "'");
			}
			open = delimiters[0];
			close = delimiters[1];
			exprOpen = delimiters[2];
			exprClose = delimiters[3];
			nodes.add(new GroovyTemplateNode(GroovyTemplateNode.DIRECTIVE, line, location, 1));
			return next;
		}

		/**
		 * Reads a declaration or a custom tag at the given offset.
		 * 
		 * @return the offset after the markup, or -1 if there is none there
		 */
		private int readMarkup(List<GroovyTemplateNode> nodes, int textStart, int offset)
				throws IOException, ParseException {
			declaration.region(offset, text.length());
			if (declaration.lookingAt()) {
				addText(nodes, textStart, offset);
				nodes.add(new GroovyTemplateNode(GroovyTemplateNode.DIRECTIVE, declaration.group(),
						location, lineAt(offset)));
				return declaration.end();
			}
			if (tags == null) {
				return -1;
			}
			endTag.region(offset, text.length());
			if (endTag.lookingAt() && tags.provider.isProvidedTagNamespace(endTag.group(1))) {
				String name = endTag.group(1);
				int end = endTag.end();
				OpenTag tag = openTags.poll();
				if (tag == null || !tag.name.equals(name)) {
					throw error(offset, "Closing tag </" + name + "> without opening tag");
				}
				addText(nodes, textStart, offset);
				expandTag(nodes, name, tag.attributes, false, offset);
				return end;
			}
			startTag.region(offset, text.length());
			if (startTag.lookingAt() && tags.provider.isProvidedTagNamespace(startTag.group(1))) {
				String name = startTag.group(1);
				boolean empty = !startTag.group(startTag.groupCount()).isEmpty();
				int end = startTag.end();
				Map<String, String> attributes = Maps.newLinkedHashMap();
				Matcher attribute = ATTRIBUTE_PATTERN.matcher(startTag.group(2));
				while (attribute.find()) {
					attributes.put(attribute.group(1),
							attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
				}
				addText(nodes, textStart, offset);
				expandTag(nodes, name, attributes, true, offset);
				if (empty) {
					expandTag(nodes, name, attributes, false, offset);
				} else {
					openTags.push(new OpenTag(name, attributes, offset));
				}
				return end;
			}
			tagName.region(offset, text.length());
			if (tagName.lookingAt() && tags.provider.isProvidedTagNamespace(tagName.group(1))) {
				throw error(offset, "Malformed tag <" + tagName.group(1) + ">");
			}
			return -1;
		}

		/** Adds the tag node and the nodes of the start or end file of the tag. */
		private void expandTag(List<GroovyTemplateNode> nodes, String name,
				Map<String, String> attributes, boolean start, int offset)
				throws IOException, ParseException {
			nodes.add(new GroovyTemplateNode(GroovyTemplateNode.TAG, name, location, lineAt(offset),
					attributes, tags.getConfig(name)));
			File file = start ? tags.provider.getStartTagFile(name)
					: tags.provider.getEndTagFile(name);
			if (file == null) {
				return;
			}
			file = file.getAbsoluteFile();
			if (tags.files.contains(file)) {
				throw error(offset, "Tag <" + name + "> includes itself through " + file);
			}
			tags.files.push(file);
			try {
				new FileParser(Files.toString(file, tags.charset), file.toURI().toURL(), tags)
						.parse(nodes);
			} finally {
				tags.files.pop();
			}
		}

		private void addText(List<GroovyTemplateNode> nodes, int start, int end) {
			if (end > start) {
				nodes.add(new GroovyTemplateNode(GroovyTemplateNode.TEXT, text.substring(start, end),
						location, lineAt(start)));
			}
		}

		private int lineAt(int offset) {
			int index = Collections.binarySearch(lineStarts, offset);
			return index >= 0 ? index + 1 : -index - 1;
		}

		private ParseException error(int offset, String message) {
			return new ParseException(describe(location) + ":" + lineAt(offset) + ": " + message,
					offset);
		}
	}
}
