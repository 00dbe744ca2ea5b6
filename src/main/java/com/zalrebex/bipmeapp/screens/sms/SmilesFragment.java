/*
 * Builds, in code and with no layout file, a six-column grid of the strings in SMILES. A tap
 * inserts the tapped string into the chat fragment's message input at the cursor, so the fragment
 * must sit inside a ConversationActivity.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.ConversationActivity;

/** The emoji grid: a tap types the emoji into the chat's input. */
public class SmilesFragment extends Fragment {

	/**
	 * There are twelve entries, filling two rows of six, and a grid position indexes straight into
	 * this array.
	 */
	static final String[] SMILES = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
			"\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E", "\u2764\uFE0F", "\uD83C\uDF89", "\uD83D\uDE4F"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getContext());
		grid.setId(R.id.smiles_grid);
		grid.setNumColumns(6);
		grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, SMILES));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EditText input = ((ConversationActivity) getActivity()).getChatFragment().messageInput;
				// getSelectionStart returns -1 when the field has no cursor, so Math.max inserts
				// at 0 instead of passing a negative index.
				input.getText().insert(Math.max(0, input.getSelectionStart()), SMILES[position]);
			}
		});
		return grid;
	}
}
