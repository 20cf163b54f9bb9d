/*
 * Builds the request URL for leaving an event. It is the leave endpoint filled with the API host,
 * plus a single event_id query parameter taken from the Builder when getDataFeedUrl runs. Nothing
 * but the id is sent, and the handler returns a 60-second connection timeout to the base class.
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

public class LeaveEventHandler extends AppDataFeedHandler<EventDetail> {

	@SuppressWarnings("unused")
	private static final String TAG = "LeaveEventHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;

	private LeaveEventHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}
	
	@Override
	public int getConnectionTimeoutInSeconds() {
		// Returns 60 as the connection timeout in seconds instead of the base class value.
		return 60;

	}
	@Override
	protected Class getTargetClass() {
		return EventDetail.class;
	}

	@Override
	protected String getDataFeedUrl() {
		String url = String.format(mContext
				.getString(R.string.suapi_event_leave), mEnvironment
				.getHttpApiHost());


		// appendQueryParameter encodes the id, so characters such as a space or & in it cannot
		// break the query string.
		url = Uri.parse(url).buildUpon().appendQueryParameter("event_id",
				mBuilder.mEventid).build().toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}

		public LeaveEventHandler build() {
			return new LeaveEventHandler(mContext, this);
		}

	}

}
