/*
 * Text rows for the chat history. Each row shows a chat's name and message count, then its last
 * message and how long ago it was sent. updateConversation keeps the most recently changed chat at
 * the top by removing its old row and inserting it first.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/** The chat history's rows: name, last message, its time and the unread count. */
public class HistoryAdapter extends TextRowAdapter<Object> {

	public HistoryAdapter(Context context) {
		super(context, new ArrayList<Object>());
	}

	/**
	 * Replaces every row with the given ones; null leaves the list empty.
	 */
	public void setItems(List<?> rows, String filter) {
		items.clear();
		if (rows != null) {
			items.addAll(rows);
		}
		notifyDataSetChanged();
	}

	public int getItemsCount() {
		return items.size();
	}

	public Object getItemAt(int position) {
		return items.get(position);
	}

	/** Puts the chat's new state in its row and moves it to the top. */
	public void updateConversation(Conversation conversation) {
		if (conversation == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			// Chats are matched by conversation jid, and only the first matching row is removed.
			if (item instanceof Conversation && ((Conversation) item).getConversationJid().equals(conversation.getConversationJid())) {
				items.remove(i);
				break;
			}
		}
		// The chat goes to the top whether or not it was listed before.
		items.add(0, conversation);
		notifyDataSetChanged();
	}

	@Override
	protected void bind(TextView row, Object item) {
		// Every item must be a Conversation, or this cast throws.
		Conversation chat = (Conversation) item;
		ZangiMessage last = chat.getLastMessage();
		String text = chat.getDisplayName();
		// The count is appended only when above zero: "Anna  (3)".
		if (chat.getMessageCount() > 0) {
			text += "  (" + chat.getMessageCount() + ")";
		}
		// The second line appears only when the last message has a positive time; it shows the
		// message text, then the time relative to now in whole minutes, such as "5 minutes ago".
		if (last != null && last.getTime() != null && last.getTime() > 0) {
			text += "\n" + (last.getMsg() == null ? "" : last.getMsg()) + "  "
					+ DateUtils.getRelativeTimeSpanString(last.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
		}
		row.setText(text);
	}
}
