package com.zalrebex.bipmeapp;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.MessagingEngine;

/** The app's engine: starts the services and hands them out. One per application, held by the locator. */
public class ZangiEngine {

	private final AppComponents components;
	private MessagingEngine messagingService;

	public ZangiEngine(AppComponents components) {
		this.components = components;
	}

	public static ZangiEngine getInstance() {
		return AppComponents.getInstance().getEngine();
	}

	public MessagingEngine getMessagingService() {
		return messagingService;
	}

	public ConfigurationService getSettings() {
		return components.getConfigurationService();
	}
}
