package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.core.conversation.db.DatabaseProvider;
import com.zalrebex.zangi.core.services.BlockedContactService;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.services.PlayerService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.signal.SignalingEngine;

/**
 * The app's service locator: one instance per application (AppContainer), holding the engine and
 * the services that every accessor name hands out.
 */
public class AppComponents {

	private static AppComponents sInstance;

	private final Context context;
	private final ConfigurationService configurationService;
	private final ChatStorage chatStorage;
	private final ContactService contactService;
	private final ProfileService profileService;
	private final BlockedContactService blockedContactService = new BlockedContactService();
	private final RecentService recentService;
	private final PlayerService playerService = new PlayerService();
	private final SignalManager signalManager;
	private final StickerService stickerService;
	private NotificationService notificationService;
	private final ZangiEngine engine;

	protected AppComponents(Context context) {
		this.context = context;
		configurationService = new ConfigurationService(context);
		// A new application opens its own database.
		DatabaseProvider.closeDatabases();
		chatStorage = new ChatStorage(context);
		contactService = new ContactService(context);
		profileService = new ProfileService();
		recentService = new RecentService(context);
		stickerService = new StickerService(context);
		signalManager = new SignalManager(context);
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

	public ChatStorage getConversationSettingsStorage() {
		return chatStorage;
	}

	/** The messaging engine under the name the gallery uses. */
	public com.zalrebex.zangi.core.services.MessagingEngine getConversationManager() {
		return engine.getMessagingService();
	}

	public ContactService getContactService() {
		return contactService;
	}

	public ContactService getContactManager() {
		return contactService;
	}

	public ProfileService getProfileService() {
		return profileService;
	}

	public ProfileService getProfileManager() {
		return profileService;
	}

	public StickerService getStickerService() {
		return stickerService;
	}

	/** The chat storage under the name the chat screen uses. */
	public ChatStorage getMessageStorage() {
		return chatStorage;
	}

	public ChatStorage getStorageService() {
		return chatStorage;
	}

	public com.zalrebex.zangi.core.services.MessagingEngine getMessagingService() {
		return engine.getMessagingService();
	}

	/** The engine, which also knows whether the phone is online. */
	public ZangiEngine getNetworkManager() {
		return engine;
	}

	public ConfigurationService getPreferenceService() {
		return getConfigurationService();
	}

	/** The engine, which knows whether the chat connection is up. */
	public ZangiEngine getConnectionService() {
		return engine;
	}

	public BlockedContactService getBlockedContactService() {
		return blockedContactService;
	}

	public RecentService getRecentService() {
		return recentService;
	}

	public PlayerService getPlayerService() {
		return playerService;
	}

	public SignalManager getSignalManager() {
		return signalManager;
	}

	/** Made on first use: it listens for the unread-message broadcasts from then on. */
	public synchronized NotificationService getNotificationService() {
		if (notificationService == null) {
			notificationService = new NotificationService(context);
		}
		return notificationService;
	}

	/** The activity in front, or null. */
	public Activity getActivity() {
		return ZangiApplication.getCurrentActivity();
	}

	public boolean isInCall() {
		return SignalingEngine.isBusy();
	}

	/** The active network, or null while offline. */
	public NetworkInfo getNetworkInfo() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
