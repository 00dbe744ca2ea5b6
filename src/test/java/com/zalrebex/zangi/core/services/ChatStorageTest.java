/*
 * Checks chat storage directly, with no engine running. Conversations are found or created by JID,
 * listed newest first with display details, looked up, deleted and cleared; group chats keep
 * members, states and their JSON form; messages are saved, returned in time order, counted as
 * unread, marked read and deleted. Rows are built through the message and group helpers at the
 * bottom; the group helper first stores the own display name "42" and zip code "374", which group
 * construction uses to set the owner and to expand "0333" into "374333".
 */
package com.zalrebex.zangi.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.conversation.db.DatabaseProvider;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

	/**
	 * Storage is fetched from the shared component registry, so every test works on the same
	 * instance.
	 */
	private final ChatStorage storage = AppComponents.getInstance().getChatStorage();

	@Test
	public void openingAChatFindsOrMakesItsRow() {
		Conversation made = storage.getConversation("111@msg.chat.example", false);
		assertTrue(made.getConversationId() > 0);
		// A second call for the same JID returns the existing row's id instead of making a new
		// one.
		assertEquals(made.getConversationId(), storage.getConversation("111@msg.chat.example", false).getConversationId());
		// Asking for a group that was never saved gives a conversation with id 0, no row being
		// made.
		assertEquals(0, storage.getConversation("gid-none", true).getConversationId());
		GroupChat group = group("gid1-42", "Friends");
		// The group must be saved before its conversation is opened, so that the conversation gets
		// the group's id and its 3 members.
		storage.saveGroupChat(group);
		Conversation groupChat = storage.getConversation("gid1-42", true);
		assertTrue(groupChat.isGroup());
		assertEquals(group.getGroupId(), groupChat.getGroupId());
		assertEquals(3, storage.getConversation("gid1-42", true).getGroup().getMembers().size());
	}

	@Test
	public void chatListIsNewestFirstWithDetails() {
		storage.saveMessage(message("m1", "111@msg.chat.example", 1000L, true));
		storage.saveMessage(message("m2", "bipme@msg.chat.example", 3000L, true));
		GroupChat group = group("gid2-42", "Team");
		storage.saveGroupChat(group);
		ZangiMessage inGroup = message("m3", "gid2-42", 2000L, false);
		inGroup.setGroup(true);
		storage.saveMessage(inGroup);
		// The mute table is written with SQL, keyed by the bare number "111", with no matching
		// storage call being used.
		DatabaseProvider.getWritableDatabase(RuntimeEnvironment.getApplication())
				.execSQL("INSERT INTO mute_items (mute_item_strid) VALUES (?)", new Object[] {"111"});

		List<Conversation> chats = storage.getAllConversations();
		// The list is ordered by last message time: m2 at 3000, then the group's m3 at 2000, then
		// m1 at 1000.
		assertEquals(3, chats.size());
		// The chat of m2 gets a fixed display name and is marked hidden.
		assertEquals("BiPme", chats.get(0).getDisplayName());
		assertTrue(chats.get(0).isHidden());
		assertEquals("Team", chats.get(1).getDisplayName());
		assertEquals("42@msg.chat.example", chats.get(1).getGroup().getOwner().getChatJid());
		// A chat with no contact name shows its bare number with a plus as both name and number.
		assertEquals("+111", chats.get(2).getDisplayName());
		assertEquals("+111", chats.get(2).getDisplayNumber());
		assertEquals("text m1", chats.get(2).getLastMessage().getMsg());
		// The mute row for "111" marks only that chat; the group stays unmuted.
		assertTrue(chats.get(2).getExtraInfo().isMuted());
		assertFalse(chats.get(1).getExtraInfo().isMuted());
	}

	@Test
	public void lookupsDeletesAndGroupLists() {
		storage.saveMessage(message("m1", "111@msg.chat.example", 1000L, true));
		storage.saveGroupChat(group("gid3-42", "Empty"));
		storage.getConversation("gid3-42", true);
		GroupChat busy = group("gid4-42", "Busy");
		storage.saveGroupChat(busy);
		ZangiMessage inGroup = message("m2", "gid4-42", 2000L, false);
		inGroup.setGroup(true);
		storage.saveMessage(inGroup);

		assertNull(storage.getConversationByJid("222@msg.chat.example"));
		// Three conversations exist: "111", the empty group and the busy group.
		assertEquals(3, storage.getAllConversations().size());
		Conversation one = storage.getConversationByJid("111@msg.chat.example");
		assertEquals("111@msg.chat.example", storage.getConversationById(one.getConversationId()).getConversationJid());
		assertEquals(2, storage.getGroupConversations().size());
		// The list of conversations with messages is expected to hold only the busy group.
		assertEquals(1, storage.getConversationsWithMessages().size());
		assertEquals("gid4-42", storage.getConversationsWithMessages().get(0).getConversationJid());
		// A newer message, at 3000, makes the "111" chat the last conversation.
		storage.saveMessage(message("m5", "111@msg.chat.example", 3000L, true));
		assertEquals("111@msg.chat.example", storage.getLastConversation().getConversationJid());

		storage.deleteConversation(one);
		assertNull(storage.getConversationByJid("111@msg.chat.example"));
		storage.clearConversations();
		assertTrue(storage.getAllConversations().isEmpty());
		// After clearing, there is no last conversation and the lookup gives null.
		assertNull(storage.getLastConversation());
	}

	@Test
	public void autoTranslateIsKeptPerChat() {
		storage.getConversation("111@msg.chat.example", false);
		storage.setAutoTranslate("111@msg.chat.example", true);
		assertTrue(storage.isAutoTranslateOn("111@msg.chat.example"));
		assertTrue(storage.getConversationByJid("111@msg.chat.example").isAutoTranslateOn());
		// "222" has no conversation row, so setting the flag has no effect and it reads false.
		storage.setAutoTranslate("222@msg.chat.example", true);
		assertFalse(storage.isAutoTranslateOn("222@msg.chat.example"));
	}

	@Test
	public void groupsKeepMembersStatesAndWireForm() throws Exception {
		// Passing "ignored" keeps the room uid made by the group itself, of the form "gid...-42".
		GroupChat group = group("ignored", "Friends");
		assertTrue(group.getRoomUid().startsWith("gid") && group.getRoomUid().endsWith("-42"));
		// Membership matches both a bare number and a full chat JID.
		assertTrue(group.containsMemberJid("111"));
		assertTrue(group.containsMemberJid("374333@msg.chat.example"));
		// Adding a member who is already there leaves the count at 3.
		group.addMember(new GroupMember("111", GroupMember.MemberRole.GROUP_USER));
		assertEquals(3, group.getMembers().size());
		group.addMember(new GroupMember("444", GroupMember.MemberRole.KICKED_USER));
		// A kicked member is kept in the list but not among the active ones: 4 members, 3 active.
		assertEquals(3, group.getActiveMembers().size());

		// After a round trip through JSON, the wire form lists member numbers without domain and
		// the own user only as owner; a group built back from it again has 3 members.
		ZangiGroupChatJson json = new ObjectMapper().readValue(ZangiGroupChatJson.toJsonString(GroupChat.toJson(group)), ZangiGroupChatJson.class);
		assertEquals(Arrays.asList("111", "374333"), json.getMembers());
		assertEquals(Arrays.asList("42"), json.getOwners());
		assertEquals(3, new GroupChat(json).getMembers().size());
		List<GroupMember> sorted = new java.util.ArrayList<GroupMember>(Arrays.asList(new GroupMember("333", GroupMember.MemberRole.GROUP_USER),
				new GroupMember("111@msg.chat.example", GroupMember.MemberRole.GROUP_USER)));
		java.util.Collections.sort(sorted);
		assertEquals("111@msg.chat.example", sorted.get(0).getChatJid());

		// Removing by full JID removes the member added as bare "111".
		group.removeMember(new GroupMember("111@msg.chat.example", GroupMember.MemberRole.GROUP_USER));
		assertFalse(group.containsMemberJid("111"));
		group.addState(GroupChat.GroupState.INFO_NEEDED);
		group.addState(GroupChat.GroupState.MEMBER_ADDED);
		// The two states together give a state bit value of 10.
		assertEquals(10, group.getStateBits());
		storage.saveGroupChat(group);
		GroupChat stored = storage.getConversation(group.getRoomUid(), true).getGroup();
		assertEquals(EnumSet.of(GroupChat.GroupState.INFO_NEEDED, GroupChat.GroupState.MEMBER_ADDED), stored.getStates());
		// The stored group keeps both states and 3 members: the owner, "374333" and the kicked
		// "444", which is the one pending kick.
		assertEquals(3, stored.getMembers().size());
		assertEquals(1, storage.getPendingKickMembers().size());
	}

	@Test
	public void messagesAreStoredReadAndCounted() {
		storage.saveMessage(message("m2", "111@msg.chat.example", 2000L, true));
		// Messages are saved out of time order to show that reads come back sorted by time.
		storage.saveMessage(message("m1", "111@msg.chat.example", 1000L, true));
		ZangiMessage own = message("m3", "111@msg.chat.example", 3000L, false);
		storage.saveMessage(own);
		storage.saveMessage(message("m4", "222@msg.chat.example", 4000L, true));

		assertEquals(Arrays.asList("m1", "m2", "m3"), ids(storage.getMessagesByChat("111@msg.chat.example")));
		// Only incoming unread messages count: m1, m2 and m4 make 3, and after "111" is read only
		// m4 remains.
		assertEquals(3, storage.getUnreadMessagesCount());
		storage.markChatRead("111@msg.chat.example");
		assertEquals(1, storage.getUnreadMessagesCount());
		assertEquals(Arrays.asList("m3"), ids(storage.getUndeliveredMessages("own")));

		own.setStatus(2);
		own.setDelivered(true);
		// Once updated with status 2 and marked delivered, m3 is no longer undelivered, and it
		// stays the chat's last message.
		storage.updateMessage(own);
		assertEquals(2, storage.findMessageById("m3").getStatus());
		assertTrue(storage.getUndeliveredMessages("own").isEmpty());
		assertEquals("text m3", storage.getConversationByJid("111@msg.chat.example").getLastMessage().getMsg());
		storage.deleteMessage("m3");
		assertNull(storage.findMessageById("m3"));
	}

	private static List<String> ids(List<ZangiMessage> messages) {
		String[] ids = new String[messages.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = messages.get(i).getMsgId();
		}
		// Keeps the messages' order, so list equality also checks ordering.
		return Arrays.asList(ids);
	}

	private static ZangiMessage message(String msgId, String chat, Long time, boolean incoming) {
		ZangiMessage m = new ZangiMessage();
		m.setMsgId(msgId);
		m.setChat(chat);
		// Chat and recipient are the same JID; every message starts unread, with text "text " plus
		// its id.
		m.setTo(chat);
		m.setTime(time);
		m.setMsg("text " + msgId);
		m.setIncoming(incoming);
		m.setUnread(true);
		return m;
	}

	/** A group made as the app makes it: the own user (42) owns it, 111 and 0333 (374333) are members. */
	private static GroupChat group(String roomUid, String title) {
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "42", true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374", true);
		GroupChat group = new GroupChat();
		group.initFromContacts(Arrays.asList(new ZangiNumber("111", "111"), new ZangiNumber("0333", null)), title, "");
		// Room uid "ignored" keeps the generated one.
		if (!roomUid.equals("ignored")) {
			group.setRoomUid(roomUid);
		}
		return group;
	}
}
