/*
 * Reads a RecentItem from the host activity's intent, not from the fragment's arguments. It lists
 * every recent entry with the same number as a date-and-time row, marking missed calls, then adds
 * call and chat buttons for that number.
 */
package com.zalrebex.bipmeapp.screens.recent;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.AppConstants;

/** The calls with one number: the list, and a call and a chat to it. */
public class RecentChatScreen extends BaseScreenFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final RecentItem item = (RecentItem) getActivity().getIntent().getSerializableExtra(AppConstants.recentGroupExtra);
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setId(R.id.recent_number);
		title.setTextSize(24);
		title.setText(item == null ? "" : item.getNumber());
		screen.addView(title);
		// Without the extra, only an empty title is shown.
		if (item != null) {
			for (RecentItem call : getRecentService().getRecents(false)) {
				// Numbers must match exactly as strings, so the same line written in another
				// format is not listed.
				if (item.getNumber().equals(call.getNumber())) {
					TextView row = new TextView(getContext());
					row.setText(DateUtils.formatDateTime(getContext(), call.getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
							+ (call.getType() == RecentItem.MISSED ? "  " + getString(R.string.missed_call) : ""));
					screen.addView(row);
				}
			}
			screen.addView(callButton(item.getNumber()));
			screen.addView(chatButton(item.getNumber()));
		}
		return screen;
	}
}
