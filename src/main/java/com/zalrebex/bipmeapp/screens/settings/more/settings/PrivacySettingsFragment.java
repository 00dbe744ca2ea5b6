package com.zalrebex.bipmeapp.screens.settings.more.settings;

import com.zalrebex.bipmeapp.R;

/** What others see of the user: seen receipts, typing and online status. */
public class PrivacySettingsFragment extends SwitchSettingsFragment {

	public PrivacySettingsFragment() {
		super(R.string.privacy, new String[] {"SHOW_SEEN", "SHOW_TYPING", "SHOW_ONLINE_STATUS"},
				new int[] {R.string.show_seen, R.string.show_typing, R.string.show_online_status}, new boolean[] {true, true, true});
	}
}
