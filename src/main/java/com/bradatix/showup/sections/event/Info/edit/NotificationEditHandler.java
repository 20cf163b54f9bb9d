/*
 * Builds the URL that turns notifications for one event on or off. The Builder takes an event id
 * and a Notification value. getDataFeedUrl maps that value to the text "true" or "false" and sends
 * it with event_id as query parameters on the notification endpoint.
 */
package com.bradatix.showup.sections.event.Info.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

public class NotificationEditHandler extends AppDataFeedHandler<EventDetail> {
	private static final String TAG = "NotificationHandler";
	
	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	Context mContext;
	Builder mBuilder;
	private NotificationEditHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}

	@Override
	protected Class getTargetClass() {
		return  EventDetail.class;
	}

	@Override
	protected String getDataFeedUrl() {		
		String url = String.format(mContext.getString(R.string.suapi_event_edit_notification),
				mEnvironment.getHttpApiHost());
				// Only Notification.on gives "true". Notification.off, and a Builder where
				// setNotification was never called (so the field is null), both give "false"; for
				// example, on for an event with id 7 yields event_id=7&notification=true.
				url = Uri.parse(url).buildUpon().appendQueryParameter(
						"event_id", mBuilder.mEventid).appendQueryParameter(
								"notification", mBuilder.mNotification == NotificationEditHandler.Notification.on ? "true" : "false").build()
						.toString();
		Log.v(TAG, url);

		return url;
	}

	public static class Builder {
		private String mEventid;
		private Notification mNotification;
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setEventID(String id) {
			mEventid = id;
			return this;
		}
	
		public Builder setNotification(Notification  Notification) {
			mNotification = Notification;
			return this;
		}

		public NotificationEditHandler build() {
			return new NotificationEditHandler(mContext, this);
		}

	}
	/**
	 * The constant names are never sent; only the "true" or "false" they are mapped to in
	 * getDataFeedUrl reaches the server.
	 */
	public enum Notification {
		on, off,
	};
}
