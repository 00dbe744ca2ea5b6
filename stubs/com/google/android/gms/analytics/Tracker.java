/*
 * Only ga_trackingId is read into "&tid"; the real tracker also applies the configuration's other
 * settings, ignored here.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Google Analytics tracker: holds its configuration's tracking id ("&tid"). */
public class Tracker {

	private final Map<String, String> params = new HashMap<String, String>();

	Tracker(Context context, int configResId) {
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			for (int e = parser.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlResourceParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					params.put("&tid", parser.nextText());
				}
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("bad tracker configuration " + configResId, ex);
		} finally {
			parser.close();
		}
	}

	public String get(String key) {
		return params.get(key);
	}
}
