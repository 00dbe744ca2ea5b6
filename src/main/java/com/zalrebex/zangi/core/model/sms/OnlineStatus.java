package com.zalrebex.zangi.core.model.sms;

/** The own online status as sent to the chat engine. */
public class OnlineStatus {

	private final boolean status;

	public OnlineStatus(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}
}
