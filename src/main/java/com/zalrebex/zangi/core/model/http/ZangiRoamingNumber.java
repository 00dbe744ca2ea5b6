package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A number the user is reached at in a country, and whether it is the active one. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiRoamingNumber {

	private String country;

	private String number;

	private boolean active;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
