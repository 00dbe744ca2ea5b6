package com.zalrebex.zangi.core.conversation.db;

import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.PhoneUtils;

/** The mute items: a jid, or the start of jids, muted until a time (0: for good). */
public class MuteDao {

	private final Context context;

	public MuteDao(Context context) {
		this.context = context;
	}

	/** The contact of a muted chat (its number), or null when no mute item covers the jid. */
	public ZangiContact getContact(String jid) {
		if (jid == null) {
			return null;
		}
		Cursor c = DatabaseProvider.getReadableDatabase(context).rawQuery(
				"SELECT mute_item_strid FROM mute_items WHERE ? LIKE mute_item_strid || '%' LIMIT 1", new String[]{jid});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			String number = PhoneUtils.removeDomain(jid);
			ZangiContact contact = new ZangiContact(0L, null);
			contact.getNumbers().add(new ZangiNumber(number, number));
			return contact;
		} finally {
			c.close();
		}
	}
}
