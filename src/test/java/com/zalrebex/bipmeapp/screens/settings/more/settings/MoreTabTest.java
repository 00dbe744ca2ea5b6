/*
 * Robolectric tests of the settings tab inside the home screen and of the settings screens it
 * opens. Before each test the configuration is pointed at a fresh ServiceServer, and ME is
 * registered, verified with the code from the server's first SMS, given a profile name and
 * registered with the signal manager. Each test opens screens, taps views, drains the main looper,
 * and then checks views, started intents and stored settings. The server is stopped after each
 * test.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import static com.zalrebex.bipmeapp.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.BuyCreditActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.WhyZangiFragmentActivity;
import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.bipmeapp.screens.HomeActivity;
import com.zalrebex.bipmeapp.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * The user's number. It serves as both the user name and the display name, and the drawer
	 * shows it with a leading plus.
	 */
	private static final String ME = "37491000001";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The configuration store that both the app and these tests read and write, so values stored
	 * by a tap can be checked here directly.
	 */
	private final ConfigurationService settings = AppComponents.getInstance().getConfigurationService();
	private ServiceServer server;

	/** The user is registered and verified on the service, named Ann Lee, and signed in to calls. */
	@Before
	public void signedIn() throws Exception {
		server = new ServiceServer();
		// The service host must be stored before the client registers, so that its requests reach
		// this test server.
		settings.putString(AppConstants.serviceHostKey, server.getHost(), true);
		settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
		settings.putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ME, true);
		ZangiServiceClient client = ZangiServiceClient.getInstance();
		client.clearCookies();
		client.register(ME, "pw", "4.3.0");
		// Only the first SMS the server sent is read: index 1 holds its text, and its last four
		// characters are taken as the verification code.
		String sms = server.getSentSms().get(0)[1];
		client.setVerify(ME, "pw", sms.substring(sms.length() - 4), false);
		client.editProfile("Ann", "Lee", null, false);
		AppComponents.getInstance().getProfileService().loadProfile(ME);
		// waitFor polls until the profile is present, so that no screen is opened before the name
		// is known.
		waitFor(() -> AppComponents.getInstance().getProfileService().getProfile(ME) != null);
		ZangiWrapper.setConnected(true);
		AppComponents.getInstance().getSignalManager().register(ME);
		waitFor(() -> AppComponents.getInstance().getSignalManager().isRegistered());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * setup runs the activity through create, start and resume. Idling the main looper afterwards
	 * runs the work those steps posted, before any check.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Hosts a fragment in BaseFragmentActivity, which is told which fragment to show through the
	 * FRAGMENT_CLASS extra.
	 */
	private static BaseFragmentActivity open(Class<?> fragment) {
		return open(BaseFragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
				.putExtra(NavigationManager.FRAGMENT_CLASS, fragment.getName()));
	}

	/**
	 * The looper is idled after each click so that work posted by the click handler has run before
	 * the caller asserts.
	 */
	private static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity screen, int id) {
		return ((SwitchCompat) screen.findViewById(id)).isChecked();
	}

	/**
	 * Returns the most recently shown dialog. The cast fails if that dialog is not an AlertDialog.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theDrawerShowsTheAccountAndTheBalanceOnlyAfterAnAnswer() throws Exception {
		HomeActivity home = open(HomeActivity.class, new Intent());
		assertEquals("Ann Lee", text(home, R.id.account_id));
		// Everything except digits and the plus sign is stripped, so spacing or dashes in the
		// shown number do not affect the comparison.
		assertTrue(text(home, R.id.account).replaceAll("[^0-9+]", "").equals("+" + ME));
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		// The balance is filled in only after the drawer opens and the server answers. A zero
		// balance is shown as 0.00 USD, with the loader then hidden.
		waitFor(() -> text(home, R.id.balance_count).equals("0.00 USD"));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.balance_loader).getVisibility());
		// With the server stopped, the balance request triggered by this broadcast cannot be
		// answered.
		server.stop();
		app.sendBroadcast(new Intent("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"));
		waitFor(() -> home.findViewById(R.id.balance_loader).getVisibility() == View.VISIBLE);
		// The sleep gives the failed request time to finish, and the idle runs any UI update it
		// posted. The count must then stay empty and the loader visible.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(home, R.id.balance_count));
		assertEquals(View.VISIBLE, home.findViewById(R.id.balance_loader).getVisibility());
	}

	@Test
	public void eachRowOpensItsScreen() {
		HomeActivity home = open(HomeActivity.class, new Intent());
		// Each pair holds the id of the row tapped and the class of the screen expected to open.
		// Both the balance row and the add-credit button lead to BuyCreditActivity.
		Object[][] rows = {{R.id.my_accaunt, MyAccountFragment.class}, {R.id.chat_settings_container, ChatSettingsFragment.class},
				{R.id.privacy_container, PrivacySettingsFragment.class}, {R.id.notification_container, NotificationSettingsFragment.class},
				{R.id.call_forwarding, CallForwardingFragment.class}, {R.id.balance_layout, BuyCreditActivity.class},
				{R.id.add_credit_button, BuyCreditActivity.class}, {R.id.about_zangi_fild, WhyZangiFragmentActivity.class},
				{R.id.stickers_store, StickersTabActivity.class}};
		for (Object[] row : rows) {
			tap(home, (Integer) row[0]);
			// getNextStartedActivity removes the intent it returns, so each row is checked against
			// only the screen its own tap opened.
			Intent next = shadowOf(app).getNextStartedActivity();
			// Fragment screens are named by the FRAGMENT_CLASS extra, and other screens by the
			// intent's component class.
			String screen = next.hasExtra(NavigationManager.FRAGMENT_CLASS)
					? next.getStringExtra(NavigationManager.FRAGMENT_CLASS) : next.getComponent().getClassName();
			assertEquals(((Class<?>) row[1]).getName(), screen);
		}
		tap(home, R.id.invite_to_zangi);
		// The invite is started wrapped in another intent, and the send intent checked here is
		// carried in its EXTRA_INTENT.
		Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.application_link)));
	}

	@Test
	public void lowBandwidthIsStoredAndTheEngineIsToldOfTheNetwork() {
		HomeActivity home = open(HomeActivity.class, new Intent());
		// The connected flag is cleared first, so that its being true after the tap can come only
		// from turning low bandwidth on.
		ZangiWrapper.setConnected(false);
		tap(home, R.id.low_bandwidch_container);
		assertTrue(checked(home, R.id.low_bandwidch_switch));
		assertEquals("true", settings.getString(AppConstants.turnOnLowBandwidthModeKey, ""));
		assertTrue(ZangiWrapper.isConnected());
		((SwitchCompat) home.findViewById(R.id.low_bandwidch_switch)).setChecked(false);
		assertEquals("false", settings.getString(AppConstants.turnOnLowBandwidthModeKey, ""));
		assertEquals(View.GONE, home.findViewById(R.id.bypass_voip_blocking_container).getVisibility());
	}

	@Test
	public void textSizeAndLanguageAreKeptAsPicked() {
		HomeActivity home = open(HomeActivity.class, new Intent());
		tap(home, R.id.font_scale_size);
		// Item 2 is the third entry of each list. For text size it stores 1.15, and for language
		// it stores ru together with the language-change flag.
		dialog().getListView().performItemClick(null, 2, 2);
		assertEquals("1.15", settings.getString(AppConstants.fontScaleKey, ""));
		tap(home, R.id.change_language);
		dialog().getListView().performItemClick(null, 2, 2);
		assertEquals("ru", settings.getString(AppConstants.languageCodeKey, ""));
		assertTrue(settings.getBoolean(AppConstants.isLanguageChangeKey, false));
	}

	@Test
	public void theSettingsScreensShowAndKeepWhatTheyName() {
		// These screens are opened on their own, each hosted in BaseFragmentActivity, without
		// going through the home screen.
		BaseFragmentActivity account = open(MyAccountFragment.class);
		assertTrue(((TextView) content(account)).getText().toString().endsWith("Ann Lee"));
		assertEquals(account.getString(R.string.my_account), account.getTitle().toString());
		((LinearLayout) content(open(PrivacySettingsFragment.class))).getChildAt(1).performClick();
		assertFalse(AppComponents.getInstance().getChatStorage().getBooleanSetting("SHOW_TYPING", true));
		assertFalse(((SwitchCompat) ((LinearLayout) content(open(PrivacySettingsFragment.class))).getChildAt(1)).isChecked());
		BaseFragmentActivity server = open(ServerSettingsFragment.class);
		LinearLayout form = (LinearLayout) content(server);
		// In the server form, child 0 is the host field, prefilled from the stored setting. Child
		// 1 is the save control, which stores the edited host and finishes the screen.
		assertEquals("media.example", ((EditText) form.getChildAt(0)).getText().toString());
		((EditText) form.getChildAt(0)).setText("media2.example");
		form.getChildAt(1).performClick();
		assertEquals("media2.example", settings.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ""));
		assertTrue(server.isFinishing());
	}

	/**
	 * Returns the first child of the fragment container, which these tests treat as the fragment's
	 * root view.
	 */
	private static View content(Activity screen) {
		return ((android.view.ViewGroup) screen.findViewById(R.id.fragment_container)).getChildAt(0);
	}
}
