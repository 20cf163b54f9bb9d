// Replacement for com.example.android.bitmapfun.util.ImageCache: only the members this app calls.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** A memory LruCache of bitmaps over a folder of JPEG files in the app's cache dir. */
public class ImageCache {

	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = 1024 * 1024 * 5;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	/** Kept for the life of the process, so a cache outlives configuration changes. */
	private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	private ImageCache(Context context, ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		mDiskCacheDir = new File(context.getCacheDir(), params.uniqueName);
		mDiskCacheDir.mkdirs();
	}

	public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
		ImageCache cache = sCaches.get(params.uniqueName);
		if (cache == null) {
			cache = new ImageCache(activity, params);
			sCaches.put(params.uniqueName, cache);
		}
		return cache;
	}

	private File getDiskFile(String key) {
		return new File(mDiskCacheDir, Integer.toHexString(key.hashCode()));
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(getDiskFile(key));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.close();
		} catch (Exception e) {
			getDiskFile(key).delete();
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/** Reads the disk cache; call it off the main thread. */
	public Bitmap getBitmapFromDiskCache(String key) {
		File file = getDiskFile(key);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}
}
