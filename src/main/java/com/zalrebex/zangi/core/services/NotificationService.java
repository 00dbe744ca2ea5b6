/*
 * Posts system notifications for unread chat messages and for missed calls, and gives in-app sound
 * and vibration for incoming messages. The constructor loads three setting flags and registers a
 * receiver that passes each broadcast MsgNotification to notifyUnread. The flags are cached in
 * fields, so a settings change counts only after reloadSettings. Each chat's notification is
 * tagged with its conversation jid and id 1, so a newer message replaces the older one and
 * clear(jid) removes it; missed calls share one tag in the same way. On Android O and later the
 * channel is created on first use.
 */
package com.zalrebex.zangi.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * The app's notifications: one for each chat with unread messages (its tap opens the chat through
 * NavigationManagerActivity) and the in-app sound and vibration, as the notification settings say.
 */
public class NotificationService {

	/**
	 * Both kinds of notification post on this single channel id.
	 */
	private static final String CHANNEL = "messages";
	/**
	 * This is the tag of the single missed-call notification, so a new missed call replaces the
	 * previous one.
	 */
	private static final String MISSED_CALLS = "missed calls";

	private final Context context;
	private boolean sound;
	private boolean vibrate;
	private boolean preview;

	public NotificationService(Context context) {
		this.context = context;
		// The flags are read before the receiver is registered, so they are set before any
		// notification is posted. This needs AppComponents' configuration service to exist
		// already.
		reloadSettings();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// A broadcast without the extra is ignored.
				MsgNotification note = intent.getParcelableExtra(AppConstants.unreadMsgExtra);
				if (note != null) {
					notifyUnread(note);
				}
			}
		}, new IntentFilter("com.zalrebex.bipmeapp.XMPP_NOTIFICATION_UNREAD_MSG"));
	}

	/** Reads the notification settings again. */
	public void reloadSettings() {
		ConfigurationService settings = AppComponents.getInstance().getConfigurationService();
		// Each flag defaults to true when never stored, and getBoolean also accepts the text
		// "true" or "false".
		sound = settings.getBoolean("com.zalrebex.bipmeapp.MESSAGE_SOUND", true);
		vibrate = settings.getBoolean("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", true);
		preview = settings.getBoolean("com.zalrebex.bipmeapp.SHOW_PREVIEW", true);
	}

	/** The in-app signal of a message that arrived for another chat than the open one. */
	public void notifyIncomingMessage() {
		if (sound) {
			// This is the default notification sound; getRingtone may return null, and then
			// nothing plays.
			android.media.Ringtone tone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (tone != null) {
				tone.play();
			}
		}
		// The vibration lasts 200 milliseconds.
		if (vibrate) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
		}
	}

	/** Posts (or replaces) the chat's notification. */
	public void notifyUnread(MsgNotification note) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, hence the version check before looking one
		// up or creating it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Action 4 and the note itself travel to the activity so that it can open this chat.
		Intent open = new Intent().setClassName(context, "com.zalrebex.bipmeapp.NavigationManagerActivity").putExtra(AppConstants.zangiAction, 4)
				.putExtra(AppConstants.unreadMsgExtra, note).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code comes from the jid's hash, so each chat gets its own PendingIntent;
		// with a shared code, FLAG_UPDATE_CURRENT would overwrite one chat's extras with
		// another's.
		PendingIntent tap = PendingIntent.getActivity(context, note.getConversationJid().hashCode(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(note.getName())
				.setContentText(preview ? note.getMessage() : context.getString(R.string.new_message)).setContentIntent(tap).setAutoCancel(true);
		manager.notify(note.getConversationJid(), 1, builder.build());
	}

	/** The missed call's notification; its tap opens the recent calls (action 7). */
	public void notifyMissedCall(String number) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent open = new Intent().setClassName(context, "com.zalrebex.bipmeapp.NavigationManagerActivity")
				.putExtra(AppConstants.zangiAction, 7).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A fixed request code is enough here because only one missed-call notification exists at
		// a time.
		PendingIntent tap = PendingIntent.getActivity(context, 7, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.missed_call)).setContentText(number)
				.setContentIntent(tap).setAutoCancel(true);
		manager.notify(MISSED_CALLS, 1, builder.build());
	}

	/**
	 * This cancels every notification of the app, both chats and missed calls.
	 */
	public void clearAll() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * The tag and id match those used in notifyMissedCall.
	 */
	public void clearMissedCalls() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MISSED_CALLS, 1);
	}

	/** Removes the chat's notification (its messages were read). */
	public void clear(String jid) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(jid, 1);
	}
}
