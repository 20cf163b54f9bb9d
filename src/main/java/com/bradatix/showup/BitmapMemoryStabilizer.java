/*
 * Keeps one cache of bitmaps keyed by URL that evicts the least recently used entry and is created
 * on first use; both the limit and each entry's size are counted in kilobytes.
 */
package com.bradatix.showup;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Process-wide memory cache of event images keyed by their URL, sized to an eighth of the heap.
 */
public class BitmapMemoryStabilizer {
	private static BitmapMemoryStabilizer instance = null;
	private LruCache<String, Bitmap> mMemoryCache;

	private BitmapMemoryStabilizer() {
		// maxMemory is in bytes, so /1024 gives KB and /8 an eighth; a 64 MB heap gives 8192 KB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A 100x100 ARGB_8888 bitmap has 400-byte rows, so it counts as 40000/1024 = 39
				// KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized BitmapMemoryStabilizer getInstance() {
		if (instance == null)
			instance = new BitmapMemoryStabilizer();
		return instance;
	}

	public Bitmap getBitmapFromMemCache(String url) {
		if (url == null)
			return null;
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemoryCache(String url, Bitmap bm) {
		// An entry that is already cached is never replaced.
		if (url != null && bm != null && getBitmapFromMemCache(url) == null)
			mMemoryCache.put(url, bm);
	}
}
