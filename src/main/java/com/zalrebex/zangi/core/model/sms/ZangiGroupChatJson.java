/*
 * Holds a chat group in the form Jackson maps to and from the server's JSON, the getters and
 * setters naming the keys. Unknown keys in incoming JSON are ignored. toJsonString turns an
 * instance into text with a new ObjectMapper.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/** A group as the chat server sends and takes it: room, title, description, members and owners. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiGroupChatJson {

	private int type;
	private String roomUid;
	private String title;
	private String description;
	private long avatarSize;
	/**
	 * Members and owners start as empty mutable lists, so a new group serializes them as [] and
	 * can be added to at once. The setters store the list they are given, null included.
	 */
	private List<String> members = new ArrayList<String>();
	private List<String> owners = new ArrayList<String>();

	/** The JSON text, or null when it cannot be written. */
	public static String toJsonString(ZangiGroupChatJson group) {
		try {
			return new ObjectMapper().writeValueAsString(group);
		} catch (Exception e) {
			// Every serialization failure ends here, so callers get null rather than an exception.
			return null;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRoomUid() {
		return roomUid;
	}

	public void setRoomUid(String roomUid) {
		this.roomUid = roomUid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getAvatarSize() {
		return avatarSize;
	}

	public void setAvatarSize(long avatarSize) {
		this.avatarSize = avatarSize;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	public List<String> getOwners() {
		return owners;
	}

	public void setOwners(List<String> owners) {
		this.owners = owners;
	}
}
