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

	/** Reads a flag stored as a boolean or as the text "true"/"false". */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = preferences.getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
	}

	public boolean getBooleanSetting(String key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		putBoolean(key, value, false);
	}

	public void putBoolean(String key, boolean value, boolean commit) {
		save(preferences.edit().putBoolean(key, value), commit);
	}

	public String getStringSetting(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		putString(key, value, false);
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
