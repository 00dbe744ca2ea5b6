package com.zalrebex.bipmeapp.listeners;

/** A picked item (a number, or a contact's id). */
public interface ClickCallback {
	void onClicked(Object item);
}
