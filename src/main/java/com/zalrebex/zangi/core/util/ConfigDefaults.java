package com.zalrebex.zangi.core.util;

/** Default values and keys of settings. */
public final class ConfigDefaults {

	private ConfigDefaults() {
	}

	/** Settings key of the screen's width in pixels. */
	public static final String SCREEN_SIZE = "com.zalrebex.bipmeapp.SCREEN_SIZE";

	/** The password used when none is stored. */
	public static final String DEFAULT_PASSWORD = "";
}
