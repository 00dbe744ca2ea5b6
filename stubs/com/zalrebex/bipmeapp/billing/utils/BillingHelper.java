package com.zalrebex.bipmeapp.billing.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the in-app billing helper over Google Play's billing service, which is not here. It
 * sets up, lists the asked products at their prices and holds no purchases: the store answers
 * unpaid. Only a test's own call (addOwnedPurchase) makes a product owned; consuming removes it.
 * Answers come on the main thread, as the store's do.
 */
public class BillingHelper {

	private static final Map<String, String> ownedPurchases = new ConcurrentHashMap<String, String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public interface BillingSetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseListener {
		void onConsumeFinished(BillingPurchase purchase, BillingResult result);
	}

	public static class BillingException extends Exception {
		public BillingException(String message) {
			super(message);
		}
	}

	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** A test's own purchase of the product, not yet consumed. */
	public static void addOwnedPurchase(String sku, String token) {
		ownedPurchases.put(sku, token);
	}

	public void startSetup(final BillingSetupListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new BillingResult(true, "Setup successful"));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final InventoryListener listener) throws BillingException {
		checkNotDisposed();
		final BillingInventory inventory = new BillingInventory();
		if (moreItemSkus != null) {
			for (int i = 0; i < moreItemSkus.size(); i++) {
				String sku = moreItemSkus.get(i);
				if (querySkuDetails) {
					inventory.addSkuDetails(new SkuDetails(sku, 0.99 * (i + 1), "USD"));
				}
				if (ownedPurchases.containsKey(sku)) {
					inventory.addPurchase(new BillingPurchase(sku, ownedPurchases.get(sku)));
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(true, "Inventory refreshed"), inventory);
			}
		});
	}

	public void consumeAsync(final BillingPurchase purchase, final PurchaseListener listener) throws BillingException {
		checkNotDisposed();
		final boolean owned = ownedPurchases.remove(purchase.getSku()) != null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new BillingResult(owned, owned ? "Consumed" : "Item not owned"));
			}
		});
	}

	public void dispose() throws BillingException {
		disposed = true;
	}

	private void checkNotDisposed() throws BillingException {
		if (disposed) {
			throw new BillingException("Billing helper was disposed");
		}
	}
}
