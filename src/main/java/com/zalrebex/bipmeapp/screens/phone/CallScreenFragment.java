/*
 * Shows the first active call's number and a button that hangs that call up and closes the host
 * activity. sIsActive tells other screens whether this fragment is between onResume and onPause.
 */
package com.zalrebex.bipmeapp.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.signal.SignalManager;

/** The call in progress: the number and the hang-up button. */
public class CallScreenFragment extends BaseScreenFragment {

	/** True while the call screen shows. */
	public static volatile boolean sIsActive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read once when the view is built; with no active call the title is empty and hang-up is
		// given an empty string.
		final String number = SignalManager.getActiveCalls().isEmpty() ? "" : SignalManager.getActiveCalls().get(0);
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setId(R.id.call_number);
		title.setText(number);
		title.setTextSize(28);
		Button hangUp = new Button(getContext());
		hangUp.setId(R.id.hang_up_button);
		hangUp.setText(R.string.hang_up);
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppComponents.getInstance().getSignalManager().hangUp(number);
				getActivity().finish();
			}
		});
		screen.addView(title);
		screen.addView(hangUp);
		return screen;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set after super.onResume and cleared before super.onPause, so the flag is true only
		// while this fragment is resumed.
		sIsActive = true;
	}

	@Override
	public void onPause() {
		sIsActive = false;
		super.onPause();
	}
}
