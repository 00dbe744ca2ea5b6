package com.zalrebex.zangi.core.util;

/** Keys and actions shared by the app's screens, services and receivers. */
public final class AppConstants {

	private AppConstants() {
	}

	/** Settings key of the count of missed calls not yet seen. */
	public static final String missedCallsTitle = "com.zalrebex.bipmeapp.MISSED_CALLS_TITLE";
	/** Extra key of the 4-digit pin found in a verification SMS. */
	public static final String pinCodeFromSmsAction = "com.zalrebex.bipmeapp.PIN_CODE_FROM_SMS";
}
