/*
 * Makes gallery video thumbnails from the frame at time zero, read with MediaMetadataRetriever and
 * scaled to the thumbnail size. Results go into the same cache as the other loaders.
 */
package com.zalrebex.bipmeapp.screens.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.MediaEntry;

/** Video thumbnails of the gallery: the video's first frame. */
public class VideoThumbnailLoader extends ImageLoader {

	public VideoThumbnailLoader(Context context) {
	}

	public void loadThumbnail(MediaEntry entry, ImageView view, int placeholderRes) {
		// The entry must be a VideoEntry; its path is the cache key.
		load(((VideoEntry) entry).path, view, placeholderRes);
	}

	@Override
	protected Bitmap decode(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			Bitmap frame = retriever.getFrameAtTime(0);
			return frame == null ? null : DeviceUtils.scaleBitmap(frame, DeviceUtils.THUMBNAIL_SIZE, null);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// release runs on every path so the retriever's native resources are freed. Its own
			// exceptions are swallowed so they cannot replace the returned frame.
			try {
				retriever.release();
			} catch (Exception ignored) {
				// nothing to release
			}
		}
	}
}
