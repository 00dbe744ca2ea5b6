package com.zalrebex.bipmeapp.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.io.Serializable;

/** A video of the device's media store; two entries of one file are equal. */
public class VideoEntry implements MediaEntry, Serializable {

	public long videoId;
	public long bucketId;
	public String bucketName;
	public long dateTaken;
	public String path;
	private long duration;

	public VideoEntry(String path) {
		this.path = path;
	}

	@Override
	public MediaType getType() {
		return MediaType.VIDEO_ENTRY;
	}

	/** Its length in milliseconds. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VideoEntry && String.valueOf(path).equals(((VideoEntry) o).path);
	}

	@Override
	public int hashCode() {
		return String.valueOf(path).hashCode();
	}
}
