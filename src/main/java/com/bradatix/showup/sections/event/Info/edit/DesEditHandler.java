/*
 * Builds the request URL that saves a new event description. A Builder collects the event id and
 * description, and build() hands the Builder itself to the handler, so getDataFeedUrl reads those
 * fields only when it runs and later setter calls on the same Builder still change the request.
 * The description goes into an EventInfo wrapped in an EventDetail, Gson turns that into JSON, and
 * the JSON is sent as the event_raw query parameter next to event_id.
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

public class DesEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "DesEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private DesEditHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}

	@Override
	protected Class getTargetClass() {
		return EventDetail.class;
	}

	@Override
	protected String getDataFeedUrl() {
		// The endpoint string resource is a format string whose placeholder is filled with the API
		// host from ApplicationEnvironment.
		String url = String.format(mContext
				.getString(R.string.suapi_event_edit_description), mEnvironment
				.getHttpApiHost());


		EventInfo event_info = new EventInfo();
		// setDesresult must have been called with a non-null value, or toString throws
		// NullPointerException here.
		event_info.description = mBuilder.mDesresult.toString();

		EventDetail eventDetail = new EventDetail(event_info, null,
				null);
		Gson gson = new Gson();
		String event_raw = gson.toJson(eventDetail);
		Log.v(TAG,"event_raw: " +event_raw);

		// appendQueryParameter percent-encodes each value, so the braces, quotes and commas of the
		// JSON stay inside event_raw.
		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).appendQueryParameter("event_raw", event_raw)
				.build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private String mDesresult;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		public Builder setDesresult(String desresult) {
			mDesresult = desresult;
			return this;
		}

		public DesEditHandler build() {
			return new DesEditHandler(mContext, this);
		}

	}

}
