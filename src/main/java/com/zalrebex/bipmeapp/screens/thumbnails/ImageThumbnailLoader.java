/*
 * Loads gallery photo thumbnails at the standard thumbnail size through the shared, cache-backed
 * loader.
 */
package com.zalrebex.bipmeapp.screens.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.MediaEntry;

/** Photo thumbnails of the gallery. */
public class ImageThumbnailLoader extends ImageLoader {

	public ImageThumbnailLoader(Context context) {
	}

	public void loadThumbnail(MediaEntry entry, ImageView view, int placeholderRes) {
		// The entry must be a PhotoEntry; its file path is the cache key.
		load(((PhotoEntry) entry).path, view, placeholderRes);
	}

	@Override
	protected Bitmap decode(String path) {
		try {
			// Decode failures turn into null, which leaves the placeholder shown.
			return DeviceUtils.decodeBitmap(path, DeviceUtils.THUMBNAIL_SIZE);
		} catch (Exception e) {
			return null;
		}
	}
}
