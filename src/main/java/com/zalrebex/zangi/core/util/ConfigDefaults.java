package com.zalrebex.zangi.core.util;

/** Default values and keys of settings. */
public final class ConfigDefaults {

	private ConfigDefaults() {
	}

	/** The password used when none is stored. */
	public static final String DEFAULT_PASSWORD = "";
}
