package com.zalrebex.bipmeapp.screens.sms.gallery.model;

import java.util.ArrayList;

/** An album (media store bucket) and its photos, newest first; the first is its cover. */
public class AlbumEntry {

	public long bucketId;
	public String bucketName;
	public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

	public AlbumEntry(long bucketId, String bucketName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}

	public PhotoEntry getCoverPhoto() {
		return photos.isEmpty() ? null : photos.get(0);
	}
}
