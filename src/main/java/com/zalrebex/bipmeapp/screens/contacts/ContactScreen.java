/*
 * Looks up the contact by the long id in its arguments and builds a column of its name. For each
 * of its numbers it adds the number as shown, a chat button and a call button, both made by the
 * base class.
 */
package com.zalrebex.bipmeapp.screens.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

/** A contact: its name, and for each number a chat and a call. */
public class ContactScreen extends BaseScreenFragment {

	/** Argument: the phone book's contact id. */
	public static final String CONTACT_ID = "com.zalrebex.bipmeapp.CONTACT_ID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		// Without arguments the lookup is given null; a missing contact leaves the name empty and
		// adds no number rows.
		ZangiContact contact = getContactService().getContactById(getArguments() == null ? null : getArguments().getLong(CONTACT_ID));
		TextView name = new TextView(getContext());
		name.setId(R.id.contact_name);
		name.setTextSize(24);
		name.setText(contact == null ? "" : contact.getName());
		screen.addView(name);
		if (contact != null) {
			for (ZangiNumber number : contact.getNumbers()) {
				TextView text = new TextView(getContext());
				text.setText(number.getNumber());
				screen.addView(text);
				screen.addView(chatButton(number.getE164Number()));
				// The chat gets the E.164 number bare, while the call gets it with a leading "+".
				screen.addView(callButton("+" + number.getE164Number()));
			}
		}
		return screen;
	}
}
