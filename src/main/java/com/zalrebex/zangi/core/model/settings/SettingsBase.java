package com.zalrebex.zangi.core.model.settings;

import java.io.Serializable;

/** The common part of a settings record (for a sticker group: whether it is downloaded, hidden, and its id). */
public abstract class SettingsBase implements Serializable {

	private boolean id;
	private boolean memberJid;
	private long role;

	public boolean getId() {
		return id;
	}

	public void setId(boolean id) {
		this.id = id;
	}

	public boolean getMemberJid() {
		return memberJid;
	}

	public void setMemberJid(boolean memberJid) {
		this.memberJid = memberJid;
	}

	public long getRole() {
		return role;
	}

	public void setRole(long role) {
		this.role = role;
	}
}
