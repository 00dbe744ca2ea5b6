package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** Contacts as the service keeps them, with the time of the sync that returned them. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {

	private List<ZangiContact> contacts;
	private long lastsync;

	public List<ZangiContact> getContacts() {
		return contacts;
	}

	public void setContacts(List<ZangiContact> contacts) {
		this.contacts = contacts;
	}

	public long getLastsync() {
		return lastsync;
	}

	public void setLastsync(long lastsync) {
		this.lastsync = lastsync;
	}
}
