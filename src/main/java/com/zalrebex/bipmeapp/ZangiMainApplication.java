/*
 * Sets up crash reporting before the base application starts, and creates one analytics tracker
 * per tracker type on first request. It relays low-memory events as an app broadcast. It also sets
 * the launcher badge to the unread message count plus the missed call count.
 */
package com.zalrebex.bipmeapp;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.crashreport.sdk.CrashReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ZangiMainApplication extends ZangiApplication {

	private static final String TAG = ZangiMainApplication.class.getCanonicalName();
	private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
	private static final int MINT_LOG_LINES_COUNT = 1000;

	public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER }
	private Map<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();
	
	public ZangiMainApplication() {
		AppLogger.debug(TAG, "AppMainApplication");
	}
	
	@Override
	public void onCreate() {
        try {
            // Loading AsyncTask here runs its static initialisation on the main thread before
            // other code can touch it. Any failure in doing so is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) { }
        
        // Crash reporting is set up before super.onCreate, so it is already active while the base
        // application initialises. Up to 1000 log lines are kept.
        CrashReporter.init(this, MINT_API_KEY);
		CrashReporter.enableLogging(true);
		CrashReporter.setLogLinesCount(MINT_LOG_LINES_COUNT);
		super.onCreate();
	}
	
	/**
	 * Each tracker is created once, from the app_tracker config for APP_TRACKER and from
	 * global_tracker for any other type, and is reused after that. The method is synchronized, so
	 * two threads can't create duplicate trackers for one type.
	 */
	public synchronized Tracker getTracker(TrackerType trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == ZangiMainApplication.TrackerType.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			}
			else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		sendBroadcast(new Intent("com.zalrebex.bipmeapp.APPLICATION_LOW_MEMORY"));
		AppLogger.error(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
	}
	
	/**
	 * A null context is skipped. The count is worked out later on the main executor: for example,
	 * 3 unread messages and 2 missed calls give a badge of 5. A missing missed-call setting counts
	 * as 0. The try block covers only submitting the task, not the work inside it.
	 */
	public static void setAppIconBadge(final Context context) {
        if (context != null) {
            try {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int badgesNumber = ZangiEngine.getInstance().getMessagingService().getUnreadMessageCount() + ZangiEngine.getInstance().getSettings().getInt(AppConstants.MISSED_CALL_COUNT, 0);
                        ShortcutBadger.applyCount(context, badgesNumber);
                        AppLogger.debug(TAG, "badge set to " + String.valueOf(badgesNumber));
                    }
                };
                getMainExecutorService().execute(runnable);
            } catch (Exception e) {
                AppLogger.error(TAG, e.getMessage());
            }
        }
    }
}
