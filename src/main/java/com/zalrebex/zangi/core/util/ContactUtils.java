package com.zalrebex.zangi.core.util;

import android.content.Context;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/** Contacts completed from the phone book. */
public final class ContactUtils {

	private ContactUtils() {
	}

	/** The contact with its numbers read from the phone book (the contact itself when it has none there). */
	public static ZangiContact fillNumbers(Context context, ZangiContact contact) {
		ZangiContact full = AppComponents.getInstance().getContactService().getContactById(contact.getExtId());
		return full != null ? full : contact;
	}
}
