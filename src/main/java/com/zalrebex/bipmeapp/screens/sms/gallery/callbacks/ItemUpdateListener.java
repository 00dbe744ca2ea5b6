package com.zalrebex.bipmeapp.screens.sms.gallery.callbacks;

/** Told when a photo or video is selected (willBeAdded) or unselected. */
public interface ItemUpdateListener {
	void onItemUpdated(Object item, boolean willBeAdded);
}
