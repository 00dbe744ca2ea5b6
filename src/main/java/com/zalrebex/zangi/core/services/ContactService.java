package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

/** The phone's contacts, read through Android's contacts provider. */
public class ContactService {

	private static final String TAG = ContactService.class.getSimpleName();

	private final Context context;

	public ContactService(Context context) {
		this.context = context;
	}

	/** The contact that has this number, or null (also when the contacts can't be read). */
	public ZangiContact findContact(String number) {
		if (number == null || number.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] columns = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
		try {
			Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
			if (c == null) {
				return null;
			}
			try {
				if (!c.moveToFirst()) {
					return null;
				}
				ZangiContact contact = new ZangiContact(c.getLong(0), c.getString(1));
				contact.getNumbers().add(new ZangiNumber(c.getString(2), PhoneUtils.toDigitsWithoutPlus(c.getString(2), PhoneUtils.getZipCode())));
				return contact;
			} finally {
				c.close();
			}
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e.getMessage());
			return null;
		}
	}

	/** The contact of a chat id ("number@domain"). */
	public ZangiContact getContactByJid(String jid) {
		return findContact(PhoneUtils.toInternationalFormat(jid));
	}
}
