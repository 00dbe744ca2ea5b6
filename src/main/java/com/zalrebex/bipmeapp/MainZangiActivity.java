package com.zalrebex.bipmeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.bipmeapp.screens.HomeActivity;

/**
 * The launcher's screen: it opens the home screen. Its arguments are one process-wide Bundle that
 * screens pass state in.
 */
public class MainZangiActivity extends AppCompatActivity {

	private static final Bundle sArguments = new Bundle();

	public static Bundle getArguments() {
		return sArguments;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
