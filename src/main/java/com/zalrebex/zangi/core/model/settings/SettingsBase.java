package com.zalrebex.zangi.core.model.settings;

import java.io.Serializable;

/** The common part of a settings record (for a sticker group: whether it is downloaded, hidden, and its id). */
public abstract class SettingsBase implements Serializable {

	private boolean downloaded;
	private boolean hidden;
	private long bucketId;

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public long getBucketId() {
		return bucketId;
	}

	public void setBucketId(long bucketId) {
		this.bucketId = bucketId;
	}
}
