package com.zalrebex.zangi.core.util;

/** Decides for each item: 1 keeps it, 0 skips it, -1 stops the filtering. */
public interface StopFilter<T> {
	int apply(T input);
}
