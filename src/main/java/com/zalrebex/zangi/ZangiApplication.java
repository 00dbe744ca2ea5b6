package com.zalrebex.zangi;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base application of the engine: keeps the application context for code that has none, and the
 * executor that runs background work off the main thread.
 */
public class ZangiApplication extends Application {

	private static Context sContext;
	private static final ExecutorService sMainExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	public static ExecutorService getMainExecutorService() {
		return sMainExecutor;
	}
}
