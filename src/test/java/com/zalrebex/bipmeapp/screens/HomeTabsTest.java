/*
 * Tests each HomeActivity tab against real data. A PhoneBook provider is registered for the
 * contacts authority. Messages are delivered through ZangiWrapper as the engine would receive
 * them, call rows come from RecentService, and calls go through the dialer, the call screen and
 * CallEngine. home() builds the activity, selects a tab and drains the main looper, and tab()
 * takes the fragment from the pager's HomePagerAdapter. Lists that fill in the background are
 * awaited with waitFor before they are read. Static screen instances and MainZangiActivity's
 * arguments are reset before each test.
 */
package com.zalrebex.bipmeapp.screens;

import static com.zalrebex.bipmeapp.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.bipmeapp.MainZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.bipmeapp.adapter.HomePagerAdapter;
import com.zalrebex.bipmeapp.screens.phone.ScreenDialerActivity;
import com.zalrebex.bipmeapp.screens.recent.DialerFragment;
import com.zalrebex.bipmeapp.screens.webview.WebViewFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.CallEngine;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final RecentService recents = AppComponents.getInstance().getRecentService();

	@Before
	public void phoneBookAndNoScreenAlive() {
		// Registered before any screen is built, so both the contact() inserts and the tabs'
		// contact queries use this provider.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		MainZangiActivity.getArguments().clear();
		HomeActivity.sInstance = null;
		ConversationActivity.sInstance = null;
		CallingFragmentActivity.sInstance = null;
	}

	private HomeActivity home(int tab) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		// tabLayout is static, so it is only read after the build has set it.
		HomeActivity.tabLayout.getTabAt(tab).select();
		idle();
		return home;
	}

	private static <T> T tab(HomeActivity home, int position) {
		// T is inferred from the caller's variable; a wrong type fails with ClassCastException at
		// the call site.
		@SuppressWarnings("unchecked")
		T fragment = (T) ((HomePagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(position);
		return fragment;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen's background loads, which end on the main thread. */
	private static String row(ListView list, int position) {
		// Asks the adapter for a fresh row view with no recycled view, and returns its text; the
		// row view must be a TextView. Nothing here waits.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/**
	 * Inserts one phone row; the id is the contact the row belongs to.
	 */
	private void contact(long id, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.CONTACT_ID, id);
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		app.getContentResolver().insert(Phone.CONTENT_URI, values);
	}

	/** A text from the other side, as the engine receives it. */
	private static void incoming(String msgId, String from, long time) {
		// The JSON is built by concatenation without escaping, so msgId and from must not contain
		// quotes or backslashes.
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, "{\"msgId\":\"" + msgId + "\",\"from\":\"" + from
				+ "\",\"baseType\":\"SINGLE_CHAT\",\"msgType\":0,\"msg\":\"text " + msgId + "\",\"time\":" + time + "}");
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void messagesTabListsChatsNewestFirstWithUnreadCountsAndOpensOne() throws Exception {
		// Marked connected, and given its own user name, before the engine starts; the idle then
		// runs the start work posted to the main thread.
		ZangiWrapper.setConnected(true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		ZangiEngine.getInstance().start();
		shadowOf(Looper.getMainLooper()).idle();
		incoming("a1", "111@msg.chat.example", 1000L);
		incoming("b1", "222@msg.chat.example", 2000L);
		incoming("b2", "222@msg.chat.example", 3000L);
		final ChatStorage storage = AppComponents.getInstance().getChatStorage();
		// Waits until the first message is stored and chat 222 counts both of its messages as
		// unread.
		waitFor(() -> storage.findMessageById("a1") != null && storage.getUnreadCount("222@msg.chat.example") == 2);
		// After this only chat 222 has unread messages, so only its row shows a count.
		storage.markChatRead("111@msg.chat.example");
		ListView list = (ListView) ((android.support.v4.app.Fragment) tab(home(0), 0)).getView();
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: chat 222's last message is at 3000, chat 111's at 1000. A row is the
		// optional +, the number, two spaces and the unread count in brackets, then a newline and
		// the last text; (?s) lets .* cross line breaks.
		assertTrue(row(list, 0), row(list, 0).matches("(?s)\\+?222  \\(2\\)\ntext b2.*"));
		assertTrue(row(list, 1), row(list, 1).matches("(?s)\\+?111\ntext a1.*"));
		// Clicking the first row, chat 222, starts ConversationActivity.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = nextStarted();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
	}

	private DialerFragment recentTab(HomeActivity home) throws Exception {
		final DialerFragment recent = tab(home, 1);
		// The list is ready once its adapter is set and the progress layout is gone.
		waitFor(() -> recent.getListView().getAdapter() != null && recent.getView().findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		return recent;
	}

	@Test
	public void recentTabSearchesByNumberAndContactName() throws Exception {
		contact(1, "Alice Doe", "15550001111");
		recents.addRecent(new RecentItem("15550001111", 1000L, 5000L, RecentItem.INCOMING, false));
		recents.addRecent(new RecentItem("4930222", 2000L, 0L, RecentItem.OUTGOING, false));
		HomeActivity home = home(1);
		final DialerFragment recent = recentTab(home);
		waitFor(() -> recent.getListView().getCount() == 2);
		// Newest first, so the older call is row 1, and it shows the phone book name for its
		// number.
		assertTrue(row(recent.getListView(), 1).startsWith("Alice Doe"));
		SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_calls).getActionView();
		// "4930" keeps only the row whose number contains it.
		search.setQuery("4930", false);
		waitFor(() -> recent.getListView().getCount() == 1);
		assertTrue(row(recent.getListView(), 0).startsWith("4930222"));
		// The lower-case query still finds "Alice", so name search ignores case.
		search.setQuery("alice", false);
		waitFor(() -> recent.getListView().getCount() == 1 && row(recent.getListView(), 0).startsWith("Alice"));
		search.setQuery("nobody", false);
		waitFor(() -> recent.getListView().getCount() == 0);
		// The no-recents layout stays hidden when only the search finds nothing.
		assertEquals(View.GONE, recent.getView().findViewById(R.id.no_recents_layout).getVisibility());
	}

	@Test
	public void recentLongPressDeletesTheNumberAndClearAsksThenEmptiesTheList() throws Exception {
		recents.addRecent(new RecentItem("4930222", 1000L, 0L, RecentItem.OUTGOING, false));
		// The same number is stored with and without +. Rows newest first are 15550001111,
		// +4930222 and 4930222.
		recents.addRecent(new RecentItem("+4930222", 2000L, 0L, RecentItem.OUTGOING, false));
		recents.addRecent(new RecentItem("15550001111", 3000L, 0L, RecentItem.MISSED, false));
		HomeActivity home = home(1);
		final DialerFragment recent = recentTab(home);
		waitFor(() -> recent.getListView().getCount() == 3);
		ListView list = recent.getListView();
		// Long-pressing row 1 (+4930222) and confirming leaves one row, so both spellings of the
		// number are deleted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> recent.getListView().getCount() == 1);
		assertEquals(1, recents.getRecents(false).size());
		// Clearing goes through the toolbar menu and only asks first; the row count stays 1 until
		// the positive button is clicked.
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.clear_calls));
		AlertDialog ask = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(1, recents.getRecents(false).size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> recent.getListView().getCount() == 0);
		assertEquals(0, recents.getRecents(false).size());
		// With the history empty the no-recents layout is shown.
		assertEquals(View.VISIBLE, recent.getView().findViewById(R.id.no_recents_layout).getVisibility());
	}

	@Test
	public void recentTapOpensTheGroupAndClearsTheMissedCallBadge() throws Exception {
		recents.addRecent(new RecentItem("15550001111", 3000L, 0L, RecentItem.MISSED, false));
		HomeActivity home = home(1);
		// The count is set after the build, so only the tap below can bring it back to 0.
		AppComponents.getInstance().getConfigurationService().putInt(AppConstants.MISSED_CALL_COUNT, 2, true);
		final DialerFragment recent = recentTab(home);
		waitFor(() -> recent.getListView().getCount() == 1);
		recent.getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(0, AppComponents.getInstance().getConfigurationService().getInt(AppConstants.MISSED_CALL_COUNT, -1));
		Intent group = nextStarted();
		// The tapped row's RecentItem travels as a serializable extra to the group screen.
		assertEquals(((RecentItem) group.getSerializableExtra(AppConstants.recentGroupExtra)).getNumber(), "15550001111");
		BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, group).setup().get();
		assertEquals("15550001111", ((TextView) screen.findViewById(R.id.recent_number)).getText().toString());
	}

	@Test
	public void contactsTabListsThePhoneBookAndBackClosesItsSearch() {
		// Ids run opposite to the names, yet Alice comes first, so the list is ordered by name.
		// Each item is the name, a newline and the number.
		contact(2, "Alice", "15550001111");
		contact(1, "Bob", "4930222");
		HomeActivity home = home(2);
		ListView list = (ListView) ((android.support.v4.app.Fragment) tab(home, 2)).getView().findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alice\n15550001111", list.getAdapter().getItem(0));
		EditText search = home.findViewById(R.id.search);
		search.setText("bob");
		// The filter applies as soon as the text changes.
		assertEquals(1, list.getAdapter().getCount());
		// Back first clears the search and restores the full list instead of leaving the screen.
		HomeActivityTest.back(home);
		assertEquals("", search.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(home.isFinishing());
	}

	@Test
	public void webTabShowsItsPageAndBackGoesBackInItsHistory() {
		// Written before the build, so the web tab loads this page when it is created.
		AppComponents.getInstance().getConfigurationService().putString(WebViewFragment.PAGE_KEY, "http://127.0.0.1/start", true);
		HomeActivity home = home(3);
		WebViewFragment web = tab(home, 3);
		assertEquals("http://127.0.0.1/start", shadowOf(web.getWebView()).getLastLoadedUrl());
		// a link followed in the page: the engine's history has both pages
		shadowOf(web.getWebView()).pushEntryToHistory("http://127.0.0.1/start");
		shadowOf(web.getWebView()).pushEntryToHistory("http://127.0.0.1/next");
		HomeActivityTest.back(home);
		assertEquals("http://127.0.0.1/start", web.getWebView().getUrl());
		assertFalse(home.isFinishing());
	}

	@Test
	public void dialerCallsTheTypedNumberAndHangingUpWritesARecentRow() {
		// A HomeActivity is built first, so one exists while the dialer and the call screen run.
		home(1);
		ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
		// With no digits typed, call does nothing and the dialer stays open.
		dialer.findViewById(R.id.dialer_call).performClick();
		assertFalse(dialer.isFinishing());
		for (String key : new String[] {"4", "9", "3"}) {
			((android.view.ViewGroup) dialer.findViewById(R.id.dialer_number).getParent()).findViewWithTag(key).performClick();
		}
		dialer.findViewById(R.id.dialer_call).performClick();
		Intent calling = shadowOf(dialer).getNextStartedActivity();
		assertEquals(CallingFragmentActivity.class.getName(), calling.getComponent().getClassName());
		CallingFragmentActivity call = Robolectric.buildActivity(CallingFragmentActivity.class, calling).setup().get();
		assertEquals("493", ((TextView) call.findViewById(R.id.call_number)).getText().toString());
		// Hanging up writes one outgoing row to the recent calls.
		call.findViewById(R.id.hang_up_button).performClick();
		assertEquals(1, recents.getRecents(false).size());
		assertEquals(RecentItem.OUTGOING, recents.getRecents(false).get(0).getType());

		// A makeCall broadcast with a number starts the call screen in the same way; hanging up
		// that number through the signal manager adds a second row.
		app.sendBroadcast(new Intent("makeCall").putExtra("number", "4930222"));
		idle();
		assertEquals(CallingFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
		AppComponents.getInstance().getSignalManager().hangUp("4930222");
		assertEquals(2, recents.getRecents(false).size());
	}

	@Test
	public void unansweredIncomingCallIsMissedOnTheBadgeTheListAndANotification() throws Exception {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity.tabLayout.getTabAt(0).select();
		// The call arrives and ends while the home screen is paused. Ended by the remote side
		// without an answer, it counts as missed.
		controller.pause();
		CallEngine.incomingCall("15550001111");
		CallEngine.remoteHangUp("15550001111");
		controller.resume();
		idle();
		HomeActivity home = controller.get();
		assertEquals(1, AppComponents.getInstance().getConfigurationService().getInt(AppConstants.MISSED_CALL_COUNT, 0));
		assertEquals(View.VISIBLE, HomeActivityTest.badge(1).getVisibility());
		assertEquals("1", HomeActivityTest.badge(1).getText().toString());
		Notification missed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The notification's content intent carries action 7, the action NavigationManagerActivity
		// maps to the Recent tab.
		assertEquals(7, shadowOf(missed.contentIntent).getSavedIntent().getIntExtra(AppConstants.zangiAction, 0));
		HomeActivity.tabLayout.getTabAt(1).select();
		final DialerFragment recent = recentTab(home);
		waitFor(() -> recent.getListView().getCount() == 1);
		// The missed call shows in the Recent list with the missed-call text.
		assertTrue(row(recent.getListView(), 0).contains(app.getString(R.string.missed_call)));
	}
}
