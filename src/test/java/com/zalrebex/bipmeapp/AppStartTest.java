/*
 * Runs the application under Robolectric and checks how it behaves at start and on system events,
 * mostly through the broadcasts that the shadow application records. A test sends or triggers
 * something, lets the main looper run, then reads the recorded intents, either all of their
 * actions through sentActions or the extras of chosen actions. Recorded broadcasts pile up within
 * a test, so most checks ask whether an action is present rather than count it.
 */
package com.zalrebex.bipmeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import com.android.internal.telephony.GsmAlphabet;
import com.crashreport.sdk.CrashReporter;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Cast to the app's own class so that its trackers and onLowMemory can be called directly.
	 */
	private final ZangiMainApplication app = (ZangiMainApplication) RuntimeEnvironment.getApplication();

	@Test
	public void startRunsTheCrashReporterAndOpensTheLauncher() {
		// Robolectric has already created the application, so the crash reporter must be set up by
		// then with these values.
		assertEquals("YOUR_MINT_API_KEY", CrashReporter.getApiKey());
		assertTrue(CrashReporter.isLoggingEnabled());
		assertEquals(1000, CrashReporter.getLogLinesCount());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so its content view is
		// shown by the time of the check.
		MainZangiActivity main = Robolectric.buildActivity(MainZangiActivity.class, launch).setup().get();
		assertEquals(MainZangiActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(main.findViewById(android.R.id.content).isShown());
	}

	@Test
	public void trackersAreMadeOncePerType() {
		ZangiMainApplication.TrackerType appType = ZangiMainApplication.TrackerType.APP_TRACKER;
		// The same object on two calls proves that the tracker of a type is kept after it is first
		// made.
		assertSame(app.getTracker(appType), app.getTracker(appType));
		assertNotSame(app.getTracker(appType), app.getTracker(ZangiMainApplication.TrackerType.GLOBAL_TRACKER));
		assertEquals("UA-00000000-1", app.getTracker(appType).get("&tid"));
		assertEquals("UA-00000000-2", app.getTracker(ZangiMainApplication.TrackerType.GLOBAL_TRACKER).get("&tid"));
	}

	@Test
	public void lowMemoryIsBroadcast() {
		app.onLowMemory();
		assertTrue(sentActions().contains("com.zalrebex.bipmeapp.APPLICATION_LOW_MEMORY"));
	}

	@Test
	public void smsPinIsForwarded() throws Exception {
		// The 4-digit code yields a pin; the 5-digit one yields none, yet both texts go out on the
		// generic SMS action.
		app.sendBroadcast(sms("Your bipme code 4821"));
		app.sendBroadcast(sms("bipme code 12345"));
		// Receivers run on the main looper, so nothing is delivered until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> pins = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.zalrebex.bipmeapp.pin_from_sms_receiver".equals(i.getAction())) {
				pins.add(i.getStringExtra(AppConstants.pinCodeFromSmsExtra));
			} else if ("com.zalrebex.bipmeapp.generic_sms_receiver".equals(i.getAction())) {
				texts.add(i.getStringExtra("com.zalrebex.bipmeapp.generic_sms_text"));
			}
		}
		assertEquals(java.util.Arrays.asList("4821"), pins);
		assertEquals(java.util.Arrays.asList("Your bipme code 4821", "bipme code 12345"), texts);
	}

	@Test
	public void networkChangeSendsHeartbeatsAfterTwoSeconds() {
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// 1900 ms stops short of the two-second delay; the next 200 ms pass it at 2100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(!sentActions().contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(sentActions().contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
		assertTrue(sentActions().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
	}

	@Test
	public void wakeUpScreenClosesItselfAfterFiveSeconds() throws InterruptedException {
		ActivityController<WakeUpActivity> controller = Robolectric.buildActivity(WakeUpActivity.class).setup();
		WakeUpActivity activity = controller.get();
		// The activity publishes itself in a static field while alive; destroying it must clear
		// that field.
		assertSame(activity, WakeUpActivity.sInstance);
		Thread.sleep(1000);
		assertTrue(!activity.isFinishing());
		// Polls for up to six more seconds in 100 ms steps, so a close a little later than five
		// seconds still passes.
		for (int i = 0; i < 60 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertNull(WakeUpActivity.sInstance);
	}

	/**
	 * The actions of every broadcast the app has sent so far in this test, in order.
	 */
	private List<String> sentActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** An SMS_RECEIVED broadcast holding one GSM SMS-DELIVER PDU from 1234 with the given body. */
	private static Intent sms(String body) throws Exception {
		// A fixed PDU header; the packed 7-bit body is appended right after it.
		byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00};
		byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
		byte[] pdu = new byte[head.length + text.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(text, 0, pdu, head.length, text.length);
		// Receivers read the PDUs from the "pdus" extra as an array, one element per message part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});
	}
}
