package com.zalrebex.zangi.core.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.conversation.db.ContactDao;
import com.zalrebex.zangi.core.conversation.db.ConversationDao;
import com.zalrebex.zangi.core.conversation.db.DatabaseProvider;
import com.zalrebex.zangi.core.conversation.db.GroupDao;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.settings.ConversationSettings;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat storage: messages in the message table, conversations and groups through their DAOs.
 * A message belongs to the conversation whose jid is the message's chat.
 */
public class ChatStorage {

	private static final String ZANGI_NUMBER_KEY = "com.zalrebex.bipmeapp.ZANGI_NUMBER.";

	private final Context context;
	private final ConversationDao conversationDao;
	private final GroupDao groupDao;
	private final ContactDao contactDao;

	public ChatStorage(Context context) {
		this.context = context;
		conversationDao = new ConversationDao(context);
		groupDao = new GroupDao(context);
		contactDao = new ContactDao(context);
	}

	private SQLiteDatabase readable() {
		return DatabaseProvider.getReadableDatabase(context);
	}

	private SQLiteDatabase writable() {
		return DatabaseProvider.getWritableDatabase(context);
	}

	// Conversations

	/** The chat with this jid, made when there is none (a group chat needs its group stored first). */
	public Conversation getConversation(String jid, boolean isGroup) {
		return conversationDao.getConversation(jid, isGroup);
	}

	/** The stored chat, a group with its members; null when there is none. */
	/** The stored chat of a jid, room uid or phone number ("+111", "111"), or null; none is made. */
	public Conversation getConversation(String jidOrNumber) {
		Conversation conversation = getConversationByJid(jidOrNumber);
		if (conversation == null && jidOrNumber != null && !jidOrNumber.contains("@")) {
			conversation = getConversationByJid(jidOrNumber.replaceAll("[^0-9]", "") + "@msg.chat.example");
		}
		return conversation;
	}

	public Conversation getConversationByJid(String jid) {
		return withMembers(conversationDao.getConversationByJid(jid));
	}

	public Conversation getConversationById(Long id) {
		return withMembers(conversationDao.getConversationById(id));
	}

	private Conversation withMembers(Conversation conversation) {
		if (conversation != null && conversation.getGroup() != null) {
			conversation.getGroup().setMembers(groupDao.getGroupById(conversation.getGroupId()).getMembers());
		}
		return conversation;
	}

	/** Every chat, newest first. */
	public List<Conversation> getAllConversations() {
		return conversationDao.getAllConversations();
	}

	/** The group chats, each with its members. */
	public List<Conversation> getGroupConversations() {
		List<Conversation> groups = conversationDao.getVisibleConversations();
		for (Conversation group : groups) {
			withMembers(group);
		}
		return groups;
	}

	public List<Conversation> getConversationsWithMessages() {
		return conversationDao.getConversationsWithMessages();
	}

	public Conversation getLastConversation() {
		return conversationDao.getLatestConversation();
	}

	/** Stores a new conversation or overwrites a stored one. */
	public boolean saveConversation(Conversation conversation) {
		if (conversation.getConversationId() > 0) {
			return conversationDao.updateConversation(conversation);
		}
		conversationDao.insertConversation(conversation, conversation.isGroup());
		return conversation.getConversationId() > 0;
	}

	/** Deletes the chat and its messages. */
	public void deleteConversation(Conversation conversation) {
		conversationDao.deleteConversation(conversation.getConversationJid());
		writable().delete("message", "msg_chat = ?", new String[]{conversation.getConversationJid()});
	}

	public void clearConversations() {
		conversationDao.clearConversations();
	}

	public boolean isAutoTranslateOn(String jid) {
		return conversationDao.isAutoTranslateOn(jid);
	}

	public void setAutoTranslate(String jid, boolean on) {
		conversationDao.setAutoTranslate(jid, on);
	}

	/** The chat's stored settings (auto-translate, mute); null for no chat. */
	public ConversationSettings getConversationSettings(Conversation conversation) {
		Conversation stored = conversation == null ? null : getConversationByJid(conversation.getConversationJid());
		return stored == null ? null : stored.getExtraInfo();
	}

