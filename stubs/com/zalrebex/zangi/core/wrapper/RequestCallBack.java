package com.zalrebex.zangi.core.wrapper;

/**
 * Part of the chat engine's stand-in (see ZangiWrapper): receives the answer of a request that the
 * chat engine made for the app (see httpRequest).
 */
public interface RequestCallBack {
	void onResponse(String id, String body);
}
