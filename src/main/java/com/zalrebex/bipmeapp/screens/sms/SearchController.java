package com.zalrebex.bipmeapp.screens.sms;

/** Search in the open chat: a key, the hits before and after, and its end. */
interface SearchController {

	/** Searches the key (submit: the user asked for it). */
	void setCurrentSearchKey(String key, boolean submit);

	void searchPrevious();

	void searchNext();

	void cancelAll();
}
