/*
 * Reads the device's photos and videos from the external media store and turns each row into a
 * PhotoEntry or a VideoEntry. Both queries order by DATE_TAKEN descending, so both lists come out
 * newest first. getAlbums groups the photos by bucket, and getMediaEntries merges photos with
 * videos and sorts the result by date taken. There is one instance, and its public methods are
 * synchronized on it. Nothing is cached, so each call runs fresh queries through the application
 * context's content resolver.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.AlbumDisplay;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The device's photos and videos, read from Android's media store. */
public final class GalleryMediaProvider implements AlbumDisplay {

	/**
	 * Built eagerly when the class loads, and the private constructor keeps it the only instance.
	 */
	private static final GalleryMediaProvider INSTANCE = new GalleryMediaProvider();

	private GalleryMediaProvider() {
	}

	public static GalleryMediaProvider getInstance() {
		return INSTANCE;
	}

	private static ContentResolver resolver() {
		return ZangiApplication.getContext().getContentResolver();
	}

	/** The photo albums, each with its photos newest first, in the order of their newest photo. */
	@Override
	public synchronized ArrayList<AlbumEntry> getAlbums() {
		// LinkedHashMap keeps albums in the order their first photo appears. Since photos arrive
		// newest first, each album's place follows its newest photo. For example, photos dated 30
		// in A, 20 in B and 10 in A give A holding [30, 10], then B holding [20].
		Map<Long, AlbumEntry> albums = new LinkedHashMap<Long, AlbumEntry>();
		for (PhotoEntry photo : getPhotos()) {
			AlbumEntry album = albums.get(photo.bucketId);
			if (album == null) {
				album = new AlbumEntry(photo.bucketId, photo.bucketName);
				albums.put(photo.bucketId, album);
			}
			album.photos.add(photo);
		}
		return new ArrayList<AlbumEntry>(albums.values());
	}

	/** Photos and videos together, newest first. */
	@Override
	public synchronized List<MediaEntry> getMediaEntries() {
		List<MediaEntry> entries = new ArrayList<MediaEntry>();
		// Maps each entry to its date taken, so the comparator, which only sees MediaEntry, can
		// look the date up.
		final Map<MediaEntry, Long> taken = new LinkedHashMap<MediaEntry, Long>();
		for (PhotoEntry photo : getPhotos()) {
			entries.add(photo);
			taken.put(photo, photo.dateTaken);
		}
		for (VideoEntry video : getVideos()) {
			entries.add(video);
			taken.put(video, video.dateTaken);
		}
		Collections.sort(entries, new Comparator<MediaEntry>() {
			@Override
			public int compare(MediaEntry a, MediaEntry b) {
				// The arguments are swapped to sort descending. Collections.sort is stable, so on
				// equal dates photos stay ahead of videos.
				return Long.compare(taken.get(b), taken.get(a));
			}
		});
		return entries;
	}

	private static List<PhotoEntry> getPhotos() {
		List<PhotoEntry> photos = new ArrayList<PhotoEntry>();
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
		// A null cursor leaves the list empty.
		Cursor c = resolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (c != null) {
			try {
				// The getter indexes follow the order of the columns array above, so the two must
				// change together.
				while (c.moveToNext()) {
					PhotoEntry photo = new PhotoEntry();
					photo.imageId = c.getLong(0);
					photo.bucketId = c.getLong(1);
					photo.bucketName = c.getString(2);
					photo.path = c.getString(3);
					photo.dateTaken = c.getLong(4);
					photo.orientation = c.getInt(5);
					photos.add(photo);
				}
			} finally {
				// finally closes the cursor even if reading a row throws.
				c.close();
			}
		}
		return photos;
	}

	/** The videos, newest first. */
	public synchronized List<VideoEntry> getVideos() {
		List<VideoEntry> videos = new ArrayList<VideoEntry>();
		String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};
		Cursor c = resolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					VideoEntry video = new VideoEntry(c.getString(3));
					video.videoId = c.getLong(0);
					video.bucketId = c.getLong(1);
					video.bucketName = c.getString(2);
					video.dateTaken = c.getLong(4);
					// The media store's DURATION is in milliseconds, matching
					// VideoEntry.getDuration.
					video.setDuration(c.getLong(5));
					videos.add(video);
				}
			} finally {
				c.close();
			}
		}
		return videos;
	}
}
