package com.zalrebex.bipmeapp;

import android.app.Activity;

import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.MessagingEngine;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/** The app's engine: starts the services and hands them out. One per application, held by the locator. */
public class ZangiEngine {

	private final AppComponents components;
	private final NavigationManager navigationManager = new NavigationManager();
	private MessagingService messagingService;
	private boolean started;
	private volatile boolean loggedIn;

	public ZangiEngine(AppComponents components) {
		this.components = components;
	}

	public static ZangiEngine getInstance() {
		return AppComponents.getInstance().getEngine();
	}

	/** The one messaging service, made on first use. */
	public synchronized MessagingEngine getMessagingService() {
		if (messagingService == null) {
			messagingService = new MessagingService();
		}
		return messagingService;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Logs in to the chat server and registers with the call server. Their answers come afterwards:
	 * with the login's, the messaging service starts (its resenders and transfers) and what waited
	 * for the connection goes out.
	 */
	public synchronized boolean start() {
		if (!started) {
			started = true;
			ZangiWrapper.login(new Runnable() {
				@Override
				public void run() {
					loggedIn = getMessagingService().start2();
					initServices();
				}
			});
			components.getSignalManager().register(getSettings().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
		}
		return started;
	}

	/** Tells the services, once logged in, that the chat connection is there: what waited for it goes out. */
	public void initServices() {
		if (loggedIn && isConnected()) {
			getMessagingService().onConnected();
		}
	}

	public ConfigurationService getSettings() {
		return components.getConfigurationService();
	}

	public NavigationManager getNavigationManager() {
		return navigationManager;
	}

	/** The unread-message notifications are gone (a chat was opened from one). */
	public void clearNotificationFlag() {
		AppComponents.getInstance().getNotificationService().clearAll();
	}

	public void refreshContacts() {
		AppComponents.getInstance().getContactService().refreshContacts();
	}

	/** The missed calls were seen: their notification goes. */
	public void onMissedCallsCleared() {
		AppComponents.getInstance().getNotificationService().clearMissedCalls();
	}

	/** Whether the chat engine's connection is up. */
	public boolean isConnected() {
		return ZangiWrapper.isConnected();
	}

	/** The phone has a network. */
	public boolean isOnline() {
		return ZangiApplication.isNetworkConnected();
	}

	public boolean isBackgrounded() {
		return ZangiApplication.isAppInBackground();
	}

	public Activity getCurrentActivity() {
		return ZangiApplication.getCurrentActivity();
	}

	/** The service lost the session: log in again with the stored credentials. */
	public void handleNotLoggedIn() {
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				ZangiServiceClient.getInstance().setCookie("");
			}
		});
	}
}
