package com.zalrebex.bipmeapp.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.HomeActivity;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.bipmeapp.screens.CallingFragmentActivity;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	private static final String PEER = "111@msg.chat.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private ChatStorage storage;

	@Before
	public void engineStarted() {
		HomeActivity.sInstance = null;
		ConversationActivity.sInstance = null;
		ZangiWrapper.setConnected(true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "42", true);
		ZangiEngine.getInstance().start();
		storage = AppComponents.getInstance().getChatStorage();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	private static void incoming(String msgId, String from, String text) {
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, "{\"msgId\":\"" + msgId + "\",\"from\":\"" + from
				+ "\",\"baseType\":\"SINGLE_CHAT\",\"msgType\":0,\"msg\":\"" + text + "\",\"time\":1000}");
	}

	private ConversationActivity openChat(String jid) {
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(app, ConversationActivity.class).putExtra("com.zalrebex.bipmeapp.c_jid", jid)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return chat;
	}

	private static ListView messages(ConversationActivity chat) {
		return (ListView) chat.getChatFragment().messageList.getListView();
	}

	@Test
	public void openingAChatShowsItsHistoryAndMarksItRead() throws Exception {
		incoming("h1", PEER, "first");
		incoming("h2", PEER, "second");
		waitFor(() -> storage.getUnreadCount(PEER) == 2);
		ConversationActivity chat = openChat(PEER);
		waitFor(() -> messages(chat).getAdapter() != null && messages(chat).getAdapter().getCount() == 2);
		assertEquals("+111", chat.getSupportActionBar().getTitle().toString());
		assertEquals(0, storage.getUnreadCount(PEER));
	}

	@Test
	public void sendingTextShowsItAndGoesThroughTheEngine() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		EditText input = (EditText) chat.findViewById(R.id.message_input);
		input.setText("   ");
		chat.findViewById(R.id.send_button).performClick();
		assertEquals(1, storage.getMessages(PEER, 50, 0).size());
		input.setText("hello there");
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> messages(chat).getAdapter().getCount() == 2);
		assertEquals(2, storage.getMessages(PEER, 50, 0).size());
		assertEquals("", input.getText().toString());
	}

	private static android.view.MenuItem menu(ConversationActivity chat, int id) {
		return ((android.support.v7.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	@Test
	public void messagesAndTypingFromTheOtherSideShowInTheOpenChat() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		waitFor(() -> messages(chat).getAdapter().getCount() == 1);
		incoming("r1", PEER, "just now");
		waitFor(() -> messages(chat).getAdapter().getCount() == 2);
		assertEquals(View.GONE, chat.findViewById(R.id.incrementingBoxView).getVisibility());
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, InstMessageType.ZLMessage_COMPOSING, "{\"from\":\"111\"}");
		waitFor(() -> chat.findViewById(R.id.incrementingBoxView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchHighlightsHitsMovesBetweenThemAndClosingRestoresTheList() throws Exception {
		incoming("s1", PEER, "apple pie");
		incoming("s2", PEER, "banana");
		incoming("s3", PEER, "apple juice");
		waitFor(() -> storage.findMessageById("s3") != null);
		ConversationActivity chat = openChat(PEER);
		ChatFragment fragment = chat.getChatFragment();
		waitFor(() -> messages(chat).getAdapter().getCount() == 3);
		android.view.MenuItem search = menu(chat, R.id.conversation_search);
		search.expandActionView();
		((android.support.v7.widget.SearchView) search.getActionView()).setQuery("apple", true);
		long newest = storage.findMessageById("s3").getId();
		long oldest = storage.findMessageById("s1").getId();
		waitFor(() -> fragment.messageList.getHighlightedMessage() == newest);
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.arrow_up));
		waitFor(() -> fragment.messageList.getHighlightedMessage() == oldest);
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.arrow_down));
		waitFor(() -> fragment.messageList.getHighlightedMessage() == newest);
		search.collapseActionView();
		waitFor(() -> messages(chat).getAdapter().getCount() == 3);
	}

	@Test
	public void callFromTheMenuOpensTheCallingScreenUnlessAnotherCallIsOn() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.contact_call_button));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallingFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, SignalManager.getActiveCallCount());
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.contact_call_button));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(1, SignalManager.getActiveCallCount());
		AppComponents.getInstance().getSignalManager().hangUp(SignalManager.getActiveCalls().get(0));
	}

	@Test
	public void autoTranslateSwitchStoresTheChatsSetting() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		android.support.v7.widget.SwitchCompat translate = (android.support.v7.widget.SwitchCompat) menu(chat, R.id.auto_translate_menu_item)
				.getActionView().findViewById(R.id.auto_translate_switch);
		assertTrue(menu(chat, R.id.auto_translate_menu_item).isVisible());
		translate.setChecked(true);
		assertTrue(storage.isAutoTranslateOn(PEER));
		translate.setChecked(false);
		assertFalse(storage.isAutoTranslateOn(PEER));
	}
}
