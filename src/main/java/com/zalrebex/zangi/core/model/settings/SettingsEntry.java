package com.zalrebex.zangi.core.model.settings;

import java.io.Serializable;

/** One key and value of a settings record. */
public class SettingsEntry implements Serializable {

	private final String key;
	private final String value;

	public SettingsEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
