/*
 * Subclasses pass a title and three parallel arrays. onCreateView makes one switch per key,
 * labelled and defaulted from the same index, and writes the switch's new state each time it
 * changes.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zalrebex.bipmeapp.screens.BaseScreenFragment;

/** A settings screen of switches, each stored as "true"/"false" under its key in the settings store. */
abstract class SwitchSettingsFragment extends BaseScreenFragment {

	/**
	 * keys sets the count, so labels and defaults need at least as many entries; index i of each
	 * array belongs to one switch.
	 */
	private final int title;
	private final String[] keys;
	private final int[] labels;
	private final boolean[] defaults;

	SwitchSettingsFragment(int title, String[] keys, int[] labels, boolean[] defaults) {
		this.title = title;
		this.keys = keys;
		this.labels = labels;
		this.defaults = defaults;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(title);
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < keys.length; i++) {
			final String key = keys[i];
			SwitchCompat row = new SwitchCompat(getContext());
			row.setText(labels[i]);
			row.setPadding(32, 32, 32, 32);
			// The state is set before the listener is attached, so showing the stored value writes
			// nothing back.
			row.setChecked(getSettingsService().getBoolean(key, defaults[i]));
			row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					getSettingsService().putString(key, String.valueOf(checked), true);
				}
			});
			screen.addView(row);
		}
		return screen;
	}
}
