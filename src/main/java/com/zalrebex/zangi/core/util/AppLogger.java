package com.zalrebex.zangi.core.util;

import android.util.Log;

/** Thin wrapper of android.util.Log; a null message (e.getMessage()) is logged as "null". */
public final class AppLogger {

	private AppLogger() {
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void info(String tag, String message, Throwable t) {
		Log.i(tag, String.valueOf(message), t);
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void error(String tag, String message, Throwable t) {
		Log.e(tag, String.valueOf(message), t);
	}

	/** The file that a support log is attached from; this logger writes to logcat only. */
	public static String getLogFilePath() {
		return com.zalrebex.zangi.core.messaging.StoragePaths.FILES_DIR + "zangi.log";
	}
}
