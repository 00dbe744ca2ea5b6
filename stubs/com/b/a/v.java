package com.b.a;

import android.util.Log;

/** The crash-report SDK's event log, whose stand-in writes the events to the app's log. */
public final class v {

	private v() {
	}

	public static void a(String event, x level) {
		Log.println(level == x.Error ? Log.ERROR : level == x.Warning ? Log.WARN : Log.INFO, "events", event);
	}
}
