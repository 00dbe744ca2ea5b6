/*
 * Builds a number field, a button and a text line. Each tap starts an AsyncTask that asks
 * ZangiServiceClient for the rate on a background thread and writes the outcome to the text line
 * on the main thread.
 */
package com.zalrebex.bipmeapp.screens.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;

/** The call rate to a number, from the service's rates; a refusal shows the service's answer. */
public class RatesFragment extends BaseScreenFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		final EditText number = new EditText(getContext());
		number.setId(R.id.rate_number);
		number.setHint(R.string.enter_contact_number);
		Button show = new Button(getContext());
		show.setId(R.id.rate_button);
		show.setText(R.string.rates_title);
		final TextView rate = new TextView(getContext());
		rate.setId(R.id.rate_text);
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The argument keeps only digits, so "+1 (555) 010" is sent as "1555010", and
				// input with no digits is sent as an empty string.
				new AsyncTask<String, Void, ServiceResult<RateRequestItem>>() {
					@Override
					protected ServiceResult<RateRequestItem> doInBackground(String... numbers) {
						try {
							return ZangiServiceClient.getInstance().getRatesByPhone(numbers[0], false);
						} catch (IOException e) {
							return null;
						}
					}

					@Override
					protected void onPostExecute(ServiceResult<RateRequestItem> result) {
						// There are three outcomes. An ok result with a body shows country,
						// "+prefix", price and currency; a refused result shows its message; a
						// null result, or an ok one with no body, shows not connected.
						if (result != null && result.isOk() && result.getBody() != null) {
							RateRequestItem item = result.getBody();
							rate.setText(item.getCountry() + " +" + item.getPrefix() + "  " + item.getPrice() + " " + item.getCurrency());
						} else if (result != null && !result.isOk()) {
							rate.setText(result.getMessage());
						} else {
							rate.setText(R.string.not_connected);
						}
					}
				}.execute(number.getText().toString().replaceAll("[^0-9]", ""));
			}
		});
		screen.addView(number);
		screen.addView(show);
		screen.addView(rate);
		return screen;
	}
}
