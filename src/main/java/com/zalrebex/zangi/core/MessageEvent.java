package com.zalrebex.zangi.core;

/** One event of the chat engine: its kind and its JSON payload. */
public class MessageEvent {

	private final ChatEventType eventType;
	private final InstMessageType instMessageType;
	private final String message;

	public MessageEvent(ChatEventType eventType, InstMessageType instMessageType, String message) {
		this.eventType = eventType;
		this.instMessageType = instMessageType;
		this.message = message;
	}

	public ChatEventType getEventType() {
		return eventType;
	}

	/** The kind of an instant message or of its result; null for other events. */
	public InstMessageType getInstMessageType() {
		return instMessageType;
	}

	public String getMessage() {
		return message;
	}
}
