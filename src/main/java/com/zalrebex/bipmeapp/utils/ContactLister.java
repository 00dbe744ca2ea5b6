package com.zalrebex.bipmeapp.utils;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.ChatStorage;

import java.util.ArrayList;
import java.util.List;

/** The rows of the chat history: the stored chats, newest first, with their unread counts. */
public final class ContactLister {

	private ContactLister() {
	}

	/** The chats whose name or number holds the filter (all without one); hidden chats only when asked. */
	public static List<Conversation> loadContacts(String filter, boolean withHidden) {
		ChatStorage storage = AppComponents.getInstance().getChatStorage();
		List<Conversation> rows = new ArrayList<Conversation>();
		String key = filter == null ? "" : filter.toLowerCase();
		for (Conversation conversation : storage.getAllConversations()) {
			String name = String.valueOf(conversation.getDisplayName()).toLowerCase();
			if ((withHidden || !conversation.isHidden()) && (name.contains(key) || String.valueOf(conversation.getDisplayNumber()).contains(key))) {
				conversation.setMessageCount(storage.getUnreadCount(conversation.getConversationJid()));
				rows.add(conversation);
			}
		}
		return rows;
	}
}
