/*
 * Shows in one padded text view the stored identity as "+" and a formatted number, and below it
 * the display name that NameFormatter gives for the user's profile.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.utils.DisplayUtils;
import com.zalrebex.zangi.core.messaging.NameFormatter;

/** The user's own number and name. */
public class MyAccountFragment extends BaseScreenFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.my_account);
		TextView account = new TextView(getContext());
		account.setPadding(32, 32, 32, 32);
		// Read on every view creation, so a changed identity shows the next time this screen
		// opens.
		String identity = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		account.setText("+" + DisplayUtils.formatNumber(identity) + "\n"
				+ NameFormatter.getDisplayName(getProfileService().getMyProfile(), getString(R.string.your_name)));
		return account;
	}
}
