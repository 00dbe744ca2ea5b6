/*
 * Drives the messaging engine end to end under Robolectric: each test sends through the messaging
 * service or injects chat events through the wrapper, then polls chat storage, the wrapper's group
 * request list or the application's recorded broadcasts until the expected result appears. The
 * before step marks the link connected, stores the own username and display name "42", starts the
 * engine and drains the main looper before fetching the messaging service, so every test begins
 * online with a running engine. Most wait helpers poll 100 times at 100 ms, about ten seconds,
 * before failing. The group request list only grows, so tests note its size before acting and
 * inspect only the requests that follow.
 */
package com.zalrebex.zangi.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.MessagingEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

	/**
	 * The tests expect a message sent to SELF, whose number matches the own username, to come back
	 * as an incoming copy whose id is the sent id prefixed with "in".
	 */
	private static final String PEER = "111@msg.chat.example";
	private static final String SELF = "42@msg.chat.example";

	/**
	 * The cast lets shadowOf(app) read every broadcast the application has sent, which the wait
	 * helpers scan.
	 */
	private final ZangiMainApplication app = (ZangiMainApplication) RuntimeEnvironment.getApplication();
	private ChatStorage storage;
	private MessagingEngine messaging;

	@Before
	public void startEngine() {
		// Setting the connected flag before the engine starts lets the first sends go out at once
		// instead of being queued as offline.
		ZangiWrapper.setConnected(true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "42", true);
		storage = AppComponents.getInstance().getChatStorage();
		ZangiEngine.getInstance().start();
		// Idling the main looper runs the tasks that start() posted, so the messaging service
		// fetched next is already set up.
		shadowOf(Looper.getMainLooper()).idle();
		messaging = ZangiEngine.getInstance().getMessagingService();
	}

	@Test
	public void sentTextIsDeliveredAndAnOfflineOneIsResentOnConnect() throws Exception {
		ZangiMessage sent = messaging.createTextMessage(PEER, "hi", false);
		// Status 2 is the value an online send reaches in this setup; the update broadcast carries
		// the same id.
		waitForStatus(sent.getMsgId(), 2);
		assertEquals(sent.getMsgId(), waitForBroadcast("com.zalrebex.bipmeapp.XMPP_MESSAGES_UPDATE").getStringExtra("msgId"));

		ZangiWrapper.setConnected(false);
		// The short pause puts the second message at a later millisecond than the first.
		Thread.sleep(5);
		ZangiMessage later = messaging.createTextMessage(PEER, "later", false);
		// The 300 ms pause gives the engine time to try the send while offline; the message must
		// still be at status 0 and be the only undelivered one for user "42".
		Thread.sleep(300);
		assertEquals(0, storage.findMessageById(later.getMsgId()).getStatus());
		assertEquals(1, storage.getUndeliveredMessages("42").size());
		// Restoring the flag alone does not resend; onConnected() is what replays the undelivered
		// message, which then reaches status 2.
		ZangiWrapper.setConnected(true);
		messaging.onConnected();
		waitForStatus(later.getMsgId(), 2);
	}

	@Test
	public void receivedMessageIsStoredOnceUnreadAndNotified() throws Exception {
		ZangiMessage sent = messaging.createTextMessage(SELF, "to me", false);
		ZangiMessage in = waitForMessage("in" + sent.getMsgId());
		assertTrue(in.isIncoming());
		assertTrue(in.isUnread());
		assertEquals(SELF, in.getChat());
		MsgNotification note = waitForBroadcast("com.zalrebex.bipmeapp.XMPP_NOTIFICATION_UNREAD_MSG").getParcelableExtra(AppConstants.unreadMsgExtra);
		// The sender's name in the notification is the bare number with a leading plus, "+42".
		assertEquals("+42", note.getName());
		assertEquals(SELF, note.getConversationJid());
		assertEquals("to me", note.getMessage());
		waitForBroadcast("com.zalrebex.bipmeapp.XMPP_MESSAGES_RECEIVED");

		// Redelivering an event with the same msgId must not add a row: SELF's chat then holds 2
		// messages, the sent one and one incoming copy.
		String again = "{\"msgId\":\"in" + sent.getMsgId() + "\",\"from\":\"" + SELF + "\",\"msg\":\"to me\",\"msgType\":0}";
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, again);
		// A message of type 5 from PEER is expected to produce a notification whose text is
		// "Sticker". The unread count of 2 is made of the incoming copy from SELF and this
		// message.
		incoming("s1", PEER, "SINGLE_CHAT", 5, "");
		MsgNotification sticker = waitForNotification("Sticker");
		assertEquals(PEER, sticker.getConversationJid());
		assertEquals(2, storage.getMessagesByChat(SELF).size());
		assertEquals(2, storage.getUnreadMessagesCount());

		// The group and its conversation row must exist before the group message arrives, so that
		// the message is filed under the room.
		GroupChat group = group();
		storage.saveGroupChat(group);
		storage.getConversation(group.getRoomUid(), true);
		// A group sender is written as "member/roomUid"; the stored message keeps only "111" as
		// its sender, and the room's last message becomes this text.
		incoming("g1", "111/" + group.getRoomUid(), "GROUP_CHAT", 0, "hello all");
		waitForMessage("g1");
		assertEquals("hello all", storage.getConversationByJid(group.getRoomUid()).getLastMessage().getMsg());
		assertEquals("111", storage.findMessageById("g1").getFrom());
	}

	@Test
	public void seenReceiptsGoBothWays() throws Exception {
		ZangiMessage sent = messaging.createTextMessage(SELF, "see me", false);
		waitForMessage("in" + sent.getMsgId());
		// Sending seen for SELF's chat reaches both sides: the sent message is broadcast as seen
		// and flagged seen, and the incoming copy is flagged as having its seen receipt delivered.
		messaging.sendSeenForChat(SELF, false, false);
		Intent seen = waitForBroadcast("com.zalrebex.bipmeapp.INST_SEEN");
		assertEquals(sent.getMsgId(), seen.getStringExtra("msgId"));
		assertTrue(storage.findMessageById(sent.getMsgId()).isSeen());
		// The seen-delivered flag is set asynchronously, so it is polled for up to five seconds.
		for (int i = 0; i < 50 && !storage.findMessageById("in" + sent.getMsgId()).isSeenDelivered(); i++) {
			Thread.sleep(100);
		}
		assertTrue(storage.findMessageById("in" + sent.getMsgId()).isSeenDelivered());
	}

	@Test
	public void typingAndOnlineStatusOfTheOpenChatAreBroadcast() throws Exception {
		// Only the chat set as current gets typing broadcasts, so the event from "111" yields
		// typing = 1.
		messaging.setCurrentJid(PEER);
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, InstMessageType.ZLMessage_COMPOSING, "{\"from\":\"111\"}");
		assertEquals(1, waitForBroadcast("com.zalrebex.bipmeapp.INST_MESSAGES_RECEIVED").getIntExtra("com.zalrebex.bipmeapp.typing", -1));
		// This event comes from a number whose chat is not open.
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, InstMessageType.ZLMessage_COMPOSING, "{\"from\":\"999\"}");
		messaging.requestUserStatus(PEER);
		InstantMessage status = null;
		for (int i = 0; i < 50 && status == null; i++) {
			Thread.sleep(100);
			// Every recorded broadcast is scanned on each pass; the last one carrying an instant
			// message object wins.
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (intent.hasExtra("com.zalrebex.bipmeapp.INST_MESSAGE_OBJECT")) {
					status = (InstantMessage) intent.getSerializableExtra("com.zalrebex.bipmeapp.INST_MESSAGE_OBJECT");
				}
			}
		}
		assertEquals("111", status.getAlias());
		assertEquals(0, status.getStatus());
		// The count minus one must equal one, so exactly two INST_MESSAGES_RECEIVED broadcasts are
		// expected in all, the first being the typing one from "111".
		assertEquals(1, countBroadcasts("com.zalrebex.bipmeapp.INST_MESSAGES_RECEIVED") - 1);
	}

	@Test
	public void stickersAndLocationsHaveTheirTypes() throws Exception {
		ZangiMessage sticker = messaging.createStickerMessage(PEER, "7/3", false);
		// The pause puts the location message at a later millisecond than the sticker.
		Thread.sleep(5);
		ZangiMessage location = messaging.createLocationMessage(PEER, "40.18*44.51", false, "");
		assertEquals(ZangiMessage.MessageType.STICKER, waitForStatus(sticker.getMsgId(), 2).getMsgType());
		// The location string is stored unchanged as the message info, and the message type comes
		// out as LOCATION.
		assertEquals("40.18*44.51", waitForStatus(location.getMsgId(), 2).getMsgInfo());
		assertEquals(ZangiMessage.MessageType.LOCATION, storage.findMessageById(location.getMsgId()).getMsgType());
	}

	@Test
	public void groupsAreCreatedChangedLeftAndReplayedOnConnect() throws Exception {
		GroupChat group = group();
		Conversation chat = new Conversation();
		chat.setConversationJid(group.getRoomUid());
		chat.setGroup(group);
		// Requests already recorded by earlier steps are skipped by reading only from this index
		// on.
		int first = ZangiWrapper.getGroupRequests().size();
		// Creating the group while offline still stores it and broadcasts the creation; the CREATE
		// request is sent only after onConnected().
		ZangiWrapper.setConnected(false);
		messaging.createGroup(chat);
		waitForBroadcast("com.zalrebex.bipmeapp.GROUP_CHAT_CREATED");
		ZangiWrapper.setConnected(true);
		messaging.onConnected();
		waitForRequest("ZLChatGroup_CREATE");
		// The create request lists the two invited numbers, while the stored group holds 3
		// members: the own user plus "111" and "333".
		assertTrue(requestsSince(first), requestsSince(first).contains("\"members\":[\"111\",\"333\"]"));
		Conversation stored = storage.getConversationByJid(group.getRoomUid());
		assertEquals(3, stored.getGroup().getMembers().size());

		messaging.changeGroupName(stored, "Renamed");
		waitForRequest("ZLChatGroup_CHANGENAME");
		messaging.addMember(stored, new GroupMember("555", GroupMember.MemberRole.GROUP_USER));
		waitForRequest("ZLChatGroup_INVITE");
		stored = storage.getConversationByJid(group.getRoomUid());
		assertEquals("Renamed", stored.getGroup().getTitle());
		// After the rename and the invite of "555", the stored group has the new title and 4
		// members.
		assertEquals(4, stored.getGroup().getMembers().size());
		GroupMember kicked = null;
		for (GroupMember m : stored.getGroup().getMembers()) {
			// Members are matched by prefix, since the stored chat JID can carry more than the
			// bare number.
			if (m.getChatJid().startsWith("555")) {
				kicked = m;
			}
		}
		messaging.kickMember(stored, kicked);
		waitForRequest("ZLChatGroup_KICK");
		// The kick result is applied after the request, so the member count is polled until it
		// drops back to 3.
		for (int i = 0; i < 50 && storage.getConversationByJid(group.getRoomUid()).getGroup().getMembers().size() != 3; i++) {
			Thread.sleep(100);
		}
		assertFalse(storage.getConversationByJid(group.getRoomUid()).getGroup().containsMemberJid("555"));

		ZangiWrapper.setConnected(false);
		messaging.changeGroupName(storage.getConversationByJid(group.getRoomUid()), "Offline name");
		// The count is taken after the offline rename and before reconnecting, so only replayed
		// requests follow it.
		int requests = ZangiWrapper.getGroupRequests().size();
		ZangiWrapper.setConnected(true);
		messaging.onConnected();
		for (int i = 0; i < 100 && !requestsSince(requests).contains("Offline name"); i++) {
			Thread.sleep(100);
		}
		assertTrue(requestsSince(requests).contains("Offline name"));
		// the requests that the server confirmed, replayed before a name change, are not sent again
		assertFalse(requestsSince(requests), requestsSince(requests).matches(".*ZLChatGroup_(CREATE|INVITE).*"));

		// A stored group message lets the leave step be checked for deleting history as well as
		// the room.
		incoming("g1", "111/" + group.getRoomUid(), "GROUP_CHAT", 0, "history");
		waitForMessage("g1");
		// Passing true deletes history: both the conversation and its message "g1" must be gone
		// afterwards.
		messaging.leaveGroup(storage.getConversationByJid(group.getRoomUid()), true);
		waitForBroadcast("com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
		waitForRequest("ZLChatGroup_LEAVE");
		assertNull(storage.getConversationByJid(group.getRoomUid()));
		assertNull(storage.findMessageById("g1"));
	}

	@Test
	public void appIconBadgeCountsUnreadMessagesAndMissedCalls() throws Exception {
		// The home activity is registered for both the launcher query and the badge action, so
		// that setting the badge finds a receiver to broadcast to.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.launcher";
		home.activityInfo.name = "Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
		for (int i = 1; i <= 3; i++) {
			incoming("u" + i, PEER, "SINGLE_CHAT", 0, "unread " + i);
		}
		waitForMessage("u3");
		ZangiEngine.getInstance().getSettings().putInt(AppConstants.MISSED_CALL_COUNT, 2, true);
		ZangiMainApplication.setAppIconBadge(app);
		// Three unread messages from PEER plus two missed calls give a badge count of 5.
		assertEquals(5, waitForBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
	}

	private static GroupChat group() {
		GroupChat group = new GroupChat();
		// Both contacts use the number as id and as value.
		group.initFromContacts(Arrays.asList(new ZangiNumber("111", "111"), new ZangiNumber("333", "333")), "Team", "");
		return group;
	}

	private static void incoming(String msgId, String from, String baseType, int type, String text) {
		// Every incoming message gets the fixed time 1000; the fields are joined into JSON text
		// without escaping.
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, "{\"msgId\":\"" + msgId + "\",\"from\":\"" + from
				+ "\",\"baseType\":\"" + baseType + "\",\"msgType\":" + type + ",\"msg\":\"" + text + "\",\"time\":1000}");
	}

	private ZangiMessage waitForMessage(String msgId) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ZangiMessage m = storage.findMessageById(msgId);
			if (m != null) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message " + msgId);
	}

	/**
	 * A stored message at another status keeps the loop waiting, so both presence and the exact
	 * status are required.
	 */
	private ZangiMessage waitForStatus(String msgId, int status) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ZangiMessage m = storage.findMessageById(msgId);
			if (m != null && m.getStatus() == status) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(msgId + " never reached status " + status);
	}

	private Intent waitForBroadcast(String action) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Every broadcast recorded so far is scanned, so one sent before this call is found
			// too; the first match is returned.
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no broadcast " + action);
	}

	private MsgNotification waitForNotification(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Broadcasts are matched by the notification text alone, whatever their action.
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				MsgNotification note = intent.getParcelableExtra(AppConstants.unreadMsgExtra);
				if (note != null && text.equals(note.getMessage())) {
					return note;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no notification " + text);
	}

	/**
	 * Counts only what has been recorded so far, with no waiting.
	 */
	private int countBroadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/** The group requests that reached the server from the given one on. */
	private static String requestsSince(int first) {
		// The sublist is turned into one string, so callers test it with contains or a regular
		// expression.
		return ZangiWrapper.getGroupRequests().subList(first, ZangiWrapper.getGroupRequests().size()).toString();
	}

	/** Waits for the group request to reach the server, then for its result to be applied. */
	private static void waitForRequest(String type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (ZangiWrapper.getGroupRequests().toString().contains(type)) {
				Thread.sleep(500);
				return;
			}
			Thread.sleep(100);
		}
		// Fails the test after about ten seconds with no matching request.
		fail("no group request " + type);
	}
}
