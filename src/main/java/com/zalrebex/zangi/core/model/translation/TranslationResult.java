package com.zalrebex.zangi.core.model.translation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The result part of a JSON-RPC translation reply (JsonRpcResponse.getResult()): one item per job. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationResult {

	private List<TranslationResponse> items;

	public List<TranslationResponse> getItems() {
		return items;
	}

	public void setItems(List<TranslationResponse> items) {
		this.items = items;
	}
}
