/*
 * Holds the call credit as parsed from the service's JSON, with unknown fields ignored.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The user's call credit. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiUserBalance {

	/**
	 * A boxed Double, so a missing balance stays null rather than 0.
	 */
	private Double balance;
	private String currencyCode;

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
}
