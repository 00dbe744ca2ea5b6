/*
 * Drives two paid-call screens under Robolectric. The first test points the configuration's
 * service host at a local ServiceServer and asks RatesInfoActivity for three numbers through
 * rateOf. It then stops the server to get the not-connected text, and checks that the back key
 * finishes the screen. The second test reads the store price rows of BuyCreditActivity, follows
 * the last row into a BaseFragmentActivity and compares the three texts of the about-credit
 * fragment with their string resources.
 */
package com.zalrebex.bipmeapp;

import static com.zalrebex.bipmeapp.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.bipmeapp.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class RatesAndCreditTest {

	@Test
	public void ratesShowTheRateOfANumberAndBackCloses() throws Exception {
		// Created before the try, so the finally block always has a server to stop.
		ServiceServer server = new ServiceServer();
		try {
			// The host is written before the activity is built, so every rate request made by the
			// screen goes to this server.
			AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, server.getHost(), true);
			// After setup the activity is recreated, and the next assertion checks that restoring
			// it leaves exactly one fragment rather than a second copy.
			RatesInfoActivity rates = Robolectric.buildActivity(RatesInfoActivity.class).setup().recreate().get();
			assertEquals(1, rates.getSupportFragmentManager().getFragments().size());
			// The number is typed with a space and a dash, yet the answer names the prefix +1212,
			// so the lookup ignores those separators.
			assertEquals("US +1212  0.012 USD", rateOf(rates, "+1 212-555 0100"));
			assertEquals("No rate for 000123", rateOf(rates, "000123"));
			// From here on requests fail; the finally block then calls stop a second time on the
			// already stopped server.
			server.stop();
			assertEquals(rates.getString(R.string.not_connected), rateOf(rates, "+12125550100"));
			// Only the down event is sent, so the screen has to act on the down alone for
			// isFinishing to turn true.
			rates.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(rates.isFinishing());
		} finally {
			server.stop();
		}
	}

	/** The rate shown for the typed number, once the answer has come. */
	private static String rateOf(RatesInfoActivity rates, String number) throws Exception {
		final TextView rate = rates.findViewById(R.id.rate_text);
		// Clearing comes first because waitFor only checks for a non-empty text; otherwise the
		// previous answer would satisfy it at once and be returned again.
		rate.setText("");
		((EditText) rates.findViewById(R.id.rate_number)).setText(number);
		rates.findViewById(R.id.rate_button).performClick();
		waitFor(() -> rate.length() > 0);
		return rate.getText().toString();
	}

	@Test
	public void buyCreditListsTheStorePricesAndLeadsToAboutCredit() {
		BuyCreditActivity buy = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The first child of the fragment container holds one row per store price.
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) buy.findViewById(R.id.fragment_container)).getChildAt(0);
		assertEquals(5, rows.getChildCount());
		// The expected price is formatted with the default locale, so the decimal separator
		// matches what the screen produced.
		assertEquals(String.format(java.util.Locale.getDefault(), "%.2f USD", 0.99), ((TextView) rows.getChildAt(0)).getText().toString());
		// The fifth row (index 4) is the one that starts the about-credit screen.
		rows.getChildAt(4).performClick();
		Intent intent = shadowOf(buy).getNextStartedActivity();
		// Built from the captured intent, so its FRAGMENT_CLASS extra decides which fragment the
		// generic activity shows.
		BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
		assertEquals(AboutCreditFragment.class.getName(), intent.getStringExtra(NavigationManager.FRAGMENT_CLASS));
		int[] texts = {R.id.about_credit_text, R.id.about_zangi_out_text, R.id.about_callback_text};
		int[] strings = {R.string.about_credit_text, R.string.about_zangi_out_text, R.string.about_callback_text};
		// texts and strings are parallel arrays: view i must show string i.
		for (int i = 0; i < 3; i++) {
			assertEquals(screen.getString(strings[i]), ((TextView) screen.findViewById(texts[i])).getText().toString());
		}
	}
}
