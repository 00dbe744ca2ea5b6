package com.zalrebex.bipmeapp.screens.settings.more.settings;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.settings.TextScreenFragment;

/** The referral screen; the service has no referral codes, so it tells so. */
public class ReferralCodeFragment extends TextScreenFragment {

	public ReferralCodeFragment() {
		super(R.string.referral_code, R.string.referral_code_text);
	}
}
