/*
 * Keeps decoded bitmaps by file path in one process-wide LRU cache whose capacity is counted in
 * bytes.
 */
package com.zalrebex.bipmeapp.screens.thumbnails;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The thumbnails and avatars decoded so far, by file path, within a memory budget. */
public final class MediaCache {

	private static final MediaCache INSTANCE = new MediaCache();

	/**
	 * The limit is 8 * 1024 * 1024 = 8,388,608, and sizeOf counts each bitmap's bytes. The least
	 * recently used entries are evicted once all bitmaps together pass that limit.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private MediaCache() {
	}

	public static MediaCache getInstance() {
		return INSTANCE;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public void remove(String key) {
		cache.remove(key);
	}

	public void clear() {
		cache.evictAll();
	}
}
