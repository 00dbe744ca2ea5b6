package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The calls' signalling as the app sees it: registration, the calls in progress, selection modes. */
public class SignalManager {

	private static final List<String> activeCalls = new CopyOnWriteArrayList<String>();
	private static volatile boolean singleSelectionMode;
	private volatile boolean registered;

	/** Registered with the call server. */
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean isRegistered) {
		registered = isRegistered;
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
		if (number == null || number.length() == 0) {
			return null;
		}
		activeCalls.add(number);
		SignalingEngine.setBusy(true);
		return number;
	}

	/** Ends the call to the number; it goes into the recent calls. */
	public void hangUp(String number, long startedAt) {
		if (activeCalls.remove(number)) {
			long now = System.currentTimeMillis();
			AppComponents.getInstance().getRecentService().addRecent(new RecentItem(number, startedAt, now - startedAt, RecentItem.OUTGOING, false));
		}
		SignalingEngine.setBusy(!activeCalls.isEmpty());
	}

	/** The gallery picks one item only (a profile image, say) instead of many. */
	public static boolean isSingleSelectionMode() {
		return singleSelectionMode;
	}

	public static boolean isSingleMediaSelection() {
		return singleSelectionMode;
	}

	public static void setSingleSelectionMode(boolean single) {
		singleSelectionMode = single;
	}
}
