package com.zalrebex.zangi;

import android.content.Context;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.core.conversation.db.DatabaseProvider;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.ConfigurationService;

/**
 * The app's service locator: one instance per application (AppContainer), holding the engine and
 * the services that every accessor name hands out.
 */
public class AppComponents {

	private static AppComponents sInstance;

	private final Context context;
	private final ConfigurationService configurationService;
	private final ChatStorage chatStorage;
	private final ZangiEngine engine;

	protected AppComponents(Context context) {
		this.context = context;
		configurationService = new ConfigurationService(context);
		// A new application opens its own database.
		DatabaseProvider.closeDatabases();
		chatStorage = new ChatStorage(context);
		engine = new ZangiEngine(this);
	}

	/** The locator of the running application; a new application gets a new one. */
	public static synchronized AppComponents getInstance() {
		Context context = ZangiApplication.getContext();
		if (sInstance == null || sInstance.context != context) {
			sInstance = new AppContainer(context);
		}
		return sInstance;
	}

	public static AppComponents getDefault() {
		return getInstance();
	}

	public Context getContext() {
		return context;
	}

	public ZangiEngine getEngine() {
		return engine;
	}

	public ConfigurationService getConfigurationService() {
		return configurationService;
	}

	public ConfigurationService getConfigService() {
		return configurationService;
	}

	public ChatStorage getChatStorage() {
		return chatStorage;
	}
}
