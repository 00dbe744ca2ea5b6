/*
 * Builds the buy-credit screen in code inside the base activity's fragment container. The screen
 * has an About button that opens the credit explanation, and one price row per credit product. The
 * billing helper is made in onCreate and set up asynchronously. The inventory is queried only once
 * setup has finished, and each product the store returns details for gets a row. Billing
 * exceptions from the query or from disposal are logged, and the helper is disposed in onDestroy.
 */
package com.zalrebex.bipmeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.billing.utils.BillingHelper;
import com.zalrebex.bipmeapp.billing.utils.BillingInventory;
import com.zalrebex.bipmeapp.billing.utils.BillingResult;
import com.zalrebex.bipmeapp.billing.utils.SkuDetails;
import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.bipmeapp.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The credit products of the app store with their prices (the purchases themselves, and their
 * check on the home screen, go through the store), and what credit is for.
 */
public class BuyCreditActivity extends BaseFragmentActivity {

	/**
	 * The store product ids queried, in the order their price rows are shown.
	 */
	private static final List<String> PRODUCTS = Arrays.asList("zangi.inapp.consumable_0", "zangi.inapp.consumable_1",
			"zangi.inapp.consumable_2", "zangi.inapp.consumable_3");

	/**
	 * Created in onCreate and disposed in onDestroy; the setup and inventory callbacks use it in
	 * between.
	 */
	private BillingHelper billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.buy_credit);
		// The button is added first, so it is the last child before any price row arrives.
		final LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		Button about = new Button(this);
		about.setText(R.string.about_credit);
		// Opens AboutCreditFragment in a fresh BaseFragmentActivity started from this screen.
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppComponents.getInstance().getEngine().getNavigationManager().openScreenInActivity(AboutCreditFragment.class,
						new Intent(BuyCreditActivity.this, BaseFragmentActivity.class), BuyCreditActivity.this, false);
			}
		});
		screen.addView(about);
		((ViewGroup) findViewById(R.id.fragment_container)).addView(screen);
		// The inventory query must wait for setup, so it is issued from the setup listener rather
		// than right after startSetup.
		billing = new BillingHelper(this, AppConstants.rsaPublicKey);
		billing.startSetup(new BillingHelper.BillingSetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				try {
					billing.queryInventoryAsync(true, PRODUCTS, null, new BillingHelper.InventoryListener() {
						@Override
						public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
							for (String product : PRODUCTS) {
								// A product the inventory has no details for is skipped, so the
								// screen can show fewer rows than there are products.
								SkuDetails details = inventory.getSkuDetails(product);
								if (details != null) {
									TextView row = new TextView(BuyCreditActivity.this);
									row.setPadding(32, 24, 32, 24);
									// Two decimals in the device locale, then the currency: an
									// amount of 4.99 in USD reads "4.99 USD" in an English locale.
									row.setText(String.format(Locale.getDefault(), "%.2f %s", details.getPriceAmount(), details.getCurrency()));
									// Inserting at childCount - 1 keeps the About button last: the
									// first price goes in at index 0 (count 1), the next at index
									// 1 (count 2), and so on in product order.
									screen.addView(row, screen.getChildCount() - 1);
								}
							}
						}
					});
				} catch (BillingHelper.BillingException e) {
					AppLogger.error("BuyCreditActivity", e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			billing.dispose();
		} catch (BillingHelper.BillingException e) {
			AppLogger.error("BuyCreditActivity", e.getMessage());
		}
	}
}
