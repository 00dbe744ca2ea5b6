package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one settings store, on SharedPreferences. Every settings getter of the locator, the
 * engine and the screens returns this same store.
 */
public class ConfigurationService {

	private static final String PREFERENCES_NAME = "zangi_settings";

	private final SharedPreferences preferences;

	public ConfigurationService(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		putInt(key, value, false);
	}

	/** With commit the value is written at once; otherwise it is applied in the background. */
	public void putInt(String key, int value, boolean commit) {
		save(preferences.edit().putInt(key, value), commit);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value, boolean commit) {
		save(preferences.edit().putString(key, value), commit);
	}

	private static void save(SharedPreferences.Editor editor, boolean commit) {
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
