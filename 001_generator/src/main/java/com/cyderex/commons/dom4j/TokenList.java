package com.cyderex.commons.dom4j;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * An immutable list of the whitespace-separated tokens of a text, with no empty tokens.
 */
public final class TokenList implements Iterable<String> {

	private static final Splitter SPLITTER = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings();

	private final ImmutableList<String> tokens;

	private TokenList(ImmutableList<String> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Gets the tokens of a text.
	 * @param text a text, may be null (no tokens)
	 * @return the tokens of the text
	 */
	static TokenList of(@Nullable String text) {
		if (text == null) {
			return new TokenList(ImmutableList.<String>of());
		}
		return new TokenList(ImmutableList.copyOf(SPLITTER.split(text)));
	}

	@Override
	public Iterator<String> iterator() {
		return tokens.iterator();
	}

	@Override
	public String toString() {
		return tokens.toString();
	}
}
