package com.zalrebex.zangi.core.messaging;

import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;

/** What a messaging service reaches: the chat storage, the connection, settings and contacts. */
public abstract class BaseMessagingService {

	public ChatStorage storage() {
		return AppComponents.getInstance().getChatStorage();
	}

	/** The engine, which knows whether the chat connection is up. */
	protected ZangiEngine getConnection() {
		return AppComponents.getInstance().getEngine();
	}

	protected ConfigurationService getSettings() {
		return AppComponents.getInstance().getConfigurationService();
	}

	protected ContactService getContactBook() {
		return AppComponents.getInstance().getContactService();
	}

	public int getUnreadMessageCount() {
		return storage().getUnreadMessagesCount();
	}

	/** Asks again for the state of the open chat's user. */
	public void refreshChatState() {
		requestCurrentUserStatus();
	}

	public abstract void requestCurrentUserStatus();

	/** The chat's messages holding the text, oldest first. */
	public java.util.List<com.zalrebex.zangi.core.model.sms.ZangiMessage> searchMessages(String text, String jid) {
		return storage().searchMessages(jid, text);
	}

	public java.util.List<com.zalrebex.zangi.core.model.sms.ZangiMessage> getConversationMessages(String jid, int count, int offset, long messageId) {
		return storage().getMessages(jid, count, offset, messageId);
	}

	public abstract boolean start2();

	public abstract boolean stop();

	public abstract void onConnected();

	public abstract void onConnectionStateChanged(boolean connected);
}
