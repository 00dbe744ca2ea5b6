package com.zalrebex.bipmeapp.billing.utils;

/** An owned product and its purchase token (part of the billing stand-in). */
public class BillingPurchase {

	private final String sku;
	private final String token;

	public BillingPurchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
