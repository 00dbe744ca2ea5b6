package com.zalrebex.bipmeapp.listeners;

/** The row picked in a bottom sheet. */
public interface BottomSheetListener {
	void onItemSelected(int position);
}
