package com.zalrebex.bipmeapp.listeners;

import com.zalrebex.zangi.core.util.MediaEntry;

import java.util.List;

/** The photos and videos selected in a gallery strip. */
public interface MediaSelection {

	List<MediaEntry> getSelectedEntries();

	int getSelectedCount();

	void clearSelection();
}
