package com.zalrebex.bipmeapp.navigation;

/** What the home screen shows when it is opened from a notification. */
public enum NavigationType {
	SHOW_CHAT, SHOW_CONTACT
}
