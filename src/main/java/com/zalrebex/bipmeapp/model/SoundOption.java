package com.zalrebex.bipmeapp.model;

/** One choice of a sound list and whether it is the chosen one. */
public class SoundOption {

	private final String title;
	private final boolean selected;

	public SoundOption(String title, boolean selected) {
		this.title = title;
		this.selected = selected;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}
}
