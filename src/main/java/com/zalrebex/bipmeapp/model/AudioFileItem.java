/*
 * Holds one audio file's details as plain strings, filled through setters and never checked or
 * converted, so any of them may stay null. id and duration can be set but have no getters, so only
 * artist, title, path, display name and size can be read back.
 */
package com.zalrebex.bipmeapp.model;

/** A music file of the device, as the media store describes it. */
public class AudioFileItem {

	private String id;
	private String artist;
	private String title;
	private String path;
	private String displayName;
	private String duration;
	private String size;

	public void setId(String id) {
		this.id = id;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
