package com.zalrebex.bipmeapp.screens.sms.gallery.actions;

/** What the gallery is opened for (passed to it under "DESTINATION_ENUM_KEY"). */
public enum GalleryDestination {
	SELECT_IMAGE_AND_VIDEO, SELECT_IMAGE, SELECT_VIDEO, SELECT_DOCUMENT, SELECT_MEDIA_FILE, SELECT_IMAGE_FOR_PROFILE,
	ADD_DESCRIPTION_TO_IMAGE, ADD_DESCRIPTION_TO_VIDEO
}
