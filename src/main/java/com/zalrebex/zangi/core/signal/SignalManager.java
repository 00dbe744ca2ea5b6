package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventTypes;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.CallEngine;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls as the app sees them, over the call engine: registration, the calls in progress and
 * their ends, which go into the recent calls (an unanswered incoming one as missed).
 */
public class SignalManager implements CallEngine.Listener {

	private static final List<String> activeCalls = new CopyOnWriteArrayList<String>();

	private final Context context;
	private final Map<String, Long> started = new ConcurrentHashMap<String, Long>();
	private final Map<String, Boolean> incoming = new ConcurrentHashMap<String, Boolean>();
	private volatile boolean registered;

	public SignalManager(Context context) {
		this.context = context;
		CallEngine.setListener(this);
	}

	/** Registers the user with the call server; the answer is broadcast as a registration change. */
	public void register(String user) {
		CallEngine.register(user);
	}

	/** Registered with the call server. */
	public boolean isRegistered() {
		return registered;
	}

	@Override
	public void onRegistered(boolean ok) {
		registered = ok;
		context.sendBroadcast(new Intent("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED").putExtra(ZangiEventArgs.EXTRA_ARGS,
				new ZangiRegistrationEventArgs(ok ? ZangiRegistrationEventTypes.REGISTRATION_OK : ZangiRegistrationEventTypes.REGISTRATION_NOK)));
	}

	public static boolean hasActiveCall() {
		return !activeCalls.isEmpty();
	}

	public static int getActiveCallCount() {
		return activeCalls.size();
	}

	/** The numbers of the calls in progress. */
	public static List<String> getActiveCalls() {
		return Collections.unmodifiableList(activeCalls);
	}

	/** Places a call to the number; the call (its number), or null. */
	public Object makeCall(String number) {
		if (number == null || number.length() == 0 || !CallEngine.call(number)) {
			return null;
		}
		callStarted(number, false);
		return number;
	}

	/** Ends the call with the number. */
	public void hangUp(String number) {
		CallEngine.hangUp(number);
	}

	@Override
	public void onIncomingCall(String number) {
		callStarted(number, true);
	}

	private void callStarted(String number, boolean isIncoming) {
		activeCalls.add(number);
		started.put(number, System.currentTimeMillis());
		incoming.put(number, isIncoming);
		SignalingEngine.setBusy(true);
	}

	/** The call went into the recent calls; an unanswered incoming one is a missed call. */
	@Override
	public void onCallEnded(String number, boolean answered) {
		activeCalls.remove(number);
		SignalingEngine.setBusy(!activeCalls.isEmpty());
		Long start = started.remove(number);
		boolean wasIncoming = Boolean.TRUE.equals(incoming.remove(number));
		long now = System.currentTimeMillis();
		int type = !wasIncoming ? RecentItem.OUTGOING : answered ? RecentItem.INCOMING : RecentItem.MISSED;
		long begin = start == null ? now : start;
		AppComponents.getInstance().getRecentService().addRecent(new RecentItem(number, begin, answered ? now - begin : 0, type, false));
		if (type == RecentItem.MISSED) {
			ConfigurationService settings = AppComponents.getInstance().getConfigurationService();
			settings.putInt(AppConstants.MISSED_CALL_COUNT, settings.getInt(AppConstants.MISSED_CALL_COUNT, 0) + 1, true);
			AppComponents.getInstance().getNotificationService().notifyMissedCall(number);
			ZangiMainApplication.setAppIconBadge(context);
		}
		context.sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
		context.sendBroadcast(new Intent("com.zalrebex.bipmeapp.UPDATE_RECENT_LIST_UI_KEY"));
	}

	/**
	 * Whether the gallery picks one item only instead of many; nothing asks for that (a profile
	 * image has a destination of its own), so it picks many.
	 */
	public static boolean isSingleSelectionMode() {
		return false;
	}

	public static boolean isSingleMediaSelection() {
		return isSingleSelectionMode();
	}
}
