// Replacement for com.zensis.task.datafeed.DataFeedHandler: only the members this app calls.
package com.zensis.task.datafeed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zensis.task.DataLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Fetches getDataFeedUrl() through the shared DataLoader client and turns the reply into an
 * entity of getTargetClass(). With offline mode on, the last good reply of a GET is kept in the
 * cache folder and used when the server cannot be reached.
 */
public abstract class DataFeedHandler<T> {

	public interface DataFeedListener<T> {
		void onEntityReady(T entity) throws Exception;

		void onRetrieveDataFailed(Exception e);
	}

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private DataFeedListener<T> mDataFeedListener;

	public void setDataFeedListener(DataFeedListener<T> listener) {
		mDataFeedListener = listener;
	}

	protected abstract String getDataFeedUrl();

	protected abstract Class getTargetClass();

	protected abstract T doDeserializeObject(Class targetClass, InputStream input) throws Exception;

	public HttpUriRequest onPrepareHttpUriRequest(String strUrl) throws IllegalArgumentException {
		return new HttpGet(strUrl);
	}

	public int getConnectionTimeoutInSeconds() {
		return 30;
	}

	protected int getQueryTimeoutInSeconds() {
		return 30;
	}

	public boolean shouldEnableOfflineMode() {
		return true;
	}

	/** Runs the request on the calling thread and returns the entity; the listener is not called. */
	public T prepare(Context context) throws Exception {
		String url = getDataFeedUrl();
		HttpUriRequest request = onPrepareHttpUriRequest(url);
		HttpConnectionParams.setConnectionTimeout(request.getParams(), getConnectionTimeoutInSeconds() * 1000);
		HttpConnectionParams.setSoTimeout(request.getParams(), getQueryTimeoutInSeconds() * 1000);
		File offlineFile = shouldEnableOfflineMode() && request instanceof HttpGet
				? new File(new File(context.getCacheDir(), "datafeed"), Integer.toHexString(url.hashCode())) : null;
		byte[] body;
		try {
			HttpResponse response = DataLoader.getHttpClient().execute(request);
			body = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + request.getURI().getPath());
			}
			if (offlineFile != null) {
				offlineFile.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(offlineFile);
				out.write(body);
				out.close();
			}
		} catch (IOException e) {
			if (offlineFile == null || !offlineFile.exists()) {
				throw e;
			}
			body = new byte[(int) offlineFile.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(offlineFile));
			in.readFully(body);
			in.close();
		}
		return doDeserializeObject(getTargetClass(), new ByteArrayInputStream(body));
	}

	/**
	 * Runs prepare on a worker thread, then hands the entity to onEntityReady, or the exception
	 * to onRetrieveDataFailed, on the main thread.
	 */
	public void prepareAsync(final Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			public void run() {
				T entity = null;
				Exception error = null;
				try {
					entity = prepare(context);
				} catch (Exception e) {
					error = e;
				}
				final T result = entity;
				final Exception failure = error;
				mainHandler.post(new Runnable() {
					public void run() {
						DataFeedListener<T> listener = mDataFeedListener;
						if (listener == null) {
							return;
						}
						if (failure != null) {
							listener.onRetrieveDataFailed(failure);
							return;
						}
						try {
							listener.onEntityReady(result);
						} catch (Exception e) {
							listener.onRetrieveDataFailed(e);
						}
					}
				});
			}
		});
	}
}
