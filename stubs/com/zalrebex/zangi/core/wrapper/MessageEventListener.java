package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/** Receives the chat engine's events (part of the chat engine stand-in's interface). */
public interface MessageEventListener {
	void onMessageEvent(MessageEvent event);
}
