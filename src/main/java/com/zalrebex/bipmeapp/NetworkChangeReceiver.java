/*
 * Reacts to any broadcast it receives, whatever its action, by sending two heartbeat broadcasts
 * two seconds later. The send is logged as a GCM heartbeat.
 */
package com.zalrebex.bipmeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.util.AppLogger;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The handler is bound to the thread running onReceive, and the 2000 ms delay is counted
		// from there. onReceive itself returns at once.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
				context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
				AppLogger.info(TAG, "GCM HeartBeat sent");
			}
		};
		handler.postDelayed(runnable, 2000);
	}
}
