package com.zalrebex.zangi.core.signal;

/** The calls' signalling state. */
public final class SignalingEngine {

	private static volatile boolean busy;

	private SignalingEngine() {
	}

	/** True while a call is being set up or is running. */
	public static boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean isBusy) {
		busy = isBusy;
	}
}
