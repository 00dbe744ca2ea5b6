/*
 * Exercises HomeActivity under Robolectric: its four tabs, tab badges, floating button, drawer and
 * back key. It also covers the notification entry path through NavigationManagerActivity and the
 * splash screen, and a launcher start after registration against a local ServiceServer. Before
 * each test the static screen instances and MainZangiActivity's arguments bundle are reset, since
 * the tests read those statics. Started activities are taken from the application shadow one at a
 * time by nextStarted and nextStartedOf. Broadcasts are only scanned by sent(), so an earlier
 * broadcast still counts later in the same test.
 */
package com.zalrebex.bipmeapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.bipmeapp.MainZangiActivity;
import com.zalrebex.bipmeapp.NavigationManagerActivity;
import com.zalrebex.bipmeapp.NavigationManagerSplashActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.billing.utils.BillingHelper;
import com.zalrebex.bipmeapp.extended.BadgeView;
import com.zalrebex.bipmeapp.navigation.NavigationType;
import com.zalrebex.bipmeapp.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The application Robolectric created for this test; its shadow records started activities and
	 * sent broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConfigurationService settings = AppComponents.getInstance().getConfigurationService();

	@Before
	public void noScreenAlive() {
		// The tab position and other values are read from this bundle, so each test starts with it
		// empty.
		MainZangiActivity.getArguments().clear();
		// The tests read HomeActivity.sInstance, so a screen from an earlier test must not be left
		// in it.
		HomeActivity.sInstance = null;
		ConversationActivity.sInstance = null;
		CallingFragmentActivity.sInstance = null;
	}

	private HomeActivity home(Intent intent) {
		// Draining the looper after setup runs the work the activity posted during creation, such
		// as tab and badge setup.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * Also used by HomeTabsTest. Only direct children of the tab's custom view are searched; the
	 * first BadgeView wins, and a tab without one fails the test.
	 */
	static BadgeView badge(int tab) {
		ViewGroup view = (ViewGroup) HomeActivity.tabLayout.getTabAt(tab).getCustomView();
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) view.getChildAt(i);
			}
		}
		throw new AssertionError("no badge on tab " + tab);
	}

	/**
	 * getCreatedFromResId returns the drawable's resource id, so the icon can be compared with
	 * R.drawable constants.
	 */
	private static int fabIcon(HomeActivity home) {
		FloatingActionButton fab = home.findViewById(R.id.fabButton);
		return shadowOf(fab.getDrawable()).getCreatedFromResId();
	}

	private Intent nextStarted() {
		// Each call removes the returned intent from the queue; it returns null once the queue is
		// empty.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherOpensHomeWithFourTabs() {
		MainZangiActivity main = Robolectric.buildActivity(MainZangiActivity.class).setup().get();
		// MainZangiActivity hands over to HomeActivity, and that intent is passed to home() to
		// build the real screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = home(next);
		assertEquals(4, HomeActivity.tabLayout.getTabCount());
		// Titles are compared as literal text, so they follow the default string resources.
		assertEquals("Messages", home.getSupportActionBar().getTitle().toString());
		assertEquals(R.drawable.new_message_btn, fabIcon(home));
	}

	@Test
	public void tabsSetTitleAndButtonAndTheRecentTabClearsMissedCalls() {
		// Set before the build, so the Recent badge already reads 3 on the first tab.
		settings.putInt(AppConstants.MISSED_CALL_COUNT, 3, true);
		HomeActivity home = home(new Intent());
		HomeActivity.tabLayout.getTabAt(0).select();
		assertEquals(View.VISIBLE, badge(1).getVisibility());
		assertEquals("3", badge(1).getText().toString());
		// Selecting Recent resets the missed-call count to 0 and hides its badge, as checked
		// below.
		HomeActivity.tabLayout.getTabAt(1).select();
		assertEquals("Recent", home.getSupportActionBar().getTitle().toString());
		assertEquals(R.drawable.numpad_btn, fabIcon(home));
		assertEquals(0, settings.getInt(AppConstants.MISSED_CALL_COUNT, -1));
		assertEquals(View.GONE, badge(1).getVisibility());
		HomeActivity.tabLayout.getTabAt(2).select();
		assertEquals("Contacts", home.getSupportActionBar().getTitle().toString());
		assertEquals(R.drawable.add_contact_btn, fabIcon(home));
		HomeActivity.tabLayout.getTabAt(3).select();
		assertEquals("Web", home.getSupportActionBar().getTitle().toString());
		// The Web tab has no floating action, so the button is hidden there.
		assertEquals(View.GONE, home.findViewById(R.id.fabButton).getVisibility());
	}

	@Test
	public void badgesFollowTheirBroadcasts() {
		HomeActivity home = home(new Intent());
		assertEquals(View.GONE, badge(0).getVisibility());
		// Both messages are incoming and unread in the same chat, so the Messages badge should
		// count 2.
		for (String id : new String[] {"u1", "u2"}) {
			ZangiMessage message = new ZangiMessage();
			message.setMsgId(id);
			message.setChat("111@msg.chat.example");
			message.setTime(1000L);
			message.setIncoming(true);
			message.setUnread(true);
			AppComponents.getInstance().getChatStorage().saveMessage(message);
		}
		app.sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenTabSms.badge"));
		// The count is written before the Recent badge broadcast, so the receiver reads 4.
		settings.putInt(AppConstants.MISSED_CALL_COUNT, 4, true);
		app.sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", badge(0).getText().toString());
		assertEquals(View.VISIBLE, badge(0).getVisibility());
		assertEquals("4", badge(1).getText().toString());
		// After these broadcasts the pager is expected to be on item 1, the Recent tab.
		assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void floatingButtonOpensEachTabsScreen() {
		HomeActivity home = home(new Intent());
		// One button serves all tabs; what a click starts depends on the selected tab.
		View fab = home.findViewById(R.id.fabButton);
		fab.performClick();
		assertEquals(ConversationActivity.class.getName(), nextStarted().getComponent().getClassName());
		HomeActivity.tabLayout.getTabAt(1).select();
		fab.performClick();
		assertEquals(ScreenDialerActivity.class.getName(), nextStarted().getComponent().getClassName());
		HomeActivity.tabLayout.getTabAt(2).select();
		fab.performClick();
		Intent insert = nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
	}

	@Test
	public void drawerAsksForTheBalanceAndBackClosesItThenLeaves() {
		HomeActivity home = home(new Intent());
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		// The drawer is measured and laid out at 480×800 by hand so it has a size before it is
		// opened without animation.
		drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		drawer.layout(0, 0, 480, 800);
		drawer.openDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the drawer is expected to send the balance request broadcast.
		assertTrue(sent("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"));
		back(home);
		// The first back starts the close animation; 20 steps of 50 ms advance the clock by 1 s,
		// and computeScroll moves the drawer each step until it is closed.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			drawer.computeScroll();
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(home.isFinishing());
		// With the drawer closed, back leaves the screen.
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void notificationEntriesReachTheirScreens() {
		// With no extras, NavigationManagerActivity only forwards to the splash screen.
		Robolectric.buildActivity(NavigationManagerActivity.class, new Intent()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NavigationManagerSplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		MsgNotification note = new MsgNotification();
		note.setJid("111@msg.chat.example");
		// Action 4 with a MsgNotification reaches HomeActivity through the splash as SHOW_CHAT.
		// HomeActivity then opens ConversationActivity with the same notification.
		Intent chat = new Intent().putExtra(AppConstants.zangiAction, 4).putExtra(AppConstants.unreadMsgExtra, note);
		Robolectric.buildActivity(NavigationManagerActivity.class, chat).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent splash = nextStarted();
		assertEquals(NavigationManagerSplashActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(NavigationManagerSplashActivity.class, splash).setup();
		Intent toHome = nextStarted();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		assertEquals(NavigationType.SHOW_CHAT, toHome.getSerializableExtra("com.zalrebex.bipmeapp.NAVIGATION_TYPE"));
		home(toHome);
		// ConversationActivity is started from HomeActivity itself, so it is read from that
		// activity's shadow and not from the application.
		Intent open = shadowOf(HomeActivity.sInstance).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(note.getConversationJid(), ((MsgNotification) open.getParcelableExtra(AppConstants.unreadMsgExtra)).getConversationJid());

		// Action 7 selects tab 1 (Recent) and broadcasts the Recent badge update; action 3 below
		// selects tab 2 and sends SHOW_CONTACT to HomeActivity.
		Robolectric.buildActivity(NavigationManagerActivity.class, new Intent().putExtra(AppConstants.zangiAction, 7)).setup();
		assertEquals(1, MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION"));
		assertTrue(sent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
		Robolectric.buildActivity(NavigationManagerActivity.class, new Intent().putExtra(AppConstants.zangiAction, 3)).setup();
		assertEquals(2, MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION"));
		// nextStartedOf drops any other intents queued before the HomeActivity one.
		assertEquals(NavigationType.SHOW_CONTACT, nextStartedOf(HomeActivity.class).getSerializableExtra("com.zalrebex.bipmeapp.NAVIGATION_TYPE"));
	}

	@Test
	public void launcherStartGetsRegistrationAndLoginAnswersAndDoesTheirWork() throws Exception {
		// Created before the try, so the finally block always has a server to stop.
		ServiceServer server = new ServiceServer();
		try {
			settings.putString(AppConstants.serviceHostKey, server.getHost(), true);
			settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000001", true);
			settings.putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "37491000001", true);
			com.zalrebex.zangi.core.messaging.ZangiServiceClient.getInstance().register("37491000001", "pw", "4.3.0");
			// The owned purchase's token is marked paid 5.0 on the server, so validating and
			// consuming it at start should leave a balance of 5.0.
			BillingHelper.addOwnedPurchase("zangi.inapp.consumable_1", "token-1");
			server.setPaid("token-1", 5.0);
			// With this flag the start is treated as following a login, which sets the first-login
			// flags checked below.
			MainZangiActivity.getArguments().putBoolean("com.zalrebex.bipmeapp.fromLogin", true);
			MainZangiActivity main = Robolectric.buildActivity(MainZangiActivity.class).setup().get();
			HomeActivity home = home(shadowOf(main).getNextStartedActivity());
			// registration OK: the contacts, the own profile, the owned purchase validated and consumed
			assertTrue(sent("com.zalrebex.bipmeapp.updateContactListUI"));
			// Passes whether the profile answer is still on its way or has already been stored.
			assertTrue(AppComponents.getInstance().getProfileService().isRequestPending("37491000001", true)
					|| AppComponents.getInstance().getProfileService().getProfile("37491000001") != null);
			// Polls up to 50 rounds of 100 ms, about 5 s, draining the main looper each round; it
			// does not fail on its own, and the balance assertion below checks the outcome.
			for (int i = 0; i < 50 && !sent("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// getUserBalance(false) is expected to return the 5.0 the server credited for token-1.
			assertEquals(Double.valueOf(5.0), com.zalrebex.zangi.core.messaging.ZangiServiceClient.getInstance().getUserBalance(false).getBody().getBalance());
			// login success after a first login, without Play services: its error and the first-login flags
			assertNotNull(ShadowDialog.getLatestDialog());
			assertTrue(settings.getBoolean("continue", false));
			assertFalse(settings.getBoolean("IS_FROM_FIRST_LOGIN", true));
			assertTrue(settings.getBoolean("isRegistred", false));
			assertFalse(home.isFinishing());
		} finally {
			server.stop();
		}
	}

	/** The back key as Android hands it to the activity: down, then up, tracked when the down asked so. */
	static void back(HomeActivity home) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// If a handler called startTracking on the down event, the event carries
		// FLAG_START_TRACKING. The up then gets FLAG_TRACKING, which is what onKeyUp checks
		// through isTracking.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		home.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0,
				(down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0 ? KeyEvent.FLAG_TRACKING : 0));
	}

	private boolean sent(String action) {
		// Searches every broadcast sent since the test began and consumes none, so a match stays
		// true for later calls.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private Intent nextStartedOf(Class<?> type) {
		// Each intent passed over is consumed. If the queue runs out before a match, the test
		// fails.
		for (Intent next = nextStarted(); next != null; next = nextStarted()) {
			if (type.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError("not started: " + type);
	}
}
