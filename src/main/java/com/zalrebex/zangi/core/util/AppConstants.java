package com.zalrebex.zangi.core.util;

/** Keys and actions shared by the app's screens, services and receivers. */
public final class AppConstants {

	private AppConstants() {
	}

	/** Settings key of the count of missed calls not yet seen. */
	public static final String MISSED_CALL_COUNT = "com.zalrebex.bipmeapp.MISSED_CALLS_TITLE";
	/** Extra key of the 4-digit pin found in a verification SMS. */
	public static final String pinCodeFromSmsExtra = "com.zalrebex.bipmeapp.PIN_CODE_FROM_SMS";
	/** Extra key of the action that a notification's tap asks for (NavigationManagerActivity's ACTION_*). */
	public static final String zangiAction = "com.zalrebex.bipmeapp.ZANGI_ACTION";
	/** Extra key of the MsgNotification that an unread-message notification carries. */
	public static final String unreadMsgExtra = "com.zalrebex.bipmeapp.UNREAD_MSG";
	/** Extra key of a boolean asking to clear the chat notification state. */
	public static final String resetChatExtra = "com.zalrebex.bipmeapp.RESET_CHAT";
	/** Broadcast showing (extra "show") a chat (extra c_jid) over a video call. */
	public static final String showChatInVideoCallAction = "com.zalrebex.bipmeapp.SHOW_CHAT_IN_VIDEO_CALL";
	public static final String SHOW_CHAT_IN_VIDEO_CALL = showChatInVideoCallAction;
	/** Action of the intent that opens the home screen at a tab. */
	public static final String currentTabAction = "com.zalrebex.bipmeapp.CURRENT_TAB";
	/** Settings flags: the language was changed; the status icon shows; the dial pad is open. */
	public static final String isLanguageChangeKey = "com.zalrebex.bipmeapp.IS_LANGUAGE_CHANGED";
	public static final String showStatusIconKey = "com.zalrebex.bipmeapp.SHOW_STATUS_ICON";
	public static final String numpadOpenKey = "com.zalrebex.bipmeapp.NUMPAD";
	/** Broadcast asking a screen to call a number (extra CALL_PHONE_NUMBER, CHECK_NUMBER_EXTRA). */
	public static final String CALL_NUMBER_ACTION = "com.zalrebex.bipmeapp.CALL_NUMBER";
	public static final String CHECK_NUMBER_EXTRA = "com.zalrebex.bipmeapp.CHECK_NUMBER";
	/** Broadcast of a finished download. */
	public static final String DOWNLOAD_COMPLETE_ACTION = "com.zalrebex.bipmeapp.DOWNLOAD_COMPLETE";
	/** Settings: the chat list at the left of the chat; the soft keyboard's height. */
	public static final String CHAT_LIST_ON_LEFT = "com.zalrebex.bipmeapp.CHAT_LIST_ON_LEFT";
	public static final String KEYBOARD_HEIGHT = "com.zalrebex.bipmeapp.KEYBOARD_HEIGHT";
	/** Setting: signal messages of other chats than the open one. */
	public static final String NOTIFY_OTHER_CHAT_MESSAGES = "com.zalrebex.bipmeapp.NOTIFY_OTHER_CHAT_MESSAGES";
	/** Whether a message to a number without the app may go out as an SMS. */
	public static final boolean SEND_SMS_TO_NOT_ZANGI = true;
	/** Key of the recent-calls group handed to its screen. */
	public static final String recentGroupExtra = "com.zalrebex.bipmeapp.RECENT_GROUP";
	/** Stickers: enabled; the recent tab; the id of the default group; settings and broadcasts. */
	public static final boolean stickersFeatureEnabled = true;
	public static final boolean recentStickersEnabled = true;
	public static final long defaultStickerBucketId = -1;
	public static final String bucketRedownloadShownKey = "com.zalrebex.bipmeapp.BUCKET_REDOWNLOAD_SHOWN";
	public static final String stickerBucketReadyAction = "com.zalrebex.bipmeapp.STICKER_BUCKET_READY";
	public static final String stickerDownloadBroadcastAction = "com.zalrebex.bipmeapp.STICKER_DOWNLOAD";
	public static final String stickerFeaturedBucketCompleteAction = "com.zalrebex.bipmeapp.STICKER_FEATURED_BUCKET_COMPLETE";
	public static final String updateViewAfterDownloadAction = "com.zalrebex.bipmeapp.UPDATE_VIEW_AFTER_DOWNLOAD";
	/** In-app billing: whether it is on, and the store's public key (a placeholder). */
	public static final boolean inAppBillingEnabled = true;
	public static final String rsaPublicKey = "YOUR_PLAY_LICENSE_KEY";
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
	/** Whether the "contact joined" notification row is offered; also that setting's default. */
	public static final boolean joinNotificationFeatureEnabled = true;
	/** Settings keys of the notification screen: quick-reply popup, "contact joined" push, app language ("default" = the device's). */
	public static final String quickChatEnableKey = "com.zalrebex.bipmeapp.QUICK_CHAT_ENABLE";
	public static final String joinPushKey = "com.zalrebex.bipmeapp.JOIN_PUSH";
	public static final String languageCodeKey = "com.zalrebex.bipmeapp.LANGUAGE_CODE";
	/** What the More tab offers. */
	public static final boolean SHOW_WHY_ZANGI = true;
	public static final boolean LOW_BANDWIDTH_MODE_ENABLED = true;
	public static final boolean SHOW_BALANCE = true;
	public static final boolean STICKERS_ENABLED = stickersFeatureEnabled;
	public static final boolean CALL_FORWARDING_ENABLED = true;
	public static final boolean BALANCE_LAYOUT_ENABLED = true;
	public static final boolean CREDIT_PURCHASE_ENABLED = inAppBillingEnabled;
	public static final boolean CHANGE_LANGUAGE_ENABLED = true;
	/** Settings keys of the More tab: sticker guide shown, the two network modes, the balance's currency. */
	public static final String STICKERS_GUIDE_SHOW = "com.zalrebex.bipmeapp.STICKERS_GUIDE_SHOW";
	public static final String turnOnVoipBlockingKey = "com.zalrebex.bipmeapp.TURN_ON_VOIP_BLOCKING";
	public static final String turnOnLowBandwidthModeKey = "com.zalrebex.bipmeapp.TURN_ON_LOW_BANDWIDTH_MODE";
	public static final String currencyCodeValueKey = "com.zalrebex.bipmeapp.CURRENCY_CODE";
	/** Settings key of the text size the user picked (a font scale such as "1.15"). */
	public static final String fontScaleKey = "com.zalrebex.bipmeapp.FONT_SCALE";
}
