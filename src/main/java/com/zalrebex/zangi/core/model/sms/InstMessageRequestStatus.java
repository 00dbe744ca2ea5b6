package com.zalrebex.zangi.core.model.sms;

/** A request about one user (its status, or our typing to it). */
public class InstMessageRequestStatus {

	private final String jid;

	public InstMessageRequestStatus(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}
}
