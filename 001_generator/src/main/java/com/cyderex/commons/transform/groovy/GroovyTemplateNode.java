package com.cyderex.commons.transform.groovy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * A piece of a template, in source order.
 * 
 * @see GroovyTemplateParser
 */
public class GroovyTemplateNode {

	/** Raw text, output literally. */
	public static final int TEXT = 0;
	/** Groovy code between the code delimiters. */
	public static final int SCRIPTLET = 1;
	/** A Groovy expression between the expression delimiters, whose value is output. */
	public static final int EXPRESSION = 2;
	/** A directive or a declaration, which produces nothing. */
	public static final int DIRECTIVE = 3;
	/**
	 * The opening or closing tag of a custom tag; its content is the qualified tag name, and the
	 * nodes of the tag file follow it.
	 */
	public static final int TAG = 4;

	private final int type;
	private final String content;
	@Nullable
	private final URL location;
	private final int line;
	private final ImmutableMap<String, String> attributes;
	@Nullable
	private final Element config;

	GroovyTemplateNode(int type, String content, @Nullable URL location, int line) {
		this(type, content, location, line, ImmutableMap.<String, String> of(), null);
	}

	GroovyTemplateNode(int type, String content, @Nullable URL location, int line,
			Map<String, String> attributes, @Nullable Element config) {
		Preconditions.checkArgument(type >= TEXT && type <= TAG, "Unknown node type %s", type);
		this.type = type;
		this.content = Preconditions.checkNotNull(content);
		this.location = location;
		this.line = line;
		this.attributes = ImmutableMap.copyOf(attributes);
		this.config = config;
	}

	/**
	 * Gets the node type: {@link #TEXT}, {@link #SCRIPTLET}, {@link #EXPRESSION},
	 * {@link #DIRECTIVE} or {@link #TAG}.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the source text of the node, without delimiters; for raw text, the literal text.
	 */
	public String getContent() {
		return content;
	}

	/** The file of the node, or null if unknown. */
	@Nullable
	URL getLocation() {
		return location;
	}

	/** The line where the node starts in its file, from 1. */
	int getLine() {
		return line;
	}

	/** The attributes of a tag. */
	ImmutableMap<String, String> getAttributes() {
		return attributes;
	}

	/** The configuration of a tag, or null. */
	@Nullable
	Element getConfig() {
		return config;
	}
}
