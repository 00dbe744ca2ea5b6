package com.zalrebex.bipmeapp.screens.phone;

/** The state of the calling screen that other screens look at. */
public final class CallScreen {

	/** True during a video call. */
	public static volatile boolean isVideoCall;

	private CallScreen() {
	}
}
