package com.zalrebex.zangi.core.util;

public final class NumberUtils {

	private NumberUtils() {
	}

	/** True for null, empty or white space only. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static long parseLongOrDefault(String text, long defaultValue) {
		return toLong(text, defaultValue);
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