	/** What is known of the number: whether it uses the app (null when it was never asked). */
	public ZangiNumber getZangiNumber(String number) {
		String key = ZANGI_NUMBER_KEY + number.replaceAll("[^0-9]", "");
		ConfigurationService settings = AppComponents.getInstance().getConfigurationService();
		return settings.getString(key, null) == null ? null
				: new ZangiNumber(number, number.replaceAll("[^0-9]", ""), settings.getBoolean(key, false));
	}

	public void saveZangiNumber(String number, boolean zangi) {
		AppComponents.getInstance().getConfigurationService().putString(ZANGI_NUMBER_KEY + number.replaceAll("[^0-9]", ""), String.valueOf(zangi), true);
	}

	/** The settings store's value of the key. */
	public String getSettingValue(String key, String defaultValue) {
		return AppComponents.getInstance().getConfigurationService().getString(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return getSettingValue(key, defaultValue);
	}

	public String getStringValue(String key, String defaultValue) {
		return getSettingValue(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getBooleanSetting(key, defaultValue);
	}

	public void putString(String key, String value) {
		AppComponents.getInstance().getConfigurationService().putString(key, value, true);
	}

	/** The phone book's contact of the id. */
	public ZangiContact getContact(Long id) {
		return AppComponents.getInstance().getContactService().getContactById(id);
	}

	/** Settings read and written through the storage are the app's one settings store. */
	public boolean getBooleanSetting(String key, boolean defaultValue) {
		return AppComponents.getInstance().getConfigurationService().getBooleanSetting(key, defaultValue);
	}

	// Groups

	/** Stores a new group, or overwrites a stored one (it has its row id). */
	public void saveGroupChat(GroupChat group) {
		if (group.getGroupId() > 0) {
			groupDao.updateGroup(group);
		} else {
			groupDao.insertGroup(group);
		}
	}

	public boolean updateGroupChat(GroupChat group) {
		return groupDao.updateGroup(group);
	}

	/** Stores the member, replacing its earlier row in the group (its role may have changed). */
	public void saveGroupMember(GroupMember member) {
		groupDao.deleteMember(member);
		groupDao.insertMember(member);
	}

	public void deleteGroupMember(GroupMember member) {
		groupDao.deleteMember(member);
	}

	public List<GroupMember> getPendingKickMembers() {
		return contactDao.getKickedMembers();
	}

	// Messages

	/** Stores the message and makes it its chat's last message; returns the chat. */
	public Conversation saveMessage(ZangiMessage message) {
		Conversation conversation = conversationDao.getConversation(message.getChat(), message.isGroup());
		message.setConvId(conversation.getConversationId());
		addMessage(message);
		conversation.setLastMessageId(message.getId());
		conversation.setLastUpdateDate(message.getTime());
		conversation.setLastMessage(message);
		conversationDao.updateConversation(conversation);
		return conversation;
	}

	/** Stores the message alone; a message id already stored is not stored again. */
	public void addMessage(ZangiMessage message) {
		long id = writable().insert("message", null, toContentValues(message));
		if (id > 0) {
			message.setId(id);
		}
	}

	public void updateMessage(ZangiMessage message) {
		writable().update("message", toContentValues(message), "msg_id = ?", new String[]{message.getMsgId()});
	}

	public void deleteMessage(String msgId) {
		writable().delete("message", "msg_id = ?", new String[]{msgId});
	}

	public ZangiMessage findMessageById(String msgId) {
		if (msgId == null) {
			return null;
		}
		List<ZangiMessage> found = queryMessages("msg_id = ?", msgId);
		return found.isEmpty() ? null : found.get(0);
	}

	public ZangiMessage getMessage(String msgId) {
		return findMessageById(msgId);
	}

	/** A page of the chat's messages: the newest count after skipping offset newer ones, oldest first. */
	public List<ZangiMessage> getMessages(String jid, int count, int offset) {
		List<ZangiMessage> page = new ArrayList<ZangiMessage>();
		Cursor c = readable().query("message", null, "msg_chat = ?", new String[]{jid}, null, null,
				"msg_time DESC, message_id DESC", offset + "," + count);
		try {
			while (c.moveToNext()) {
				page.add(0, new ZangiMessage(c));
			}
		} finally {
			c.close();
		}
		return page;
	}

	/** The page, widened to reach back to the message with the given row id. */
	public List<ZangiMessage> getMessages(String jid, int count, int offset, long messageId) {
		List<ZangiMessage> page = getMessages(jid, count, offset);
		if (messageId > 0 && (page.isEmpty() || page.get(0).getId() > messageId)) {
			List<ZangiMessage> older = queryMessages("msg_chat = ? AND message_id >= ?", jid, String.valueOf(messageId));
			return older.size() > page.size() ? older : page;
		}
		return page;
	}

	/** The chat's messages whose text holds the key, oldest first. */
	public List<ZangiMessage> searchMessages(String jid, String key) {
		return queryMessages("msg_chat = ? AND msg_text LIKE ?", jid, "%" + key + "%");
	}

	/** The chat's messages, oldest first. */
	public List<ZangiMessage> getMessagesByChat(String jid) {
		return queryMessages("msg_chat = ?", jid);
	}

	/** Own messages not yet delivered (ready to send, unsent or only received by the server). */
	public List<ZangiMessage> getUndeliveredMessages(String ownJid) {
		return queryMessages("msg_incoming = 0 AND msg_delivered = 0 AND msg_status BETWEEN -1 AND 1");
	}

	/** Messages whose file is still being compressed, downloaded or uploaded. */
	public List<ZangiMessage> getUndeliveredFileMessages() {
		return queryMessages("msg_status IN (-5, -3, -2)");
	}

	/** Received messages not yet read, in every chat. */
	public int getUnreadMessagesCount() {
		return (int) DatabaseUtils.queryNumEntries(readable(), "message", "msg_incoming = 1 AND msg_unread = 1");
	}

	public int getUnreadCount(String jid) {
		return (int) DatabaseUtils.queryNumEntries(readable(), "message",
				"msg_incoming = 1 AND msg_unread = 1 AND msg_chat = ?", new String[]{jid});
	}

	public void markChatRead(String jid) {
		ContentValues cv = new ContentValues();
		cv.put("msg_unread", 0);
		writable().update("message", cv, "msg_chat = ?", new String[]{jid});
	}

	/** The message was seen by its receiver. */
	public void markSeen(String from, String msgId) {
		setFlag("msg_seen", msgId);
	}

	/** The receiver has our seen receipt for this message. */
	public void markSeenDelivered(String from, String msgId) {
		setFlag("msg_seen_delivered", msgId);
	}

	private void setFlag(String column, String msgId) {
		ContentValues cv = new ContentValues();
		cv.put(column, 1);
		writable().update("message", cv, "msg_id = ?", new String[]{msgId});
	}

	public void setTransferId(String msgId, int transferId) {
		ContentValues cv = new ContentValues();
		cv.put("msg_file_transfer_id", transferId);
		writable().update("message", cv, "msg_id = ?", new String[]{msgId});
	}

	private List<ZangiMessage> queryMessages(String where, String... args) {
		List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
		Cursor c = readable().query("message", null, where, args, null, null, "msg_time, message_id");
		try {
			while (c.moveToNext()) {
				messages.add(new ZangiMessage(c));
			}
		} finally {
			c.close();
		}
		return messages;
	}

	private static ContentValues toContentValues(ZangiMessage m) {
		ContentValues cv = new ContentValues();
		cv.put("msg_conv_id", m.getConvId());
		cv.put("msg_id", m.getMsgId());
		cv.put("msg_from", m.getFrom());
		cv.put("msg_to", m.getTo());
		cv.put("msg_chat", m.getChat());
		cv.put("msg_time", m.getTime());
		cv.put("msg_text", m.getMsg());
		cv.put("msg_info", m.getMsgInfo());
		cv.put("msg_type", m.getMsgTypeOrdinal());
		cv.put("msg_base_type", m.getBaseType().ordinal());
		cv.put("msg_status", m.getStatus());
		cv.put("msg_incoming", m.isIncoming());
		cv.put("msg_group", m.isGroup());
		cv.put("msg_unread", m.isUnread());
		cv.put("msg_delivered", m.isDelivered());
		cv.put("msg_seen", m.isSeen());
		cv.put("msg_seen_delivered", m.isSeenDelivered());
		cv.put("msg_file_path", m.getFilePath());
		cv.put("msg_file_remote_path", m.getFileRemotePath());
		cv.put("msg_file_size", m.getFileSize());
		cv.put("msg_file_duration", m.getFileDuration());
		cv.put("msg_file_description", m.getFileDescription());
		cv.put("msg_rel", m.getRel());
		cv.put("msg_extra", m.getExtra());
		cv.put("msg_file_transfer_id", m.getFileTransferId());
		return cv;
	}
}
