/*
 * Lists the phone's contacts under a search field, filtering on every keystroke and reloading when
 * the contact-list update broadcast arrives. load rebuilds two lists in step: shown holds the
 * contacts and the adapter holds their "name\nnumber" rows, so a tapped position picks the contact
 * whose id opens ContactScreen. Back first clears a non-empty search.
 */
package com.zalrebex.bipmeapp.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;

/** The contacts tab: the phone's contacts, a search over them; a tap shows the contact. */
public class ContactsFragment extends BaseScreenFragment {

	/**
	 * Same order and length as the adapter's rows, so one list position indexes both.
	 */
	private final List<ZangiContact> shown = new ArrayList<ZangiContact>();
	private ArrayAdapter<String> adapter;
	private EditText search;
	private final BroadcastReceiver refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setScreenType(ScreenType.TAB_CONTACTS);
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		search = new EditText(getContext());
		search.setId(R.id.search);
		search.setHint(R.string.search);
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		screen.addView(search);
		screen.addView(list);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				load();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				args.putLong(ContactScreen.CONTACT_ID, shown.get(position).getExtId());
				getNavigator().show(ContactScreen.class, args);
			}
		});
		// Registered after search and adapter exist, since load reads both; onDestroyView
		// unregisters it, pairing each view creation.
		getActivity().registerReceiver(refresh, new IntentFilter("com.zalrebex.bipmeapp.updateContactListUI"));
		load();
		return screen;
	}

	/** Shows the contacts whose name or number holds the search text. */
	private void load() {
		// An empty key matches every contact. Only the name is lowercased; the number is checked
		// as stored, so searching "555" keeps a contact whose first number holds 555.
		String key = search.getText().toString().toLowerCase();
		shown.clear();
		adapter.clear();
		for (ZangiContact contact : getContactService().getContacts()) {
			// Only the first number is shown and searched; a contact with no numbers gets an empty
			// number.
			String number = contact.getNumbers().isEmpty() ? "" : contact.getNumbers().get(0).getNumber();
			// String.valueOf keeps a null name from throwing here.
			if (String.valueOf(contact.getName()).toLowerCase().contains(key) || number.contains(key)) {
				shown.add(contact);
				adapter.add(contact.getName() + "\n" + number);
			}
		}
	}

	/** Back closes the search. */
	@Override
	public boolean canGoBack() {
		return search != null && search.length() > 0;
	}

	@Override
	public boolean goBack() {
		if (canGoBack()) {
			// Clearing the text fires onTextChanged, which reloads the full list.
			search.setText("");
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refresh);
		super.onDestroyView();
	}
}
