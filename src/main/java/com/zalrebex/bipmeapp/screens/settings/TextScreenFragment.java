/*
 * Gives subclasses a screen that sets the activity title and shows one padded text view, both
 * taken from string resource ids passed to the constructor.
 */
package com.zalrebex.bipmeapp.screens.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.bipmeapp.screens.BaseScreenFragment;

/** A screen that shows one text under its title. */
public abstract class TextScreenFragment extends BaseScreenFragment {

	private final int title;
	private final int text;

	protected TextScreenFragment(int title, int text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(title);
		TextView view = new TextView(getContext());
		// Padding is in pixels, so its size on screen varies with density.
		view.setPadding(32, 32, 32, 32);
		view.setText(text);
		return view;
	}
}
