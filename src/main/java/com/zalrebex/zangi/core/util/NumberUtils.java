package com.zalrebex.zangi.core.util;

public final class NumberUtils {

	private NumberUtils() {
	}

	/** The number that the text holds, or the default for null or text that is not a number. */
	public static long toLong(String text, long defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
