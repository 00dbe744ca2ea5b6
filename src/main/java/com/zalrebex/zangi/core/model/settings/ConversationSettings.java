package com.zalrebex.zangi.core.model.settings;

import android.database.Cursor;

import java.io.Serializable;

/** A chat's settings, read from its row joined with mute_items: auto-translate and mute. */
public class ConversationSettings implements Serializable {

	private final boolean autoTranslateOn;
	private final boolean muted;

	/** A row without a matching mute item (NULL mute columns) is not muted. */
	public ConversationSettings(Cursor c) {
		int translate = c.getColumnIndex("c_auto_translate_on");
		autoTranslateOn = translate > -1 && c.getInt(translate) == 1;
		int mute = c.getColumnIndex("mute_item_strid");
		int until = c.getColumnIndex("mute_item_until");
		muted = mute > -1 && !c.isNull(mute)
				&& (c.getLong(until) == 0 || c.getLong(until) > System.currentTimeMillis());
	}

	public boolean isAutoTranslateOn() {
		return autoTranslateOn;
	}

	public boolean isMuted() {
		return muted;
	}
}
