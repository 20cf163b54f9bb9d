// Replacement for com.example.android.bitmapfun.util.ImageFetcher: only the members this app calls.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An ImageResizer whose items are URLs, downloaded into the cache folder "http" first. */
public class ImageFetcher extends ImageResizer {

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		File file = downloadBitmap(mContext, String.valueOf(data));
		return file != null ? super.processBitmap(file.getPath()) : null;
	}

	/** The downloaded file of the URL, or null when it cannot be had. */
	public static File downloadBitmap(Context context, String urlString) {
		File dir = new File(context.getCacheDir(), "http");
		dir.mkdirs();
		File file = new File(dir, Integer.toHexString(urlString.hashCode()));
		if (file.exists()) {
			return file;
		}
		File temp = new File(dir, file.getName() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return temp.renameTo(file) ? file : null;
		} catch (Exception e) {
			temp.delete();
			return null;
		}
	}
}
