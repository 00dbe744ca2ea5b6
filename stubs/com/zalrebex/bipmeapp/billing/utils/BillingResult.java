package com.zalrebex.bipmeapp.billing.utils;

/** The outcome of a billing request (part of the billing stand-in). */
public class BillingResult {

	private final boolean success;
	private final String message;

	public BillingResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message;
	}
}
