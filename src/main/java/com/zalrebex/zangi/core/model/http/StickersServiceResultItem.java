package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The sticker packages offered for a language and country. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickersServiceResultItem {

	private List<StickerListItem> packages;

	public List<StickerListItem> getPackages() {
		return packages;
	}

	public void setPackages(List<StickerListItem> packages) {
		this.packages = packages;
	}
}
