/*
 * A serializable value for one call in the recent list; only id has a setter, and every other
 * field is fixed at construction.
 */
package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

/** One call of the recent calls: number, time, duration and whether it was outgoing, missed or video. */
public class RecentItem implements Serializable {

	/** Call kinds. */
	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;
	public static final int MISSED = 2;

	/**
	 * Stays 0 until setId assigns it, as it does with the no-argument constructor.
	 */
	private long id;
	private String number;
	private long date;
	private long duration;
	/**
	 * One of OUTGOING, INCOMING or MISSED (0, 1 or 2); the constructor does not check the range.
	 */
	private int type;
	private boolean video;

	public RecentItem() {
	}

	public RecentItem(String number, long date, long duration, int type, boolean video) {
		this.number = number;
		this.date = date;
		this.duration = duration;
		this.type = type;
		this.video = video;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public long getDate() {
		return date;
	}

	public long getDuration() {
		return duration;
	}

	public int getType() {
		return type;
	}

	public boolean isVideo() {
		return video;
	}
}
