package com.zalrebex.bipmeapp.screens.sms.gallery.actions;

/** The gallery's screens; the name tags each screen's fragment. */
public enum GalleryAction {
	IMAGE_AND_VIDEO_TABS, IMAGE_FOLDERS, VIDEO_FOLDERS, IMAGE_THUMBNAILS, VIDEO_THUMBNAILS, FILES_DOCUMENTS, FILES_MEDIA,
	SEND_FILE, VIDEO_PREVIEW, SET_RESULT_FOR_PROFILE
}
