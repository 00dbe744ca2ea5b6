package com.zalrebex.zangi.core.model.sms;

/** A seen receipt as sent: the message's sender and its id. */
public class MessageSeen {

	private String from;
	private String msgId;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
