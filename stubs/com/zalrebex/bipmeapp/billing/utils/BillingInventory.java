package com.zalrebex.bipmeapp.billing.utils;

import java.util.HashMap;
import java.util.Map;

/** The products found and the purchases owned (part of the billing stand-in). */
public class BillingInventory {

	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	void addPurchase(BillingPurchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public BillingPurchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
