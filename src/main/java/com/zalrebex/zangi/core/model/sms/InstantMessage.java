package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An instant message of the chat engine: a seen receipt (from, msgId), typing, or a user's online
 * status (status 1 online, 0 offline with the last activity, 2 unknown).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstantMessage implements Serializable {

	private String from;
	private String alias;
	private String msgId;
	private int status;
	private long lastActivity;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}
}
