/*
 * Reuses the rows stored by MediaRows but ignores the table each row was inserted under. A
 * phone-lookup Uri matches rows whose number, stripped to digits, ends with the digits of the
 * Uri's last segment. Any other query matches every row, or, when selection args are given, the
 * rows whose contact id equals args[0].
 */
package com.zalrebex.bipmeapp.screens;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The phone's contact provider for tests: numbers inserted as Phone rows, read back by the app. */
public class PhoneBook extends MediaRows {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// A lookup is recognised by prefix, because the filter Uri carries the searched number as
		// an extra path segment.
		boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
		String digits = lookup ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
		for (ContentValues row : rows) {
			// Both sides are reduced to digits, so a lookup for +374-55000002 matches a stored
			// 37455000002. Outside a lookup only args[0] is compared, and the selection text
			// itself is never read.
			boolean match = lookup ? row.getAsString(Phone.NUMBER).replaceAll("\\D", "").endsWith(digits)
					: args == null || args[0].equals(row.getAsString(Phone.CONTACT_ID));
			if (match) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// The projected names _id and number are answered from the contact id and
					// number values. Any other name is read from the row as given.
					String column = projection[i].equals("_id") ? Phone.CONTACT_ID : projection[i].equals("number") ? Phone.NUMBER : projection[i];
					values[i] = row.get(column);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}
}
