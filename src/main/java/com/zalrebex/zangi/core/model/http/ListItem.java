package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A friend (or the user) in a share: an id and a name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListItem {

	private String id;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
