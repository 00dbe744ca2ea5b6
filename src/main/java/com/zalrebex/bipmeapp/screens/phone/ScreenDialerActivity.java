/*
 * Builds a dial pad in code: a number display, a three-column grid of twelve keys that append
 * their character, a delete button and a call button. Calling hands the typed text to makeCall
 * from the base activity and then closes the pad.
 */
package com.zalrebex.bipmeapp.screens.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.core.signal.SignalManager;

/** The dial pad: the typed number, a key pad, delete, and call. */
public class ScreenDialerActivity extends AbstractZangiActivity {

	private TextView number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getConfigurationService().putBoolean("FROM_CALL_ACTIVITY", false, true);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		number = new TextView(this);
		number.setId(R.id.dialer_number);
		number.setTextSize(32);
		screen.addView(number);
		GridLayout keys = new GridLayout(this);
		keys.setColumnCount(3);
		// Each key's listener captures its own final key string, so a tap on "5" appends "5".
		for (final String key : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"}) {
			Button button = new Button(this);
			button.setText(key);
			button.setTag(key);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					number.append(key);
				}
			});
			keys.addView(button);
		}
		screen.addView(keys);
		Button delete = new Button(this);
		delete.setId(R.id.dialer_delete);
		delete.setText(R.string.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CharSequence text = number.getText();
				// Drops the last character, so "123" becomes "12"; empty text stays as it is.
				number.setText(text.length() > 0 ? text.subSequence(0, text.length() - 1) : text);
			}
		});
		Button call = new Button(this);
		call.setId(R.id.dialer_call);
		call.setText(R.string.call);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens with empty text or while SignalManager reports an active call,
				// so a second call cannot start from this pad.
				if (number.length() > 0 && !SignalManager.hasActiveCall()) {
					makeCall(number.getText().toString());
					finish();
				}
			}
		});
		screen.addView(delete);
		screen.addView(call);
		setContentView(screen);
	}
}
