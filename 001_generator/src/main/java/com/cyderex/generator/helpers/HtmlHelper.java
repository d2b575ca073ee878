/*
 * Static text utilities exposed to scripts as mixins: backslash-escaping for CSS identifiers and
 * quoted CSS strings, and reformatting of HTML markup.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.query.Explorer;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.SourceFormatter;

public class HtmlHelper<X extends Explorer, H extends GenerationHelpersBean<X>> extends
		AbstractHelper<X, H> {

	protected HtmlHelper(H helpers) {
		super(helpers);
	}
	
	@MixinMethod(documented = true)
	public static String escapeCSS(String string) {
		// Every character other than ASCII letters, digits, hyphen and underscore gets a backslash
		// before it, e.g. "a.b c" becomes "a\.b\ c".
		return string.replaceAll("[^a-zA-Z0-9\\-_]", "\\\\$0");
	}
	
	@MixinMethod(documented = true)
	public static String escapeCSSString(String string) {
		// Only single quotes, double quotes and backslashes are escaped, e.g. it's becomes it\'s.
		return string.replaceAll("['\"\\\\]", "\\\\$0");
	}

	/**
	 * Serialize the supplied HTML using formatting rules.
	 * 
	 */
	@MixinMethod
	public static String serializeHTML(String inputString) {
		Source source = new Source(inputString);
		// Reindents with tabs and tidies tags, while keeping whitespace uncollapsed and leaving
		// some elements unindented.
		return new SourceFormatter(source).setIndentString("\t").setTidyTags(true).setCollapseWhiteSpace(false).setIndentAllElements(false)
				.toString();
	}

}
