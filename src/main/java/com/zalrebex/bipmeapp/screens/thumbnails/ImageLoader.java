package com.zalrebex.bipmeapp.screens.thumbnails;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Loads an image for a view in the background, through the cache; the view shows the placeholder
 * until then, and only the image of the key it was last asked for.
 */
abstract class ImageLoader {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Decodes the image of the key; null when there is none. */
	protected abstract Bitmap decode(String key);

	protected void load(final String key, final ImageView view, int placeholderRes) {
		Bitmap cached = key == null ? null : MediaCache.getInstance().get(key);
		view.setTag(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(placeholderRes);
		if (key == null) {
			return;
		}
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(key);
				if (bitmap != null) {
					MediaCache.getInstance().put(key, bitmap);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (key.equals(view.getTag())) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}
}
