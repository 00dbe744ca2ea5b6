package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native VoIP engine and its call server, which can't be had here (a device-like
 * host): it registers the user, places a call to a number and ends it on hang-up. A test's own
 * call plays the other side: incomingCall rings the user from a number, remoteHangUp ends that
 * call from the other side.
 */
public final class CallEngine {

	/** What the engine tells the app. */
	public interface Listener {
		void onRegistered(boolean registered);

		void onIncomingCall(String number);

		void onCallEnded(String number, boolean answered);
	}

	private static volatile Listener listener;
	private static final Set<String> calls = ConcurrentHashMap.newKeySet();
	private static final Set<String> answered = ConcurrentHashMap.newKeySet();

	private CallEngine() {
	}

	public static void setListener(Listener callListener) {
		listener = callListener;
	}

	/**
	 * Registers the user with the call server (any non-empty user is accepted). The server's answer
	 * comes after the request has gone out, on the main thread.
	 */
	public static void register(final String user) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegistered(user != null && user.length() > 0);
				}
			}
		});
	}

	/** Places a call; the other side answers at once. */
	public static boolean call(String number) {
		calls.add(number);
		answered.add(number);
		return true;
	}

	/** Ends the call from this side. */
	public static void hangUp(String number) {
		end(number);
	}

	/** The other side calls the user. */
	public static void incomingCall(String number) {
		calls.add(number);
		if (listener != null) {
			listener.onIncomingCall(number);
		}
	}

	/** The other side ends the call. */
	public static void remoteHangUp(String number) {
		end(number);
	}

	private static void end(String number) {
		if (calls.remove(number) && listener != null) {
			listener.onCallEnded(number, answered.remove(number));
		}
	}
}
