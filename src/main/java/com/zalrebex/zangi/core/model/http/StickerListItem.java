/*
 * A plain bean that Jackson fills from the sticker service's JSON, skipping any fields it does not
 * know.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** A sticker package: its id, name, whether it is free, and its stickers' file names. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerListItem {

	private long id;

	private String name;

	/**
	 * False when the JSON lacks the field.
	 */
	private boolean free;

	/**
	 * Null when the JSON lacks the field; no empty list is created here.
	 */
	private List<String> stickers;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public List<String> getStickers() {
		return stickers;
	}

	public void setStickers(List<String> stickers) {
		this.stickers = stickers;
	}
}
