package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/** The items the filter keeps, up to the first item on which it stops. */
	public static <T> List<T> filterWhile(List<T> items, StopFilter<T> filter) {
		List<T> kept = new ArrayList<T>();
		for (T item : items) {
			int verdict = filter.apply(item);
			if (verdict < 0) {
				break;
			}
			if (verdict > 0) {
				kept.add(item);
			}
		}
		return kept;
	}
}
