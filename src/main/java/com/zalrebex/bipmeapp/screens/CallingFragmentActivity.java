package com.zalrebex.bipmeapp.screens;

import android.os.Bundle;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.phone.CallScreenFragment;

/** The calling screen; while it is alive, other screens leave the call in front. */
public class CallingFragmentActivity extends AbstractZangiActivity {

	public static CallingFragmentActivity sInstance;
	/** True while a chat shows over the video call with the call's buttons. */
	public static volatile boolean chatScreenButtonsState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.fragment_host);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new CallScreenFragment()).commitNow();
		}
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
