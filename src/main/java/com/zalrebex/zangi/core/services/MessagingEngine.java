package com.zalrebex.zangi.core.services;

/** The messaging engine as its callers use it; MessagingService implements it. */
public interface MessagingEngine {

	/** Messages received and not yet read, in every chat. */
	int getUnreadMessageCount();
}
