/*
 * Builds the URL that renames an event. A Builder collects the event id and the new title. When
 * getDataFeedUrl runs, it puts the title into an EventInfo inside an EventDetail and serialises
 * that with Gson. The JSON is sent as the event_raw query parameter with event_id on the title
 * endpoint, which is filled with the API host.
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;
import com.bradatix.showup.sections.event.Info.EventInfo;

public class TitleEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "TitleEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private TitleEditHandler(Context context, Builder builder) {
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
				.getString(R.string.suapi_event_edit_title), mEnvironment
				.getHttpApiHost());


		EventInfo event_info = new EventInfo();
		// setTitleresult must have supplied a non-null title, or toString throws
		// NullPointerException here.
		event_info.title = mBuilder.mTitleresult.toString();
		EventDetail eventDetail = new EventDetail(event_info, null,
				null);
		Gson gson = new Gson();
		// Gson omits null fields by default, so the two null constructor arguments and unset
		// EventInfo fields do not add keys to the JSON.
		String event_raw = gson.toJson(eventDetail);
		Log.v(TAG,"event_raw: " +event_raw);

		// Both values are percent-encoded by appendQueryParameter; the JSON can make the URL long
		// when the title is long.
		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).appendQueryParameter("event_raw", event_raw)
				.build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private String mTitleresult;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		public Builder setTitleresult(String titleresult) {
			mTitleresult = titleresult;
			return this;
		}

		public TitleEditHandler build() {
			return new TitleEditHandler(mContext, this);
		}

	}

}
