/*
 * Text rows for a choice dialog, each showing its option's title, with a mark on the selected
 * option.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.model.SoundOption;

import java.util.List;

/** The rows of a choice dialog, the chosen one marked. */
public class AlertStringListAdapter extends TextRowAdapter<SoundOption> {

	public AlertStringListAdapter(List<SoundOption> items, Context context) {
		super(context, items);
	}

	@Override
	protected void bind(TextView row, SoundOption item) {
		row.setText(item.getTitle());
		// The mark goes at the end (right) side; passing 0 there removes any icon, so an
		// unselected row shows none.
		row.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isSelected() ? R.drawable.selected_icon : 0, 0);
	}
}
