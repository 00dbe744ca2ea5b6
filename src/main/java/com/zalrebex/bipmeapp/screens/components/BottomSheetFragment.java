/*
 * Shows the adapter's rows in a plain list inside a bottom sheet dialog. On a tap it closes the
 * sheet and passes the tapped row's position to the listener, if one is set.
 */
package com.zalrebex.bipmeapp.screens.components;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.bipmeapp.adapter.BottomSheetAdapter;
import com.zalrebex.bipmeapp.listeners.BottomSheetListener;

/** A sheet of choices from the bottom of the screen; a tap tells the listener and closes it. */
public class BottomSheetFragment extends BottomSheetDialogFragment {

	private BottomSheetAdapter adapter;
	private BottomSheetListener listener;
	private boolean showHeader;

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void setAdapter(BottomSheetAdapter adapter) {
		this.adapter = adapter;
	}

	public void setListener(BottomSheetListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is read only here, so setAdapter must come before the view is created; a
		// later call does not change the list.
		ListView list = new ListView(getContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The sheet closes before the listener hears of the tap; with a null listener the
				// tap just closes it.
				dismiss();
				if (listener != null) {
					listener.onItemSelected(position);
				}
			}
		});
		return list;
	}
}
