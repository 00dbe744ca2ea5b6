package com.zalrebex.zangi.core.util;

/** Keys and actions shared by the app's screens, services and receivers. */
public final class AppConstants {

	private AppConstants() {
	}

	/** Settings key of the count of missed calls not yet seen. */
	public static final String missedCallsTitle = "com.zalrebex.bipmeapp.MISSED_CALLS_TITLE";
	/** Extra key of the 4-digit pin found in a verification SMS. */
	public static final String pinCodeFromSmsAction = "com.zalrebex.bipmeapp.PIN_CODE_FROM_SMS";
	/** Extra key of the action that a notification's tap asks for (NavigationManagerActivity's ACTION_*). */
	public static final String zangiAction = "com.zalrebex.bipmeapp.ZANGI_ACTION";
	/** Extra key of the MsgNotification that an unread-message notification carries. */
	public static final String unreadMsgAction = "com.zalrebex.bipmeapp.UNREAD_MSG";
	/** Settings key of the time of the last contacts sync with the server (also its field). */
	public static final String lastSyncTimeKey = "lastsync";
	/**
	 * Settings key of the service host ("http://host:port") that the service client sends its
	 * requests to in place of the hosts that its URLs name; unset, the URLs are used as they are.
	 */
	public static final String serviceHostKey = "com.zalrebex.bipmeapp.SERVICE_HOST";
	/** Whether registration and verification go through the reseller API. */
	public static final boolean USE_RESELLER_API = false;
	/** Settings key of the S3 endpoint ("http://host:port") of the message files; unset, S3's own. */
	public static final String s3EndpointKey = "com.zalrebex.bipmeapp.S3_ENDPOINT";
	/** The S3 account of the message files (placeholders; set the app's own). */
	public static final String awsAccessKeyId = "YOUR_AWS_ACCESS_KEY_ID";
	public static final String awsSecretKey = "YOUR_AWS_SECRET_KEY";
}
