/*
 * Feed handler that asks the event details API for the events and parts described in a JSON
 * string. The Builder holds that string and the context, and build hands itself to the private
 * constructor. getDataFeedUrl reads the string back when forming the request address, and
 * getTargetClass tells the base class to parse the response as EventDetailsResult.
 */
package com.bradatix.showup.sections.event;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;

public class EventDetailSHandler extends AppDataFeedHandler<EventDetailsResult> {
	
	private static final String TAG = "EventDetailSHandler";
	
	Builder mBuilder;
	
	ApplicationEnvironment mEnvironment;
	
	Context mContext;
	
	private EventDetailSHandler(Context context,Builder builder){
		mEnvironment=ApplicationEnvironment.getInstance();
		mContext=context;
		mBuilder=builder;
	}

	public static class Builder{
		
		private String mEvent_ids_with_parts;
		
		private Context mContext;
		
		public Builder(Context context){
			mContext=context;
		}
		public Builder setIDwithParts(String event_ids_with_parts){
			mEvent_ids_with_parts=event_ids_with_parts;
			return this;
		}
		public EventDetailSHandler build(){
			return new EventDetailSHandler(mContext,this);
		}
	}
	@Override
	protected Class getTargetClass() {
		return EventDetailsResult.class;
	}

	@Override
	protected String getDataFeedUrl() {
		// The resource is a format pattern whose placeholder takes the API host; the JSON is then
		// URL-encoded as the event_ids_with_parts query parameter.
		String url=String.format(mContext.getString(R.string.suapi_event_details),
				mEnvironment.getHttpApiHost());
		url=Uri.parse(url).buildUpon()
		.appendQueryParameter("event_ids_with_parts", mBuilder.mEvent_ids_with_parts)
		.build().toString();
		Log.v(TAG,url);
		return url;
	}

}
