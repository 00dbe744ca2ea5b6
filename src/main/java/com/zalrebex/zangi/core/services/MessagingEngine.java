/*
 * Declares what callers may ask of the messaging engine: starting and stopping it, connection
 * callbacks, reading and searching messages, building and sending messages, file transfers and
 * their listeners, seen, typing and presence signals, the current chat and conversation, and group
 * changes. Callers hold only this type, so they are tied to no implementation.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.transfer.api.TransferCallback;

/** The messaging engine as its callers use it; MessagingService implements it. */
public interface MessagingEngine {

	boolean start2();

	boolean stop();

	/** Told by the connection when it comes up. */
	void onConnected();

	void onConnectionStateChanged(boolean connected);

	/** Messages received and not yet read, in every chat. */
	int getUnreadMessageCount();

	void refreshChatState();

	java.util.List<ZangiMessage> searchMessages(String text, String jid);

	java.util.List<ZangiMessage> getConversationMessages(String jid, int count, int offset, long messageId);

	/**
	 * The create methods return a ZangiMessage and sendMessage takes one, so a message is built
	 * before it is sent; the boolean marks a group chat.
	 */
	ZangiMessage createTextMessage(String to, String text, boolean group);

	ZangiMessage createStickerMessage(String to, String msgInfo, boolean group);

	ZangiMessage createLocationMessage(String to, String msgInfo, boolean isGroup, String msg);

	ZangiMessage createChatMessage(String msgInfo, boolean isGroup, String msg);

	int sendMessage(ZangiMessage msg);

	void insertMessage(ZangiMessage message);

	void sendFileMessage(ZangiMessage message);

	void sendAudioFile(ZangiMessage message);

	void sendFile(ZangiMessage message);

	void uploadMessageFile(ZangiMessage message);

	void downloadFile(ZangiMessage message);

	void cancelFileTransfer(String msgId);

	void setTransferListener(ZangiMessage message, TransferCallback callback);

	void sendSeenForChat(String jid, boolean seenChat, boolean seenLast);

	void sendTypingState(boolean typing);

	void requestCurrentUserStatus();

	void requestUserStatus(String jid);

	void sendOwnOnlineStatus();

	/**
	 * The setters here and below pair with the getters, which read back what an implementation
	 * keeps as the open chat.
	 */
	void setCurrentJid(String jid);

	String getCurrentJid();

	void setChatOpen(boolean open);

	void setCurrentConversation(Conversation conversation);

	Conversation getCurrentConversation();

	void createGroup(Conversation conversation);

	void leaveGroup(Conversation conversation, boolean clearHistory);

	void kickMember(Conversation conversation, GroupMember member);

	void addMember(Conversation conversation, GroupMember member);

	void changeGroupName(Conversation conversation, String name);

	void uploadGroupAvatar(Conversation conversation, boolean imOnly);
}
