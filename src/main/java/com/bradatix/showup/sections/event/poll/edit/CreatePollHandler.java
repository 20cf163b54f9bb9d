/*
 * Builds the create-poll request. Builder stores the event id and a poll value, and getDataFeedUrl
 * fills the host into the create-poll format resource and appends both as query parameters, with
 * EventDetail as the target class.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.EventDetail;

public class CreatePollHandler extends AbstractEditPollHandler<EventDetail> {


    /**
     * Private, so a handler only comes from Builder.build, which guarantees mBuilder is this
     * class's Builder and makes the cast below hold.
     */
    private CreatePollHandler(Context context, AbstractBuilder builder) {
        super(context, builder);
    }

    @Override
    protected Class getTargetClass() {
        return EventDetail.class;
    }

    @Override
    protected String getDataFeedUrl() {
        String url = String.format(mContext.getString(R.string.suapi_event_create_poll), mEnvironment.getHttpApiHost());
            // Uri.Builder encodes each value, so event_id 7 and poll "a b" become
            // ?event_id=7&poll=a%20b after the formatted URL.
            url = Uri.parse(url).buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEvent_id)
                .appendQueryParameter("poll", ((Builder)mBuilder).mPoll)
            .build().toString();
        Log.v(TAG, url);
        return url;
    }


    public static class Builder extends AbstractBuilder {
        public Builder(Context context) {
            super(context);
        }

        private String mPoll;

        public Builder setPoll(String poll) {
            mPoll = poll;
            return this;
        }

        @Override
        public AbstractEditPollHandler build() {
            return new CreatePollHandler(mContext, this);
        }
    }



    private static final String TAG = "CreatePollHandler";

}
