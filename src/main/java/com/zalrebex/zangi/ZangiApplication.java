package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.zalrebex.zangi.core.messaging.StoragePaths;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base application of the engine: keeps the application context for code that has none, the
 * executor that runs background work off the main thread, and the activity in front.
 */
public class ZangiApplication extends Application {

	private static Context sContext;
	private static final ExecutorService sMainExecutor = Executors.newSingleThreadExecutor();
	private static Activity sCurrentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		sCurrentActivity = null;
		StoragePaths.init(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				sCurrentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (sCurrentActivity == activity) {
					sCurrentActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static Context getContext() {
		return sContext;
	}

	public static ExecutorService getMainExecutorService() {
		return sMainExecutor;
	}

	public static ExecutorService getMainTaskExecutor() {
		return sMainExecutor;
	}

	/** The phone's model and Android version, as the support log names them. */
	public static String getModelSDKString() {
		return android.os.Build.MODEL + " SDK " + android.os.Build.VERSION.SDK_INT;
	}

	public static boolean isXiaomi() {
		return "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}

	public static boolean isHuawei() {
		return "Huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}

	/** The activity in front, or null while the app is in the background. */
	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	public static boolean isAppInBackground() {
		return sCurrentActivity == null;
	}

	public static boolean isDeviceScreenOn() {
		return ((PowerManager) sContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The message files live in the app's own folders, which need no permission. */
	public static boolean haveStoragePermission(Activity activity, boolean ask) {
		return true;
	}
}
