// Replacement for com.example.android.bitmapfun.util.ImageWorker: only the members this app calls.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the image of an adapter item into an ImageView off the main thread: memory cache, then
 * disk cache, then processBitmap. Only the last request made for a view is shown in it.
 */
public abstract class ImageWorker {

	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	protected Context mContext;
	private ImageWorkerAdapter mImageWorkerAdapter;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private volatile boolean mExitTasksEarly = false;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, Object> mRequests = new WeakHashMap<ImageView, Object>();
	private final ArrayList<Future<?>> mWorks = new ArrayList<Future<?>>();

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	/** While true, pending loads stop before decoding and show nothing. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void loadImage(int num, final ImageView imageView) {
		final Object data = mImageWorkerAdapter.getItem(num);
		final String key = String.valueOf(data);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		mRequests.put(imageView, data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		synchronized (mWorks) {
			for (int i = mWorks.size() - 1; i >= 0; i--) {
				if (mWorks.get(i).isDone()) {
					mWorks.remove(i);
				}
			}
			mWorks.add(sExecutor.submit(new Runnable() {
				public void run() {
					Bitmap result = null;
					if (mImageCache != null && !mExitTasksEarly) {
						result = mImageCache.getBitmapFromDiskCache(key);
					}
					if (result == null && !mExitTasksEarly && !Thread.currentThread().isInterrupted()) {
						result = processBitmap(data);
						if (result != null && mImageCache != null) {
							mImageCache.addBitmapToCache(key, result);
						}
					}
					final Bitmap loaded = result;
					if (loaded == null || mExitTasksEarly || Thread.currentThread().isInterrupted()) {
						return;
					}
					mMainHandler.post(new Runnable() {
						public void run() {
							if (data.equals(mRequests.get(imageView))) {
								imageView.setImageBitmap(loaded);
							}
						}
					});
				}
			}));
		}
	}

	/** Cancels every load not yet finished. */
	public void cancelAllWorks() {
		synchronized (mWorks) {
			for (Future<?> work : mWorks) {
				work.cancel(true);
			}
			mWorks.clear();
		}
	}

	/** Makes the bitmap of one adapter item; runs on a worker thread. */
	protected abstract Bitmap processBitmap(Object data);
}
