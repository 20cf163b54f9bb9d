/*
 * Builds the URL that changes an event's venue and its coordinates. The Builder takes the event id
 * plus venue name, latitude and longitude as strings. getDataFeedUrl copies the three strings into
 * an EventInfo inside an EventDetail, turns it into JSON with Gson and sends the JSON as event_raw
 * beside event_id. The Builder's fields are read only at that moment.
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

public class VenueEditHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "VenueEditHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private VenueEditHandler(Context context, Builder builder) {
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
				.getString(R.string.suapi_event_edit_venue), mEnvironment
				.getHttpApiHost());


		EventInfo event_info = new EventInfo();
		// All three values must have been set through setVenueresult; a null one makes toString
		// throw NullPointerException. The coordinates are passed through as text and never parsed,
		// so setVenueresult("Hall", "51.5", "-0.12") stores latitude "51.5" and longitude "-0.12"
		// unchanged.
		event_info.venue = mBuilder.mVenue.toString();
		event_info.latitude = mBuilder.mLat.toString();
		event_info.longitude = mBuilder.mLon.toString();

		EventDetail eventDetail = new EventDetail(event_info, null,
				null);
		Gson gson = new Gson();
		// Gson skips null fields by default, so only the venue, coordinates and any non-null
		// defaults appear in event_raw.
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
		private String mVenue;
		private String mLat;
		private String mLon;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		/**
		 * The order is venue, latitude, then longitude; the strings are stored as given, with no
		 * range or format check.
		 */
		public Builder setVenueresult(String venue, String lat, String lon) {
			mVenue = venue;
			mLat = lat;
			mLon = lon;
			return this;
		}

		public VenueEditHandler build() {
			return new VenueEditHandler(mContext, this);
		}

	}

}
