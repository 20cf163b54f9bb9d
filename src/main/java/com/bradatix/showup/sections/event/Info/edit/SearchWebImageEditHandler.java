/*
 * Builds the URL that sets an event's image from a web address instead of from an uploaded file.
 * The image address from the Builder is sent as the image_url query parameter beside event_id, on
 * the searchweb image endpoint filled with the API host.
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

public class SearchWebImageEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "SearchWebImageEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private SearchWebImageEditHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}
	@Override
	protected Class getTargetClass() {
		return EventDetail.class;
	}

	@Override
	protected String getDataFeedUrl() {
		String url = String.format(mContext
				.getString(R.string.suapi_event_edit_searchweb_image), mEnvironment
				.getHttpApiHost());
		// appendQueryParameter percent-encodes the image address, so its own ?, = and & stay
		// inside image_url instead of splitting the outer query. For example, x?y=1&z=2 is sent as
		// x%3Fy%3D1%26z%3D2.
		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).appendQueryParameter("image_url", mBuilder.mImageUrl).build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private String mImageUrl;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		/**
		 * Stored as given; nothing here checks that the value is a well-formed address.
		 */
		public Builder setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
			return this;
		}


		public SearchWebImageEditHandler build() {
			return new SearchWebImageEditHandler(mContext, this);
		}

	}

}
