/*
 * Lists the contact service's contacts by name and, on a tap, invites the tapped contact's number.
 * Names go into the adapter and numbers into a separate list, so a row's position finds its
 * number. Only each contact's first number is kept.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;

/** Picks a contact with a number to invite to the app. */
public class ContactPickerFragment extends BaseScreenFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		final List<String> numbers = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		for (ZangiContact contact : getContactService().getContacts()) {
			// Both lists get one entry per contact in the same pass, which keeps their indexes
			// matched.
			numbers.add(contact.getNumbers().get(0).getNumber());
			adapter.add(contact.getName());
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				inviteContact(numbers.get(position));
			}
		});
		return list;
	}
}
