/*
 * Text rows for recent calls. Each row names the caller by contact name or by number, then gives
 * the call type and how long ago it happened. The contact is looked up through the screen's
 * contact service on every bind.
 */
package com.zalrebex.bipmeapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.ArrayList;
import java.util.List;

/** The recent calls: who (contact name, else number), missed or not, and when. */
public class RecentAdapter extends TextRowAdapter<RecentItem> {

	private final BaseScreenFragment screen;

	public RecentAdapter(BaseScreenFragment screen, Context context, Activity activity) {
		super(context, new ArrayList<RecentItem>());
		this.screen = screen;
	}

	/** Shows these calls. */
	public void update(List<RecentItem> calls) {
		items.clear();
		// Replaces every row with the given calls.
		items.addAll(calls);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The call record's own id serves as the item id.
		return items.get(position).getId();
	}

	@Override
	protected void bind(TextView row, RecentItem call) {
		// A number with no contact, or a contact without a name, shows the bare number.
		ZangiContact contact = screen.getContactService().getContactByNumber(call.getNumber());
		String who = contact != null && contact.getName() != null ? contact.getName() : call.getNumber();
		// MISSED and INCOMING have their own strings; any other type is shown as outgoing.
		String kind = context.getString(call.getType() == RecentItem.MISSED ? R.string.missed_call
				: call.getType() == RecentItem.INCOMING ? R.string.incoming_call : R.string.outgoing_call);
		// A missed call from a saved contact reads like "Anna", then "Missed call  2 hours ago".
		row.setText(who + "\n" + kind + "  " + DateUtils.getRelativeTimeSpanString(call.getDate()));
	}
}
