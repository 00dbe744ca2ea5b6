/*
 * Looks up phone-book contacts through Android's contacts provider and turns provider rows into
 * ZangiContact objects, each holding ZangiNumber entries built from the raw number and the form
 * PhoneUtils.toDigitsWithoutPlus gives for it with the current zip code. findContact does a
 * single-number lookup, and the other by-number getters and getContactByJid reach it. getContacts
 * and getContactById instead read phone data rows, one row per number, and merge rows that share a
 * contact id. refreshContacts reads nothing itself and only broadcasts to this app.
 */
package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts, read through Android's contacts provider. */
public class ContactService {

	private static final String TAG = ContactService.class.getSimpleName();

	private final Context context;

	public ContactService(Context context) {
		this.context = context;
	}

	/** The contact that has this number, or null (also when the contacts can't be read). */
	public ZangiContact findContact(String number) {
		// An empty number is treated like null, so no query is made.
		if (number == null || number.length() == 0) {
			return null;
		}
		// Uri.encode keeps characters such as '+' or '#' inside the single path segment that the
		// PhoneLookup filter URI expects.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		// The order of these columns fixes the indexes 0, 1 and 2 that are read below.
		String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
		try {
			// Any RuntimeException from the query or the cursor, such as a SecurityException when
			// contacts permission is missing, is caught below, logged and turned into null.
			Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
			if (c == null) {
				return null;
			}
			try {
				// Only the first matching row is used; if two contacts share a number, the one the
				// provider returns first wins.
				if (!c.moveToFirst()) {
					return null;
				}
				ZangiContact contact = new ZangiContact(c.getLong(0), c.getString(1));
				contact.getNumbers().add(new ZangiNumber(c.getString(2), PhoneUtils.toDigitsWithoutPlus(c.getString(2), PhoneUtils.getZipCode())));
				return contact;
			} finally {
				// Closing here covers every return path inside the try, including the early return
				// on no match.
				c.close();
			}
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e.getMessage());
			return null;
		}
	}

	/** The phone book's contacts that have numbers, by name. */
	public List<ZangiContact> getContacts() {
		// The map is keyed by contact id and keeps first-seen order, so the provider's name sort
		// survives the merging of one contact's several number rows.
		Map<Long, ZangiContact> contacts = new LinkedHashMap<Long, ZangiContact>();
		String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER};
		// COLLATE NOCASE sorts names without regard to case. Unlike findContact, exceptions here
		// are not caught.
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// For example, rows (5, "Ann", "111") and (5, "Ann", "222") give one contact,
					// Ann, with two numbers.
					ZangiContact contact = contacts.get(c.getLong(0));
					if (contact == null) {
						contact = new ZangiContact(c.getLong(0), c.getString(1));
						contacts.put(c.getLong(0), contact);
					}
					contact.getNumbers().add(new ZangiNumber(c.getString(2), PhoneUtils.toDigitsWithoutPlus(c.getString(2), PhoneUtils.getZipCode())));
				}
			} finally {
				c.close();
			}
		}
		// When the cursor is null or has no rows, the result is an empty list.
		return new ArrayList<ZangiContact>(contacts.values());
	}

	/**
	 * This getter and the two below only pass the number unchanged to findContact.
	 */
	public ZangiContact findContactByNumber(String number) {
		return findContact(number);
	}

	public ZangiContact getContactByNumber(String number) {
		return findContact(number);
	}

	public ZangiContact getContactByE164Number(String number) {
		return findContact(number);
	}

	/** The phone book's contact with this id and its numbers, or null. */
	public ZangiContact getContactById(Long id) {
		if (id == null) {
			return null;
		}
		String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		// The id goes in as a bound selection argument, not pasted into the SQL.
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
		if (c == null) {
			return null;
		}
		try {
			ZangiContact contact = null;
			// The name comes from the first row; with no rows the result stays null, so a contact
			// without phone numbers is not found.
			while (c.moveToNext()) {
				if (contact == null) {
					contact = new ZangiContact(id, c.getString(0));
				}
				contact.getNumbers().add(new ZangiNumber(c.getString(1), PhoneUtils.toDigitsWithoutPlus(c.getString(1), PhoneUtils.getZipCode())));
			}
			return contact;
		} finally {
			c.close();
		}
	}

	/** Reads the phone book again and tells the screens ("com.zalrebex.bipmeapp.updateContactListUI"). */
	public void refreshContacts() {
		// setPackage limits delivery to this app's own receivers.
		context.sendBroadcast(new android.content.Intent("com.zalrebex.bipmeapp.updateContactListUI").setPackage(context.getPackageName()));
	}

	public void loadContacts() {
		refreshContacts();
	}

	/** The contact of a chat id ("number@domain"). */
	public ZangiContact getContactByJid(String jid) {
		// A null or empty result of the conversion falls to findContact's own check and returns
		// null.
		return findContact(PhoneUtils.toInternationalFormat(jid));
	}
}
