/*
 * Decodes avatar files at a fixed pixel size through the shared ImageLoader path. A null key or a
 * failed decode leaves the placeholder resource shown.
 */
package com.zalrebex.bipmeapp.screens.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.DeviceUtils;

/** The users' avatars (their files), at a size. */
public class AvatarImageLoader extends ImageLoader {

	/**
	 * One shared loader, replaced by getInstance whenever a different size is asked for.
	 */
	private static AvatarImageLoader instance;

	private final int size;
	private final int placeholderRes;

	public AvatarImageLoader(Context context, int placeholderRes) {
		this(context, DeviceUtils.THUMBNAIL_SIZE, placeholderRes);
	}

	private AvatarImageLoader(Context context, int size, int placeholderRes) {
		this.size = size;
		this.placeholderRes = placeholderRes;
	}

	public static synchronized AvatarImageLoader getInstance(Context context, int size, int placeholderRes) {
		// Only the size is compared, so a call with the same size but another placeholder returns
		// the existing loader with its own placeholder.
		if (instance == null || instance.size != size) {
			instance = new AvatarImageLoader(context, size, placeholderRes);
		}
		return instance;
	}

	/** Shows the avatar file (a path or "file://" URI), or the placeholder. */
	public void loadImage(Object uri, ImageView view, int placeholder) {
		load(uri == null ? null : String.valueOf(uri).replaceFirst("^file://", ""), view, placeholder);
	}

	public void loadImage(String path, ImageView view) {
		load(path, view, placeholderRes);
	}

	@Override
	protected Bitmap decode(String path) {
		try {
			// Any exception becomes null, so nothing is cached and the placeholder stays.
			return DeviceUtils.decodeBitmap(path, size);
		} catch (Exception e) {
			return null;
		}
	}
}
