// Replacement for com.loopj.android.image.SmartImageView: only the members this app calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An ImageView that loads a URL off the main thread; a later set* call wins over a pending load. */
public class SmartImageView extends ImageView {
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);

	private String mUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Downloads on every call with no memory or disk cache, unlike the loopj SmartImageView, which
	 * caches web images.
	 */
	public void setImageUrl(final String url) {
		mUrl = url;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					InputStream in = connection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				mainHandler.post(new Runnable() {
					public void run() {
						if (loaded != null && url.equals(mUrl)) {
							SmartImageView.super.setImageBitmap(loaded);
						}
					}
				});
			}
		});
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
