package com.crashreport.sdk;

import android.content.Context;

/**
 * Stand-in for the crash-report SDK, which no registry serves: it keeps what the app sets up
 * (key, logging, log lines) and sends nothing anywhere.
 */
public final class CrashReporter {

	private static String apiKey;
	private static boolean loggingEnabled;
	private static int logLinesCount;

	private CrashReporter() {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void enableLogging(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void setLogLinesCount(int count) {
		logLinesCount = count;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public static int getLogLinesCount() {
		return logLinesCount;
	}
}
