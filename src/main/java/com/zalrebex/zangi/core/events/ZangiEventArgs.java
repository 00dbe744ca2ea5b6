package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/** The data of an engine event, carried in its broadcast under EXTRA_ARGS. */
public abstract class ZangiEventArgs implements Parcelable {

	public static final String EXTRA_ARGS = "com.zalrebex.bipmeapp.EXTRA_ARGS";

	@Override
	public int describeContents() {
		return 0;
	}
}
