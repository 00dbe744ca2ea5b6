/*
 * Maps one job of a translation reply: Jackson fills translations from the JSON list, and each
 * Translation keeps only its text.
 */
package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One translated job: its translations, best first. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationResponse {

	/**
	 * Stays null when the reply has no translations key.
	 */
	private List<Translation> translations;

	public List<Translation> getTranslations() {
		return translations;
	}

	public void setTranslations(List<Translation> translations) {
		this.translations = translations;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Translation {

		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
