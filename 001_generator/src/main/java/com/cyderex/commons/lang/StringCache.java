package com.cyderex.commons.lang;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A cache of canonical string instances. Not thread-safe.
 */
public class StringCache {

	private final Map<String, String> strings = Maps.newHashMap();

	/**
	 * Gets the canonical instance of a string: the first equal string given to this cache.
	 * @param s a string, may be null
	 * @return the canonical instance equal to {@code s}, or {@code null} if {@code s} is null
	 */
	@Nullable
	public String getInternedString(@Nullable String s) {
		if (s == null) {
			return null;
		}
		String interned = strings.get(s);
		if (interned == null) {
			strings.put(s, s);
			interned = s;
		}
		return interned;
	}
}
