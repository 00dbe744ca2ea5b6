package com.zalrebex.zangi.core.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.conversation.db.DatabaseProvider;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/** The recent calls, one row a call in the chat database's t_recent table. */
public class RecentService {

	private final Context context;

	public RecentService(Context context) {
		this.context = context;
	}

	/** The calls, newest first; missedOnly keeps the missed ones. */
	public List<RecentItem> getRecents(boolean missedOnly) {
		List<RecentItem> items = new ArrayList<RecentItem>();
		Cursor c = DatabaseProvider.getReadableDatabase(context).query("t_recent", null,
				missedOnly ? "r_type = ?" : null, missedOnly ? new String[]{String.valueOf(RecentItem.MISSED)} : null,
				null, null, "r_date DESC");
		try {
			while (c.moveToNext()) {
				RecentItem item = new RecentItem(c.getString(c.getColumnIndexOrThrow("r_number")), c.getLong(c.getColumnIndexOrThrow("r_date")),
						c.getLong(c.getColumnIndexOrThrow("r_duration")), c.getInt(c.getColumnIndexOrThrow("r_type")),
						c.getInt(c.getColumnIndexOrThrow("r_video")) == 1);
				item.setId(c.getLong(c.getColumnIndexOrThrow("r_id")));
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	/** Stores a call that ended. */
	public void addRecent(RecentItem item) {
		ContentValues cv = new ContentValues();
		cv.put("r_number", item.getNumber());
		cv.put("r_date", item.getDate());
		cv.put("r_duration", item.getDuration());
		cv.put("r_type", item.getType());
		cv.put("r_video", item.isVideo());
		item.setId(DatabaseProvider.getWritableDatabase(context).insert("t_recent", null, cv));
	}

	/** Removes every call of the number, given in its E.164 form, whichever form it was dialed in. */
	public void deleteByNumber(String number) {
		for (RecentItem item : getRecents(false)) {
			if (number != null && number.equals(PhoneUtils.toE164Number(item.getNumber(), PhoneUtils.getZipCode()))) {
				DatabaseProvider.getWritableDatabase(context).delete("t_recent", "r_id = ?", new String[]{String.valueOf(item.getId())});
			}
		}
	}

	public void deleteAll() {
		DatabaseProvider.getWritableDatabase(context).delete("t_recent", null, null);
	}
}
