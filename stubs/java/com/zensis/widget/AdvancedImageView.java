// Replacement for com.zensis.widget.AdvancedImageView: only the members this app calls.
package com.zensis.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An ImageView that loads an http(s) image off the main thread through a file cache. The cache
 * file of a URL is named by the configured CacheFileNamer.
 */
public class AdvancedImageView extends ImageView {

	public enum ClearImageCacheStrategy {
		/** At start, a cache above the maximum size is cut back, oldest files first, to the optimal size. */
		ClearToOptimalLevel
	}

	public interface CacheFileNamer {
		String getFileNameByUrl(String url);
	}

	public static class Configuration {
		ClearImageCacheStrategy mClearStrategy;
		int mMaxCacheSizeMB;
		int mOptimalCacheSizeMB;
		int mConnectTimeout = 10000;
		int mReadTimeout = 10000;
		CacheFileNamer mCacheFileNamer;
		int mProgressDrawableId;

		public Configuration setClearImageCacheStrategy(ClearImageCacheStrategy strategy) {
			mClearStrategy = strategy;
			return this;
		}

		public Configuration setCacheSize(int maxSizeMB, int optimalSizeMB) {
			mMaxCacheSizeMB = maxSizeMB;
			mOptimalCacheSizeMB = optimalSizeMB;
			return this;
		}

		/** Both in milliseconds. */
		public Configuration setTimeout(int connectTimeout, int readTimeout) {
			mConnectTimeout = connectTimeout;
			mReadTimeout = readTimeout;
			return this;
		}

		public Configuration setCacheFileNamer(CacheFileNamer namer) {
			mCacheFileNamer = namer;
			return this;
		}

		public Configuration setProgressDrawableId(int resId) {
			mProgressDrawableId = resId;
			return this;
		}
	}

	private static final ThreadPoolExecutor sExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
	private static Configuration sConfiguration = new Configuration();
	private static File sCacheDir;

	private String mUrl;

	public AdvancedImageView(Context context) {
		super(context);
	}

	public AdvancedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void initialize(Context context, Configuration configuration) {
		sConfiguration = configuration;
		sCacheDir = new File(context.getCacheDir(), "images");
		sCacheDir.mkdirs();
		if (configuration.mClearStrategy == ClearImageCacheStrategy.ClearToOptimalLevel) {
			final File dir = sCacheDir;
			sExecutor.execute(new Runnable() {
				public void run() {
					clearToOptimalLevel(dir);
				}
			});
		}
	}

	private static void clearToOptimalLevel(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		if (total <= sConfiguration.mMaxCacheSizeMB * 1024L * 1024L) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > sConfiguration.mOptimalCacheSizeMB * 1024L * 1024L; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	public static ThreadPoolExecutor getThreadPoolExecutor() {
		return sExecutor;
	}

	private static File getCacheFile(String url) {
		String name = sConfiguration.mCacheFileNamer != null
				? sConfiguration.mCacheFileNamer.getFileNameByUrl(url) : Integer.toHexString(url.hashCode());
		return new File(sCacheDir, name);
	}

	public static boolean isCacheAvailable(String url) {
		return getCacheFile(url).exists();
	}

	/** Downloads the URL into its cache file; true on success. Blocks: call it off the main thread. */
	public static boolean downloadBitmap(String url) {
		File target = getCacheFile(url);
		File temp = new File(sCacheDir, target.getName() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(sConfiguration.mConnectTimeout);
			connection.setReadTimeout(sConfiguration.mReadTimeout);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return temp.renameTo(target);
		} catch (Exception e) {
			temp.delete();
			return false;
		}
	}

	public static Bitmap getCachedBitmap(String url) {
		return BitmapFactory.decodeFile(getCacheFile(url).getPath());
	}

	/** Shows the progress drawable, then the image once it is cached; a later set* call wins. */
	public void setImageHttpUrl(final String url) {
		mUrl = url;
		if (sConfiguration.mProgressDrawableId != 0) {
			super.setImageResource(sConfiguration.mProgressDrawableId);
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = isCacheAvailable(url) || downloadBitmap(url) ? getCachedBitmap(url) : null;
				mainHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(mUrl)) {
							AdvancedImageView.super.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	public void setImageUrl(String url) {
		setImageHttpUrl(url);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mUrl = null;
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageResource(int resId) {
		mUrl = null;
		super.setImageResource(resId);
	}
}
