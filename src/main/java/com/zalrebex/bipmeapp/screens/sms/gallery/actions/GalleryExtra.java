package com.zalrebex.bipmeapp.screens.sms.gallery.actions;

/** Keys of the data handed to a gallery screen. */
public enum GalleryExtra {
	PHOTOS, VIDEOS, VIDEO_ITEM, IMAGE_PATH
}
