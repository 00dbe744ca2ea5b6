package com.zalrebex.zangi.core.enums;

/** What a media list entry is. */
public enum MediaType {
	CHAT_CONTACTS, PHOTO_ENTRY, VIDEO_ENTRY
}
