/*
 * Carries what the unread-message notification shows (group flag, name, chat jid, number, text)
 * between Android components as a Parcelable. writeToParcel writes the five fields in a fixed
 * order, and CREATOR rebuilds an instance through the private Parcel constructor, which reads them
 * back in that same order. The group flag travels as an int, 1 for true.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/** What the unread-message notification shows and the chat that its tap opens. */
public class MsgNotification implements Parcelable {

	private boolean group;
	private String name;
	private String conversationJid;
	private String number;
	private String message;

	public MsgNotification() {
	}

	private MsgNotification(Parcel in) {
		// Reads must keep writeToParcel's order: the int, then name, conversationJid, number,
		// message. Swapping two strings on one side silently swaps those fields.
		group = in.readInt() == 1;
		name = in.readString();
		conversationJid = in.readString();
		number = in.readString();
		message = in.readString();
	}

	public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
		@Override
		public MsgNotification createFromParcel(Parcel in) {
			return new MsgNotification(in);
		}

		@Override
		public MsgNotification[] newArray(int size) {
			return new MsgNotification[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(group ? 1 : 0);
		out.writeString(name);
		out.writeString(conversationJid);
		out.writeString(number);
		out.writeString(message);
	}

	@Override
	public int describeContents() {
		// 0 because no field is a file descriptor.
		return 0;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The chat's jid; setJid and getConversationJid are the one field. */
	public String getConversationJid() {
		return conversationJid;
	}

	public void setJid(String jid) {
		this.conversationJid = jid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
