package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.core.enums.MediaType;

/** An entry of a media list, which tells its kind. */
public interface MediaEntry {
	MediaType getType();
}
