package com.zalrebex.zangi.core.filetransfer;

import java.io.File;

/** Where one file moves: its S3 bucket and key, the local file, and whether it is private. */
public class FileTransferInfo {

	private String bucket;
	private String key;
	private File file;
	private boolean isPrivate;

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
}
