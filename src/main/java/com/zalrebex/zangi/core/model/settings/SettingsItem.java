package com.zalrebex.zangi.core.model.settings;

import java.io.Serializable;

/** One item of a settings record (a sticker of a group: its file name). */
public class SettingsItem implements Serializable {

	private final String name;

	public SettingsItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
