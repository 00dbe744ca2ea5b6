package com.zalrebex.zangi.core.messaging;

import com.zalrebex.zangi.core.model.contact.Profile;

/** The name shown for a user: the profile's name when there is one, else the fallback. */
public final class NameFormatter {

	private NameFormatter() {
	}

	public static String format(String name, String fallback) {
		return name != null && name.trim().length() > 0 ? name.trim() : fallback;
	}

	public static String getDisplayName(Profile profile, String fallback) {
		return format(profile == null ? null : profile.getFullName(), fallback);
	}
}
