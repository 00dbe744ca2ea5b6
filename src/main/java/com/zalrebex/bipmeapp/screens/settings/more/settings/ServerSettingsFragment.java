/*
 * Shows the stored media server host in an edit field, or "media.example" when none is stored. On
 * save it trims the text, stores it under SERVER_KEY and closes the screen.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;

/** The media server that the More tab shows, edited and stored. */
public class ServerSettingsFragment extends BaseScreenFragment {

	private static final String SERVER_KEY = "RTMP_HOST_v330.com.beint.zangi.core.c.b";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.server);
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		final EditText server = new EditText(getContext());
		server.setText(getConfigurationService().getString(SERVER_KEY, "media.example"));
		Button save = new Button(getContext());
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the save button writes; leaving the screen another way keeps the old value.
				// Whitespace at either end is cut, so " host " is stored as "host".
				getConfigurationService().putString(SERVER_KEY, server.getText().toString().trim(), true);
				closeScreen();
			}
		});
		screen.addView(server);
		screen.addView(save);
		return screen;
	}
}
