package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The result of a registration: the user and whether the number is verified yet. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResultItem {

	private String username;

	private boolean verified;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}
}
