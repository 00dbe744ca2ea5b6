package com.zalrebex.bipmeapp.utils;

import android.content.Context;

import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.UUID;

/**
 * Stand-in for the push registration with Google's messaging service, which is not here: the
 * device gets a made-up registration id once, which is registered with the app's service.
 */
public final class SessionHelper {

	private static String registrationId;

	private SessionHelper() {
	}

	public static void register(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (registrationId == null) {
						registrationId = "device-" + UUID.randomUUID();
					}
					ZangiServiceClient.getInstance().registerPushNotification(registrationId,
							context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
							String.valueOf(android.os.Build.VERSION.SDK_INT));
				} catch (Exception e) {
					AppLogger.error(SessionHelper.class.getSimpleName(), e.getMessage());
				}
			}
		}, "push registration").start();
	}
}
