package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.AppComponents;

/** Writes into the app's one settings store, where the settings screens read them back. */
public final class PreferenceUtils {

	private PreferenceUtils() {
	}

	public static void putString(String key, String value) {
		AppComponents.getInstance().getConfigurationService().putString(key, value, true);
	}
}
