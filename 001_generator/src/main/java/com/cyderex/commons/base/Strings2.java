package com.cyderex.commons.base;

import javax.annotation.Nullable;

/**
 * String utilities.
 */
public final class Strings2 {

	private Strings2() {
	}

	/**
	 * Gets the text after the last occurrence of a separator.
	 * @param str the string to search, may be null
	 * @param separator the separator, may be null
	 * @return the text after the last separator, the empty string if the separator is not found,
	 * is empty or null, or {@code null} if {@code str} is null
	 */
	@Nullable
	public static String substringAfterLast(@Nullable String str, @Nullable String separator) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		if (separator == null || separator.isEmpty()) {
			return "";
		}
		int pos = str.lastIndexOf(separator);
		if (pos < 0 || pos == str.length() - separator.length()) {
			return "";
		}
		return str.substring(pos + separator.length());
	}
}
