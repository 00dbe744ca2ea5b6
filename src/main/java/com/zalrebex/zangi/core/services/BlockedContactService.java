/*
 * Keeps the blocked numbers, digits only, as one comma-separated string in the configuration
 * service. Every call re-reads and parses that string, and block and unblock rewrite it whole, so
 * the instance holds no state.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.AppComponents;

import java.util.HashSet;
import java.util.Set;

/** The numbers the user blocked, kept in the settings store. */
public class BlockedContactService {

	private static final String BLOCKED_KEY = "com.zalrebex.bipmeapp.BLOCKED_NUMBERS";

	private static Set<String> blocked() {
		String stored = AppComponents.getInstance().getConfigurationService().getString(BLOCKED_KEY, "");
		Set<String> numbers = new HashSet<String>();
		// save ends the string with a comma, so "111,222," splits into "111", "222" and "", and
		// the length check drops the empty piece.
		for (String number : stored.split(",")) {
			if (number.length() > 0) {
				numbers.add(number);
			}
		}
		return numbers;
	}

	/** The blocked number (digits), or null when the number is not blocked. */
	public String findBlocked(String number) {
		// Only digits are compared, so "+1 (11)" matches a stored "111". Null becomes "", which is
		// never in the parsed set.
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		return blocked().contains(digits) ? digits : null;
	}

	public void block(String number) {
		save(number, true);
	}

	public void unblock(String number) {
		save(number, false);
	}

	private static void save(String number, boolean block) {
		Set<String> numbers = blocked();
		// number must not be null here.
		String digits = number.replaceAll("[^0-9]", "");
		if (block) {
			numbers.add(digits);
		} else {
			numbers.remove(digits);
		}
		StringBuilder text = new StringBuilder();
		for (String n : numbers) {
			text.append(n).append(',');
		}
		AppComponents.getInstance().getConfigurationService().putString(BLOCKED_KEY, text.toString(), true);
	}
}
