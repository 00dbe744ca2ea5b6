package com.zalrebex.bipmeapp.billing.utils;

/** A product and its price (part of the billing stand-in). */
public class SkuDetails {

	private final String sku;
	private final double priceAmount;
	private final String currency;

	public SkuDetails(String sku, double priceAmount, String currency) {
		this.sku = sku;
		this.priceAmount = priceAmount;
		this.currency = currency;
	}

	public String getSku() {
		return sku;
	}

	public double getPriceAmount() {
		return priceAmount;
	}

	public String getCurrency() {
		return currency;
	}
}
