/*
 * Keeps up to MAX recent sticker ids in the configuration service as one comma-joined string, and
 * serves them as this fragment's stickers.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.content.Context;

import com.zalrebex.zangi.AppComponents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stickers sent lately, newest first. */
public class RecentStickersFragment extends StickersFragment {

	private static final String RECENT_KEY = "com.zalrebex.bipmeapp.RECENT_STICKERS";
	private static final int MAX = 24;

	/** Keeps the sticker at the front of the recent ones. */
	static void remember(Context context, String sticker) {
		List<String> recent = recent();
		// Removing before inserting at the front moves a repeat to the front instead of listing it
		// twice, and the list is then cut to MAX. For example, a stored "b,a," with "a" remembered
		// becomes "a,b,".
		recent.remove(sticker);
		recent.add(0, sticker);
		StringBuilder text = new StringBuilder();
		for (String s : recent.subList(0, Math.min(MAX, recent.size()))) {
			text.append(s).append(',');
		}
		AppComponents.getInstance().getConfigurationService().putString(RECENT_KEY, text.toString(), true);
	}

	private static List<String> recent() {
		String stored = AppComponents.getInstance().getConfigurationService().getString(RECENT_KEY, "");
		List<String> recent = new ArrayList<String>();
		// An empty store splits into one empty string, which the length check skips, so the result
		// is an empty list.
		for (String s : Arrays.asList(stored.split(","))) {
			if (s.length() > 0) {
				recent.add(s);
			}
		}
		return recent;
	}

	@Override
	protected List<String> stickers() {
		return recent();
	}
}
