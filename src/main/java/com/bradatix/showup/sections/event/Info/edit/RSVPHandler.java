/*
 * Builds the URL that records an RSVP answer for an event. The Builder holds the event id and an
 * RSVP constant. getDataFeedUrl reads both when it runs and appends them as the event_id and rsvp
 * query parameters to the rsvp endpoint, which is filled with the API host.
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

public class RSVPHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "RSVPHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private RSVPHandler(Context context, Builder builder) {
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
				.getString(R.string.suapi_event_rsvp), mEnvironment
				.getHttpApiHost());


		// The rsvp value is the constant's name, so RSVP.going becomes rsvp=going. setRSVP must
		// have been called, or toString on null throws NullPointerException.
		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).appendQueryParameter("rsvp", mBuilder.mRsvp.toString()).build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private RSVP mRsvp;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}
	
		public Builder setRSVP(RSVP rsvp) {
			mRsvp = rsvp;
			return this;
		}

		public RSVPHandler build() {
			return new RSVPHandler(mContext, this);
		}

	}
	/**
	 * The names are sent unchanged, so renaming a constant changes the value the server receives.
	 */
	public enum RSVP { going, rejected, pending, };
}
