package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users' profiles known to the app, by number. */
public class ProfileService {

	private final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();

	/** The profile of a number or jid, or null when it has not been loaded. */
	public Profile getProfile(String user) {
		return user == null ? null : profiles.get(PhoneUtils.removeDomain(user));
	}

}
