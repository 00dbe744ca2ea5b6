/*
 * The contract the gallery's screens use to reach their host. It covers where they send and
 * whether that is a group, the action bar title and bottom bar, and moving to another screen by
 * GalleryAction with data keyed by GalleryExtra. It also covers the photo selection with its limit
 * and the listeners notified when the selection changes.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery.callbacks;

import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;

import java.util.HashMap;
import java.util.List;

/** The gallery as its screens use it: where it sends, its selection and its navigation. */
public interface GalleryListener {

	GalleryDestination getDestinationType();

	boolean isForGroup();

	String getDestinationNumber();

	void setActionBarTitle(int resId);

	void setBottomSelectionViewVisibility(boolean visible);

	void show(GalleryAction action, HashMap<GalleryExtra, Object> extras);

	boolean addSelectedImage(PhotoEntry photo);

	void removeSelectedImage(PhotoEntry photo);

	int getMaxSelectionCount();

	void registerUpdateEvent(ItemUpdateListener listener);

	void unregisterUpdateEvent(ItemUpdateListener listener);

	List<PhotoEntry> getSelectedImages();

	int getSelectedImagesCount();
}
