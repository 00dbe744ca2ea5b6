package com.zalrebex.bipmeapp.screens.settings.callforwarding;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.settings.TextScreenFragment;

/** The call forwarding screen; the service has no forwarding rules, so it tells so. */
public class CallForwardingFragment extends TextScreenFragment {

	public CallForwardingFragment() {
		super(R.string.call_forwarding, R.string.call_forwarding_text);
	}
}
