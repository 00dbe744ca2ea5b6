/*
 * Shows one padded text explaining the app, under its title, in the base activity's fragment
 * container.
 */
package com.zalrebex.bipmeapp;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;

/** Why to use the app, under its title. */
public class WhyZangiFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.why_zangi_title);
		// Built in code; the base activity's layout must provide fragment_container, which
		// receives this view.
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.why_zangi_text);
		((ViewGroup) findViewById(R.id.fragment_container)).addView(text);
	}
}
