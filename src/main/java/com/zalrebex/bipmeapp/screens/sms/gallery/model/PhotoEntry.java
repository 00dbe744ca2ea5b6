package com.zalrebex.bipmeapp.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.io.Serializable;

/** A photo of the device's media store; two entries of one file are equal. */
public class PhotoEntry implements MediaEntry, Serializable {

	public long imageId;
	public long bucketId;
	public String bucketName;
	public long dateTaken;
	public int orientation;
	public String path;

	@Override
	public MediaType getType() {
		return MediaType.PHOTO_ENTRY;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PhotoEntry && String.valueOf(path).equals(((PhotoEntry) o).path);
	}

	@Override
	public int hashCode() {
		return String.valueOf(path).hashCode();
	}
}
