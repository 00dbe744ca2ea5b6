package com.zalrebex.bipmeapp.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

/** Sizes of the screen and numbers and names as shown. */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/** The screen's width in pixels. */
	public static int measureScreen(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** The number grouped as the phone shows numbers; text that is no number stays. */
	public static String formatNumber(String number) {
		if (number == null) {
			return "";
		}
		String formatted = PhoneNumberUtils.formatNumber("+" + number.replace("+", ""), Locale.getDefault().getCountry());
		return formatted == null ? number : formatted.replace("+", "");
	}

	/** A name as it is; a number grouped, with its "+". */
	public static String formatDisplayName(String name) {
		if (name != null && name.matches("\\+?[0-9]+")) {
			return "+" + formatNumber(name);
		}
		return name;
	}
}
