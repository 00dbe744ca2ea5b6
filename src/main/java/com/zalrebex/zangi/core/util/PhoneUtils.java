package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.AppComponents;

/** Phone numbers and chat ids (jids): domains, country codes, digits. */
public final class PhoneUtils {

	private PhoneUtils() {
	}

	/** The own country code, as stored at registration ("" when unknown). */
	public static String getZipCode() {
		return AppComponents.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
	}

	/** The jid without its "@domain" part and without a "/resource"; null gives "". */
	public static String removeDomain(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		String user = at < 0 ? jid : jid.substring(0, at);
		int slash = user.indexOf('/');
		return slash < 0 ? user : user.substring(0, slash);
	}

	/** Same as removeDomain: the chat server's domain is stripped as any other. */
	public static String removeHawkDomain(String jid) {
		return removeDomain(jid);
	}

	/** The jid's number as shown: "+" and its international digits; text that is no number stays. */
	public static String toInternationalFormat(String jid) {
		String user = removeDomain(jid);
		return user.matches("\\+?[0-9]+") ? "+" + toDigitsWithoutPlus(user, getZipCode()) : user;
	}

	/** The number in international digits (see toDigitsWithoutPlus). */
	public static String formatNumber(String number, String zipCode) {
		return toDigitsWithoutPlus(number, zipCode);
	}

	public static String toE164Number(String number, String zipCode) {
		return toDigitsWithoutPlus(number, zipCode);
	}

	/** The number of a jid ("111@domain" gives "111"). */
	public static String getNumberFromJid(String jid) {
		return removeDomain(jid);
	}

	/** Done in percent, 0 while the total is unknown. */
	public static long percentOf(long done, long total) {
		return total <= 0 ? 0 : done * 100 / total;
	}

	/**
	 * The number in international digits without "+": "+" and "00" prefixes are dropped, a
	 * national number (leading 0) gets the country code. Null when no digits are left.
	 */
	public static String toDigitsWithoutPlus(String number, String zipCode) {
		if (number == null) {
			return null;
		}
		boolean international = number.trim().startsWith("+");
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return null;
		}
		if (!international && digits.startsWith("00")) {
			digits = digits.substring(2);
		} else if (!international && digits.startsWith("0") && zipCode != null && zipCode.length() > 0) {
			digits = zipCode + digits.substring(1);
		}
		return digits;
	}
}
