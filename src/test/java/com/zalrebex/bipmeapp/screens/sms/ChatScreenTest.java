/*
 * Robolectric tests of the conversation screen, its menus, bottom panels and sticker store. Before
 * each test the static screen instances are cleared, the engine is marked connected, the user name
 * 42 is stored, and the engine is started. Incoming messages are injected as JSON chat events
 * through ZangiWrapper.deliver, and because storage and list updates finish asynchronously, the
 * tests poll them with waitFor. Some tests install PhoneBook or MediaRows as content providers,
 * and some run a ServiceServer that is stopped in a finally block.
 */
package com.zalrebex.bipmeapp.screens.sms;

import static com.zalrebex.bipmeapp.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.TabsPagerAdapter;
import com.zalrebex.bipmeapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.bipmeapp.screens.stikers.StickersTabActivity;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.HomeActivity;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.bipmeapp.screens.CallingFragmentActivity;
import com.zalrebex.bipmeapp.screens.MediaRows;
import com.zalrebex.bipmeapp.screens.PhoneBook;
import com.zalrebex.bipmeapp.screens.sms.gallery.ChatGalleryFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	/**
	 * The peer's address. Its user part, 111, is what the chat shows as the title +111.
	 */
	private static final String PEER = "111@msg.chat.example";
	private final Application app = RuntimeEnvironment.getApplication();
	private ChatStorage storage;

	@Before
	public void engineStarted() {
		// Both static instances are cleared so that no screen left over from an earlier test is
		// seen as open.
		HomeActivity.sInstance = null;
		ConversationActivity.sInstance = null;
		ZangiWrapper.setConnected(true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "42", true);
		ZangiEngine.getInstance().start();
		// Idling runs the work posted while the engine starts, before any message is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		storage = AppComponents.getInstance().getChatStorage();
	}

	private static void incoming(String msgId, String from, String text) {
		// The JSON is built by concatenation, so msgId, from and text must not contain quotes or
		// backslashes. The time is fixed at 1000.
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, "{\"msgId\":\"" + msgId + "\",\"from\":\"" + from
				+ "\",\"baseType\":\"SINGLE_CHAT\",\"msgType\":0,\"msg\":\"" + text + "\",\"time\":1000}");
	}

	/**
	 * With a null jid the intent carries no c_jid, and the screen opens in contact-picking mode.
	 * Idling for 500 ms lets delayed posts from loading run.
	 */
	private ConversationActivity openChat(String jid) {
		Intent open = new Intent(app, ConversationActivity.class);
		if (jid != null) {
			open.putExtra("com.zalrebex.bipmeapp.c_jid", jid);
		}
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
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
		// Both messages must count as unread before the chat opens, so that the drop to zero can
		// only come from opening it.
		waitFor(() -> storage.getUnreadCount(PEER) == 2);
		MsgNotification note = new MsgNotification();
		note.setJid(PEER);
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(app, ConversationActivity.class).putExtra(AppConstants.unreadMsgExtra, note)).setup().get();
		waitFor(() -> messages(chat).getAdapter() != null && messages(chat).getAdapter().getCount() == 2);
		assertEquals("+111", chat.getSupportActionBar().getTitle().toString());
		waitFor(() -> storage.getUnreadCount(PEER) == 0);
		boolean badge = false;
		// Every broadcast sent so far is scanned for the badge update, which is not tied to any
		// one receiver.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			badge |= "com.zalrebex.bipmeapp.ScreenTabSms.badge".equals(sent.getAction());
		}
		assertTrue(badge);
	}

	@Test
	public void sendingTextShowsItAndGoesThroughTheEngine() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		EditText input = chat.findViewById(R.id.message_input);
		// Text made only of blanks is not sent, so storage still holds just the one incoming
		// message.
		input.setText("   ");
		chat.findViewById(R.id.send_button).performClick();
		assertEquals(1, storage.getMessages(PEER, 50, 0).size());
		input.setText("hello there");
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> messages(chat).getAdapter().getCount() == 2);
		assertEquals(2, storage.getMessages(PEER, 50, 0).size());
		// After a real send, the input field is emptied.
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
		// A composing event names the sender without a domain, 111, and must still show the typing
		// indicator in this chat.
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
		// The query "apple" matches s1 and s3 but not s2. The newest hit, s3, is highlighted
		// first, arrow up moves to the older hit s1, and arrow down returns to s3.
		long newest = storage.findMessageById("s3").getId();
		long oldest = storage.findMessageById("s1").getId();
		waitFor(() -> fragment.messageList.getHighlightedMessage() == newest);
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.arrow_up));
		waitFor(() -> fragment.messageList.getHighlightedMessage() == oldest);
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.arrow_down));
		waitFor(() -> fragment.messageList.getHighlightedMessage() == newest);
		search.collapseActionView();
		// Collapsing the search must leave all three messages listed again.
		waitFor(() -> messages(chat).getAdapter().getCount() == 3);
	}

	@Test
	public void callFromTheMenuOpensTheCallingScreenUnlessAnotherCallIsOn() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		// The first press starts the calling screen and makes one call active.
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.contact_call_button));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CallingFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, SignalManager.getActiveCallCount());
		// While that call is on, a second press starts nothing and the active count stays at 1.
		chat.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu(chat, R.id.contact_call_button));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(1, SignalManager.getActiveCallCount());
		// The call is hung up so that it does not stay active after this test.
		AppComponents.getInstance().getSignalManager().hangUp(SignalManager.getActiveCalls().get(0));
	}

	@Test
	public void autoTranslateSwitchStoresTheChatsSetting() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		ConversationActivity chat = openChat(PEER);
		// The switch lives inside the action view of the menu item, not in the toolbar itself.
		android.support.v7.widget.SwitchCompat translate = (android.support.v7.widget.SwitchCompat) menu(chat, R.id.auto_translate_menu_item)
				.getActionView().findViewById(R.id.auto_translate_switch);
		assertTrue(menu(chat, R.id.auto_translate_menu_item).isVisible());
		translate.setChecked(true);
		assertTrue(storage.isAutoTranslateOn(PEER));
		translate.setChecked(false);
		assertFalse(storage.isAutoTranslateOn(PEER));
	}

	@Test
	public void aSeenWithoutItsChatAndLeavingWhileASwitchedChatLoadsAreSafe() throws Exception {
		// The controller is kept so the test can drive newIntent and the teardown steps itself.
		org.robolectric.android.controller.ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(app, ConversationActivity.class).putExtra("com.zalrebex.bipmeapp.c_jid", PEER)).setup();
		// After waiting, sleeping and idling, exactly one INST_SEEN receiver must be registered,
		// so the screen does not register it twice.
		waitFor(() -> seenReceivers() > 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, seenReceivers());
		// A seen event whose msgId matches no stored message is delivered. The test passes if
		// handling it does not fail.
		app.sendBroadcast(new Intent("com.zalrebex.bipmeapp.INST_SEEN").putExtra("msgId", "none"));
		shadowOf(Looper.getMainLooper()).idle();
		// The chat is switched to another jid and destroyed at once, while the switched chat may
		// still be loading. Afterwards no INST_SEEN receiver may remain.
		controller.newIntent(new Intent(app, ConversationActivity.class).putExtra("com.zalrebex.bipmeapp.c_jid", "222@msg.chat.example"));
		controller.pause().stop().destroy();
		assertEquals(0, seenReceivers());
	}

	/**
	 * Counts the registered receivers whose filter includes INST_SEEN.
	 */
	private int seenReceivers() {
		int count = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			count += wrapper.getIntentFilter().hasAction("com.zalrebex.bipmeapp.INST_SEEN") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void newChatPicksARecipientAskingWhichOfTwoNumbersThenSends() throws Exception {
		// Two numbers are stored for one contact, id 7, with one name. Picking that contact must
		// therefore ask which number to use.
		Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
		for (String number : new String[] {"37455000001", "37455000002"}) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put(Phone.CONTACT_ID, 7L);
			values.put(Phone.DISPLAY_NAME, "Ann");
			values.put(Phone.NUMBER, number);
			app.getContentResolver().insert(Phone.CONTENT_URI, values);
		}
		ConversationActivity chat = openChat(null);
		assertEquals(app.getString(R.string.select_contact), chat.getSupportActionBar().getTitle().toString());
		ListView contacts = (ListView) chat.findViewById(R.id.list_layout).findViewById(R.id.list_view);
		// Row 0 is the only contact. Item 1 of the dialog picks the second number, so the message
		// is stored under that number with the peer's domain.
		contacts.performItemClick(null, 0, 0);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, ask.getListView().getAdapter().getCount());
		ask.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Ann", chat.getSupportActionBar().getTitle().toString());
		((EditText) chat.findViewById(R.id.message_input)).setText("hi Ann");
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> storage.getMessages("37455000002@msg.chat.example", 50, 0).size() == 1);
	}

	@Test
	public void groupChatShowsNameAndMembersAndLeavingWithHistoryClosesIt() throws Exception {
		GroupChat group = new GroupChat();
		// Two numbers are given, yet the subtitle must count three members.
		group.initFromContacts(Arrays.asList(new ZangiNumber("111", "111"), new ZangiNumber("333", "333")), "Team", "");
		Conversation created = new Conversation();
		created.setConversationJid(group.getRoomUid());
		created.setGroup(group);
		ZangiEngine.getInstance().getMessagingService().createGroup(created);
		ConversationActivity chat = openChat(group.getRoomUid());
		assertEquals("Team", chat.getSupportActionBar().getTitle().toString());
		assertEquals("3 " + app.getString(R.string.members_lowercase_text), chat.getSupportActionBar().getSubtitle().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.message_sending_layout).getVisibility());
		// Leaving with false hides the sending area but keeps the chat open. Leaving with true
		// then closes the screen.
		ZangiEngine.getInstance().getMessagingService().leaveGroup(storage.getConversationByJid(group.getRoomUid()), false);
		waitFor(() -> chat.findViewById(R.id.message_sending_layout).getVisibility() == View.GONE);
		ZangiEngine.getInstance().getMessagingService().leaveGroup(storage.getConversationByJid(group.getRoomUid()), true);
		waitFor(() -> chat.isFinishing());
	}

	/**
	 * Returns the final entry of the peer's stored messages, which are read up to 50 at a time;
	 * the list must not be empty.
	 */
	private ZangiMessage lastMessage() {
		java.util.List<ZangiMessage> all = storage.getMessages(PEER, 50, 0);
		return all.get(all.size() - 1);
	}

	/**
	 * The chat is opened with one incoming message already stored, which is why the tests that use
	 * it expect a count of 2 after one send.
	 */
	private ConversationActivity openedChat() throws Exception {
		incoming("h1", PEER, "first");
		waitFor(() -> storage.findMessageById("h1") != null);
		return openChat(PEER);
	}

	@Test
	public void shareLocationSendsTheDevicesLocation() throws Exception {
		ConversationActivity chat = openedChat();
		// The permission is granted and GPS is given a last known fix at 40.18, 44.51. The message
		// info joins latitude and longitude with an asterisk, giving 40.18*44.51.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(40.18);
		here.setLongitude(44.51);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		chat.findViewById(R.id.location_btn).performClick();
		waitFor(() -> storage.getMessages(PEER, 50, 0).size() == 2);
		assertEquals("40.18*44.51", lastMessage().getMsgInfo());
	}

	@Test
	public void voiceMessageIsRecordedStoppedAndSent() throws Exception {
		ConversationActivity chat = openedChat();
		shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		// The voice button opens the recorder. The first record click starts recording, with send
		// disabled meanwhile, and the second click stops it so that send can go out.
		chat.findViewById(R.id.send_voice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View record = chat.findViewById(R.id.record_button);
		View send = chat.findViewById(R.id.send_voice_button);
		record.performClick();
		assertFalse(send.isEnabled());
		record.performClick();
		send.performClick();
		waitFor(() -> storage.getMessages(PEER, 50, 0).size() == 2);
		assertEquals(ZangiMessage.MessageType.VOICE, lastMessage().getMsgType());
	}

	@Test
	public void fileAndAudioSheetsOpenTheGalleryForTheChat() throws Exception {
		ConversationActivity chat = openedChat();
		// Item 0 of the file sheet opens the gallery for documents and item 1 for media files. The
		// sheet is opened again on each pass, and the gallery intent must name the peer as the
		// destination.
		GalleryDestination[] expected = {GalleryDestination.SELECT_DOCUMENT, GalleryDestination.SELECT_MEDIA_FILE};
		for (int item = 0; item < 2; item++) {
			chat.findViewById(R.id.transver_functional).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) chat.getChatFragment().getChildFragmentManager()
					.findFragmentByTag("FILE_TRANSFER");
			ListView items = (ListView) sheet.getView();
			items.performItemClick(null, item, item);
			shadowOf(Looper.getMainLooper()).idle();
			Intent gallery = shadowOf(app).getNextStartedActivity();
			assertEquals(expected[item], gallery.getSerializableExtra("DESTINATION_ENUM_KEY"));
			assertEquals(PEER, gallery.getStringExtra("DESTINATION_NUMBER_KEY"));
		}
	}

	@Test
	public void aMessageToANonUserOffersAnSmsThroughTheService() throws Exception {
		// The user 42 is registered on the test server, so that the SMS offer can be sent through
		// it.
		ServiceServer server = new ServiceServer();
		try {
			AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, server.getHost(), true);
			ZangiServiceClient.getInstance().register("42", "pw", "4.3.0");
			ConversationActivity chat = openedChat();
			((EditText) chat.findViewById(R.id.message_input)).setText("come over");
			chat.findViewById(R.id.send_button).performClick();
			waitFor(() -> storage.getMessages(PEER, 50, 0).size() == 2);
			// A server-received event for the sent message, marked with zangi false, makes the
			// screen offer an SMS. Confirming it must send the same text, which appears as index 1
			// of one of the server's sent SMS entries.
			ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, null,
					"{\"msgId\":\"" + lastMessage().getMsgId() + "\",\"zangi\":false}");
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> server.getSentSms().stream().anyMatch(sms -> "come over".equals(sms[1])));
		} finally {
			server.stop();
		}
	}

	/**
	 * Stores one media row under the given table. The date taken is set to the id, the bucket is 1
	 * and named Camera, and both images and videos carry a 3000 ms duration.
	 */
	private void media(Uri table, long id, String path) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(MediaStore.MediaColumns._ID, id);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.Images.Media.BUCKET_ID, 1L);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		values.put(MediaStore.Images.Media.DATE_TAKEN, id);
		values.put(MediaStore.Video.Media.DURATION, 3000L);
		app.getContentResolver().insert(table, values);
	}

	@Test
	public void theGalleryStripsSelectedPhotoAndVideoSendAsFileMessages() throws Exception {
		// MediaRows answers media-store queries. The photo is a copied drawable, and the clip is
		// 2048 zero bytes with a 32 by 24 frame registered for its thumbnail.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		java.io.File dir = java.nio.file.Files.createTempDirectory("media").toFile();
		java.io.File photo = new java.io.File(dir, "photo.png");
		java.io.File clip = new java.io.File(dir, "clip.mp4");
		java.nio.file.Files.copy(new java.io.File("src/main/res/drawable/chat_default_avatar.png").toPath(), photo.toPath());
		java.nio.file.Files.write(clip.toPath(), new byte[2048]);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888));
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1L, photo.getPath());
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2L, clip.getPath());
		ConversationActivity chat = openedChat();
		chat.findViewById(R.id.gallery_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChatGalleryFragment strip = (ChatGalleryFragment) chat.getChatFragment().getChildFragmentManager().findFragmentById(R.id.bottom_view_fragment_holder);
		RecyclerView list = strip.getView().findViewById(R.id.recycler_view);
		// The strip lists both rows once its background load has finished.
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		// without S3 here the thumbnail message goes first; the file follows its upload (TransferTest)
		ZangiMessage.MessageType[] expected = {ZangiMessage.MessageType.THUMB_VIDEO, ZangiMessage.MessageType.THUMB_IMAGE};
		// with the photo selected, the video is refused, and the notice says why
		tapRow(list, 1);
		// Row 0 sends as a video. Tapping it while the photo is selected leaves the selection at
		// one and shows the notice.
		tapRow(list, 0);
		assertEquals(1, strip.getSelectedCount());
		assertEquals("Photos and a video can't be sent together", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Tapping row 1 again clears the photo, so each pass of the loop starts with nothing
		// selected.
		tapRow(list, 1);
		for (int position = 0; position < 2; position++) {
			tapRow(list, position);
			assertEquals(1, strip.getSelectedCount());
			chat.findViewById(R.id.send_button).performClick();
			// The expected count is the history message plus one per send: 2 after row 0 and 3
			// after row 1.
			final int sent = position + 2;
			waitFor(() -> storage.getMessages(PEER, 50, 0).size() == sent);
			assertEquals(expected[position], lastMessage().getMsgType());
			// Sending clears the strip's selection.
			assertEquals(0, strip.getSelectedCount());
		}
	}

	/**
	 * Creates and binds a detached holder for the position and clicks its item view. The click
	 * therefore reaches whatever listener the adapter sets when binding, without the row being
	 * laid out.
	 */
	private static void tapRow(RecyclerView list, int position) {
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(row, position);
		row.itemView.performClick();
	}

	/** The emotions panel's pages, once its background load has set them up. */
	private static TabsPagerAdapter emotions(ConversationActivity chat, int pages) throws Exception {
		chat.findViewById(R.id.emotions_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment panel = chat.getChatFragment().getChildFragmentManager().findFragmentById(R.id.bottom_view_fragment_holder);
		ViewPager pager = panel.getView().findViewById(R.id.pager);
		// Polls until the pager has an adapter with the expected number of pages, and the caller
		// passes that number.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages);
		return (TabsPagerAdapter) pager.getAdapter();
	}

	/**
	 * Clicks one cell of the grid on the given page of the panel.
	 */
	private static void tap(Fragment page, int grid, int position) {
		((GridView) page.getView().findViewById(grid)).performItemClick(null, position, position);
	}

	@Test
	public void emotionsPanelTypesAndDeletesASmileSendsAStickerAndListsItAsRecent() throws Exception {
		ServiceServer server = new ServiceServer();
		try {
			AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, server.getHost(), true);
			ZangiServiceClient.getInstance().register("42", "pw", "4.3.0");
			StickerService stickers = AppComponents.getInstance().getStickerService();
			// Downloads one sticker package, id 2, and waits until it is stored and the download
			// queue is empty.
			stickers.downloadBucket("2" + DeviceUtils.getPathSuffix(app), "2.zip", "", 2, null, null);
			waitFor(() -> stickers.getBuckets().size() == 1 && stickers.getDownloadQueue().isEmpty());
			ConversationActivity chat = openedChat();
			// Three pages appear: smiles on page 0, the stickers used recently on page 1, and the
			// downloaded package on page 2.
			TabsPagerAdapter tabs = emotions(chat, 3);
			tap(tabs.getItem(0), R.id.smiles_grid, 0);
			EditText input = chat.findViewById(R.id.message_input);
			assertEquals(SmilesFragment.SMILES[0], input.getText().toString());
			// A single delete removes the whole smile, even if it spans several characters.
			chat.findViewById(R.id.delete_button).performClick();
			assertEquals("", input.getText().toString());
			((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// Tapping sticker 1 on the package page sends it at once as a sticker message.
			tap(tabs.getItem(2), R.id.stickers_grid, 1);
			waitFor(() -> storage.getMessages(PEER, 50, 0).size() == 2);
			assertEquals(ZangiMessage.MessageType.STICKER, lastMessage().getMsgType());
			// With this click and the one inside emotions, the button is pressed twice before the
			// pages are read again.
			chat.findViewById(R.id.emotions_button).performClick();
			tabs = emotions(chat, 3);
			((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The recent page now lists exactly the one sticker just sent.
			assertEquals(1, ((GridView) tabs.getItem(1).getView().findViewById(R.id.stickers_grid)).getAdapter().getCount());
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns the first sticker path on a page. Its leading bucket id followed by a slash tells
	 * which package fills that page.
	 */
	private static String firstSticker(TabsPagerAdapter tabs, int page) {
		return (String) ((GridView) tabs.getItem(page).getView().findViewById(R.id.stickers_grid)).getAdapter().getItem(0);
	}

	@Test
	public void theStoreDownloadsAPackageIntoThePanelAndReorderingIsFollowed() throws Exception {
		ServiceServer server = new ServiceServer();
		try {
			// The first package's label is compared with the English text Smiles, so the default
			// locale is fixed to US first.
			java.util.Locale.setDefault(java.util.Locale.US);
			AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, server.getHost(), true);
			ZangiServiceClient.getInstance().register("42", "pw", "4.3.0");
			StickersTabActivity store = Robolectric.buildActivity(StickersTabActivity.class).setup().get();
			ListView packages = store.findViewById(R.id.list_view);
			waitFor(() -> packages.getAdapter().getCount() == 2);
			assertEquals("Smiles", packages.getAdapter().getItem(0));
			StickerService stickers = AppComponents.getInstance().getStickerService();
			// Each click downloads one package. The wait until the bucket count reaches i + 1 with
			// an empty queue keeps the downloads in order: bucket 1 first, then bucket 2.
			for (int i = 0; i < 2; i++) {
				packages.performItemClick(null, i, i);
				final int count = i + 1;
				waitFor(() -> stickers.getBuckets().size() == count && stickers.getDownloadQueue().isEmpty());
			}
			ConversationActivity chat = openedChat();
			// With two packages stored the panel has four pages, and page 2 shows the first
			// package.
			TabsPagerAdapter tabs = emotions(chat, 4);
			((ViewPager) chat.findViewById(R.id.pager)).setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(firstSticker(tabs, 2).startsWith("1/"));

			DragNDropListActivity order = Robolectric.buildActivity(DragNDropListActivity.class).setup().get();
			((ListView) order.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
			assertEquals(2L, stickers.getBuckets().get(0).getBucketId());
			Fragment panel = chat.getChatFragment().getChildFragmentManager().findFragmentById(R.id.bottom_view_fragment_holder);
			ViewPager pager = panel.getView().findViewById(R.id.pager);
			// The open chat's panel must pick up the new order with a fresh adapter, after which
			// page 2 shows bucket 2.
			waitFor(() -> pager.getAdapter() != tabs && pager.getAdapter().getCount() == 4);
			pager.setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(firstSticker((TabsPagerAdapter) pager.getAdapter(), 2).startsWith("2/"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theStoreOfflineSaysNotConnected() throws Exception {
		// The host is set to a local address where the test expects no answer, so the store's
		// request fails and the not-connected toast is shown.
		AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, "http://127.0.0.1:9", true);
		Robolectric.buildActivity(StickersTabActivity.class).setup();
		waitFor(() -> app.getString(R.string.not_connected).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}
}
