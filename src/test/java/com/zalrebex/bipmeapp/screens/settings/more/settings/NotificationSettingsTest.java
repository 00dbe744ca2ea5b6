/*
 * Robolectric tests of the notification settings screen, hosted in BaseFragmentActivity. Each test
 * opens the screen, taps rows or picks list-dialog items, drains the main looper, and checks
 * switches, labels and the strings stored in the configuration service. Opening a second screen
 * afterwards checks that the stored values are read back. The last test points the service host at
 * a ServiceServer and checks that the join setting reaches it.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

	/**
	 * Each pair is the row tapped and the switch showing its state. Entry 0, show preview, must
	 * stay first, because the first test turns it back on and then checks only entries 1 and up as
	 * off.
	 */
	private static final int[][] TOGGLES = {{R.id.show_preview_layout, R.id.check_box_show_preview_status},
			{R.id.message_inapp_sound_layout, R.id.check_box_message_inapp_sound_status},
			{R.id.message_inapp_vibrate_layout, R.id.check_box_message_inapp_vibrate_status},
			{R.id.group_inapp_sound_layout, R.id.check_box_group_inapp_sound_status},
			{R.id.group_inapp_vibrate_layout, R.id.check_box_group_inapp_vibrate_status},
			{R.id.call_inapp_sound_layout, R.id.check_box_call_inapp_sound_status},
			{R.id.call_inapp_vibrate_layout, R.id.check_box_call_inapp_vibrate_status},
			{R.id.show_quick_chat_dialog, R.id.check_box_quick_dialog}};
	/**
	 * The keys stored for toggles 1 to 6, in the same order, each read under the
	 * com.zalrebex.bipmeapp. prefix. Show preview and quick chat are checked separately.
	 */
	private static final String[] KEYS = {"MESSAGE_SOUND", "MESSAGE_VIBRATE", "GROUP_SOUND", "GROUP_VIBRATE",
			"CALL_SOUND", "CALL_VIBRATE"};
	/** Picker row, its label, its key. */
	private static final Object[][] PICKERS = {{R.id.message_sound_layout, R.id.choosen_message_sound_text, "MESSAGE_SOUND_TYPE"},
			{R.id.group_sound_layout, R.id.choosen_groupsound_text, "GROUP_SOUND_TYPE"},
			{R.id.call_sound_layout, R.id.choosen_callsound_text, "CALL_SOUND_TYPE"}};

	private final ConfigurationService settings = AppComponents.getInstance().getConfigurationService();

	/**
	 * The fragment to show is named through the FRAGMENT_CLASS extra. The looper is idled after
	 * setup so the screen's posted work has run.
	 */
	private static BaseFragmentActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
				.putExtra(NavigationManager.FRAGMENT_CLASS, NotificationSettingsFragment.class.getName());
		BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void tap(BaseFragmentActivity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean checked(BaseFragmentActivity screen, int id) {
		return ((SwitchCompat) screen.findViewById(id)).isChecked();
	}

	private static String label(BaseFragmentActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the picker's row to open its list dialog, clicks the item at the given index, and idles
	 * so that the choice is stored and shown.
	 */
	private static void pick(BaseFragmentActivity screen, Object[] picker, int item) {
		tap(screen, (Integer) picker[0]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachToggleIsKeptAndShownOffAfterReopening() {
		BaseFragmentActivity screen = open();
		for (int[] toggle : TOGGLES) {
			// Every toggle starts on, and each tap turns off only its own switch.
			assertTrue(checked(screen, toggle[1]));
			tap(screen, toggle[0]);
			assertFalse(checked(screen, toggle[1]));
		}
		((SwitchCompat) screen.findViewById(R.id.check_box_show_preview_status)).setChecked(true);
		// Settings are stored as the strings "true" and "false", not as booleans.
		assertEquals("true", settings.getString("com.zalrebex.bipmeapp.SHOW_PREVIEW", ""));
		for (String key : KEYS) {
			assertEquals("false", settings.getString("com.zalrebex.bipmeapp." + key, ""));
		}
		assertEquals("false", settings.getString(AppConstants.quickChatEnableKey, ""));
		BaseFragmentActivity again = open();
		assertTrue(checked(again, R.id.check_box_show_preview_status));
		// The loop starts at 1 because entry 0, show preview, was turned back on above.
		for (int i = 1; i < TOGGLES.length; i++) {
			assertFalse(checked(again, TOGGLES[i][1]));
		}
	}

	@Test
	public void eachSoundPickerKeepsItsChoiceAndShowsItsLabel() {
		BaseFragmentActivity screen = open();
		String app = screen.getString(R.string.titel_zangi);
		String phone = screen.getString(R.string.phone_default_text);
		assertEquals(phone, label(screen, R.id.choosen_callsound_text));
		// Item 1 picks the phone sound and item 0 the app sound, so the expected labels are phone,
		// phone and app. The stored TYPE value is "true" only where the phone label is shown; for
		// example, the call picker on item 0 stores "false".
		pick(screen, PICKERS[0], 1);
		pick(screen, PICKERS[1], 1);
		pick(screen, PICKERS[2], 0);
		String[] expected = {phone, phone, app};
		BaseFragmentActivity again = open();
		for (int i = 0; i < PICKERS.length; i++) {
			// The first screen's labels and the reopened screen's labels are both checked, so the
			// label must be updated on picking and also read back from storage.
			assertEquals(expected[i], label(screen, (Integer) PICKERS[i][1]));
			assertEquals(String.valueOf(expected[i].equals(phone)), settings.getString("com.zalrebex.bipmeapp." + PICKERS[i][2], ""));
			assertEquals(expected[i], label(again, (Integer) PICKERS[i][1]));
		}
	}

	@Test
	public void resetTurnsEverythingBackToTheDefaultsOnlyWhenConfirmed() {
		BaseFragmentActivity screen = open();
		// Turns message sound off and picks the phone sound, giving the reset something to undo.
		tap(screen, R.id.message_inapp_sound_layout);
		pick(screen, PICKERS[0], 1);
		tap(screen, R.id.reset_notification_layout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(checked(screen, R.id.check_box_message_inapp_sound_status));
		tap(screen, R.id.reset_notification_layout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, every switch is back on and message sound is back to the app sound,
		// while the call label still shows the phone sound.
		for (int[] toggle : TOGGLES) {
			assertTrue(checked(screen, toggle[1]));
		}
		assertEquals("true", settings.getString("com.zalrebex.bipmeapp.MESSAGE_SOUND", ""));
		assertEquals("false", settings.getString("com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE", ""));
		assertEquals(screen.getString(R.string.titel_zangi), label(screen, R.id.choosen_message_sound_text));
		assertEquals(screen.getString(R.string.phone_default_text), label(screen, R.id.choosen_callsound_text));
	}

	@Test
	public void theJoinRowIsStoredAndSentToTheServiceThroughTheChatServer() throws Exception {
		// The test runs its own server, and the finally block stops it even when an assertion
		// fails.
		ServiceServer server = new ServiceServer();
		try {
			settings.putString(AppConstants.serviceHostKey, server.getHost(), true);
			settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000001", true);
			ZangiServiceClient.getInstance().register("37491000001", "pw", "4.3.0");
			ZangiWrapper.setConnected(true);
			// Join is stored as false before opening, so the screen starts with the switch
			// unchecked and the tap turns it on.
			settings.putString(AppConstants.joinPushKey, "false", true);
			BaseFragmentActivity screen = open();
			assertFalse(checked(screen, R.id.check_box_join_notification));
			tap(screen, R.id.show_join_notification);
			assertTrue(checked(screen, R.id.check_box_join_notification));
			assertEquals("true", settings.getString(AppConstants.joinPushKey, ""));
			// the report ends (with the server's answer) before the server stops
			ZangiApplication.getMainTaskExecutor().submit(() -> null).get();
			assertTrue(server.isJoinNotified("37491000001"));
		} finally {
			server.stop();
		}
	}
}
