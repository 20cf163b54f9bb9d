/*
 * Uploads a new event image. getDataFeedUrl returns only the image endpoint filled with the API
 * host, with no query string. onPrepareHttpUriRequest then wraps that URL in a multipart POST that
 * carries the event id and the image file named by the Builder. The handler keeps the Builder
 * rather than copying its fields, so both values are read when the request is prepared, not at
 * build().
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ImageEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "ImageEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private ImageEditHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}
	
	@Override
	public int getConnectionTimeoutInSeconds() {
		// Returns 60 as the connection timeout in seconds in place of the base class value.
		return 60;

	}
	@Override
	protected Class getTargetClass() {
		return EventDetail.class;
	}

	@Override
	protected String getDataFeedUrl() {
		String url = String.format(mContext
				.getString(R.string.suapi_event_edit_image), mEnvironment
				.getHttpApiHost());


		Log.v(TAG, url);

		return url;
	}


	/*
	 * Uploads the event id and the image file as a multipart POST.
	 */
	@Override
	public HttpUriRequest onPrepareHttpUriRequest(String strUrl)
			throws IllegalArgumentException {
		// The body uses browser-compatible multipart mode with two parts: event_id as text and
		// image as the file found at the Builder's path.
		HttpPost post = new HttpPost(strUrl);
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// An exception while adding parts, such as new File throwing NullPointerException when no
		// path was set, is printed and passed over, and the POST is still returned with whatever
		// parts were added before it.
		try {
			entity.addPart("event_id", new StringBody(mBuilder.mEventid));
			Log.v(TAG, mBuilder.mImagePath);
			File file = new File(mBuilder.mImagePath);
			if (file != null) {
				entity.addPart("image", new FileBody(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		post.setEntity(entity);
		return post;
	}

	public static class Builder {
		private String mEventid;
		private String mImagePath;
		private Context mContext;


		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		/**
		 * The path is opened as a local File when the request is prepared, not here.
		 */
		public Builder setImagePath(String imagePath) {
			mImagePath = imagePath;
			return this;
		}

		public ImageEditHandler build() {
			return new ImageEditHandler(mContext, this);
		}

	}

}
