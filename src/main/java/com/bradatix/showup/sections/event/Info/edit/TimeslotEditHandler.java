/*
 * Builds the URL that saves a new event time slot and all-day flag. The Builder collects the event
 * id and both strings. getDataFeedUrl copies the two strings into an EventInfo, wraps it in an
 * EventDetail, serialises that with Gson and sends the JSON as event_raw next to event_id. The
 * Builder is read only when the URL is built, so it must be filled first.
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

public class TimeslotEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "TimeslotEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private TimeslotEditHandler(Context context, Builder builder) {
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
				.getString(R.string.suapi_event_edit_timeslot), mEnvironment
				.getHttpApiHost());


		EventInfo event_info = new EventInfo();
		// Both strings are copied unchanged. If setTimeslotresult was never called, toString on a
		// null field throws NullPointerException.
		event_info.timeslot = mBuilder.mTimeslot.toString();
		event_info.all_day = mBuilder.mIsAllday.toString();
		EventDetail eventDetail = new EventDetail(event_info, null,
				null);
		Gson gson = new Gson();
		// By default Gson leaves out null fields, so the JSON holds the values set here and any
		// non-null defaults of EventInfo and EventDetail.
		String event_raw = gson.toJson(eventDetail);
		Log.v(TAG,"event_raw: " +event_raw);

		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).appendQueryParameter("event_raw", event_raw)
				.build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private String mIsAllday;
		private String mTimeslot;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		/**
		 * The arguments come in the order all_day first, then timeslot; swapping them at a call
		 * site would silently exchange the two values.
		 */
		public Builder setTimeslotresult(String all_day,String timeslot) {
			mTimeslot = timeslot;
			mIsAllday =all_day;
			return this;
		}

		public TimeslotEditHandler build() {
			return new TimeslotEditHandler(mContext, this);
		}

	}

}
