/*
 * Lists a contact's numbers as text rows for a choice dialog. The filter runs once, when the
 * adapter is built, against the chat storage's record of each number.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/** The numbers of a contact to choose from: all, or those known to use the app. */
public class AledtDialogAdapter extends TextRowAdapter<ZangiNumber> {

	/** Which numbers are listed. */
	public enum ContactFilter {
		ALL, ZANGI_CONTACTS
	}

	public AledtDialogAdapter(Context context, ZangiContact contact, ContactFilter filter) {
		super(context, numbers(contact, filter));
	}

	private static List<ZangiNumber> numbers(ZangiContact contact, ContactFilter filter) {
		List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
		for (ZangiNumber number : contact.getNumbers()) {
			// Looks the number up in chat storage by its number string; null means storage has no
			// record of it.
			ZangiNumber known = AppComponents.getInstance().getChatStorage().getZangiNumber(number.getNumber());
			// With ZANGI_CONTACTS a number is dropped only when storage knows it and it is not a
			// Zangi number. For numbers A (stored, not Zangi) and B (not stored), ALL lists A and
			// B, and ZANGI_CONTACTS lists only B.
			if (filter == ContactFilter.ALL || known == null || known.isZangi()) {
				numbers.add(number);
			}
		}
		return numbers;
	}

	@Override
	protected void bind(TextView row, ZangiNumber number) {
		row.setText(number.getNumber());
	}
}
