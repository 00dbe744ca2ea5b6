package com.zalrebex.zangi.core.wrapper;

/** Receives the answer of a request that the chat engine made for the app (see httpRequest). */
public interface RequestCallBack {
	void onResponse(String id, String body);
}
