package com.zalrebex.bipmeapp.listeners;

import android.view.View;

/** Taps on a list's rows. */
public interface AdapterClickListener {

	void onItemClick(View view, int position);

	void onItemLongClick(View view, int position);
}
