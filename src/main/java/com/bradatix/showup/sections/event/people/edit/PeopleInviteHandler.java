/*
 * Builds the URL for the request that invites people to an event, and returns EventDetail.class to
 * the AppDataFeedHandler base class. Callers fill a Builder with the event id and a people string;
 * build() passes that Builder to the private constructor. getDataFeedUrl reads the Builder's
 * fields only when it runs, so values set on the Builder after build() still affect the URL. The
 * API host comes from the shared ApplicationEnvironment instance.
 */
package com.bradatix.showup.sections.event.people.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.EventDetail;

public class PeopleInviteHandler extends AppDataFeedHandler<EventDetail> {
    private static final String TAG = "PeopleInviteHandler";
    /**
     * Holds the event id and people values; getDataFeedUrl reads its private fields directly.
     */
    Builder							mBuilder;
    Context							mContext;
    ApplicationEnvironment			mEnvironment	= ApplicationEnvironment.getInstance();

    private PeopleInviteHandler(Context context,Builder builder){
        mContext = context;
        mBuilder = builder;
    }

    public static class Builder {
        private String           mEventid;
        private String           mPeople;

        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }


        public Builder setEventID(String eventid) {
            mEventid = eventid;
            return this;
        }

        public Builder setPeople(String people) {
            mPeople = people;

            return this;
        }

        public PeopleInviteHandler build() {
            return new PeopleInviteHandler(mContext,this);
        }
    }

    @Override
    protected Class getTargetClass() {
        return EventDetail.class;
    }

    @Override
    protected String getDataFeedUrl() {
        // The string resource is a format pattern, and String.format fills its first %s with the
        // API host.
        String strUrl = mContext.getString(R.string.suapi_event_invite);

        strUrl = String.format(strUrl,mEnvironment.getHttpApiHost());
        Uri uri = Uri.parse(strUrl);
        // Uri.Builder URL-encodes each value and appends event_id, then people, after any query
        // the pattern already has.
        uri = uri.buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEventid)
                .appendQueryParameter("people", mBuilder.mPeople)
                .build();
        strUrl = uri.toString();

        Log.v(TAG,strUrl);
        return strUrl;
    }

}
