package com.zalrebex.bipmeapp.screens.sms.gallery.callbacks;

import com.zalrebex.bipmeapp.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.util.ArrayList;
import java.util.List;

/** The device's photo albums and its recent photos and videos. */
public interface AlbumDisplay {

	ArrayList<AlbumEntry> getAlbums();

	List<MediaEntry> getMediaEntries();
}
