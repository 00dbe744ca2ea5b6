package com.zalrebex.bipmeapp.screens.sms;

import com.zalrebex.bipmeapp.AbstractZangiActivity;

/** Base of the screens opened from a chat (the sticker market): one alive at a time. */
public class ChatSubActivity extends AbstractZangiActivity {

	public static ChatSubActivity sInstance;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
