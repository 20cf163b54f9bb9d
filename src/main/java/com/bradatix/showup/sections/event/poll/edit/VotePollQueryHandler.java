/*
 * Builds the poll-option detail request. The Builder adds an option id to the shared event and
 * poll ids, getDataFeedUrl sends the three as query parameters, and VotePollQueryResult is the
 * target class.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.R;

public class VotePollQueryHandler extends AbstractEditPollHandler<VotePollQueryResult>
{
    private static final String TAG = "VotePollQueryHandler";
    /**
     * Private and reached only via Builder.build, which makes the cast to this class's Builder in
     * getDataFeedUrl hold.
     */
    private VotePollQueryHandler(Context context, AbstractBuilder builder) {
        super(context, builder);
    }

    @Override
    protected Class getTargetClass() {
        return VotePollQueryResult.class;
    }

    @Override
    protected String getDataFeedUrl() {
        String urlFormat = mContext.getString(R.string.suapi_event_poll_option_detail);

        String url = String.format(urlFormat, mEnvironment.getHttpApiHost());


            // Same parameters as the vote request minus stance, e.g.
            // event_id=1&poll_id=2&poll_option_id=3 appended to the host-filled format URL.
            url = Uri.parse(url).buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEvent_id)
                .appendQueryParameter("poll_id", mBuilder.mPoll_id)
                .appendQueryParameter("poll_option_id", ((Builder)mBuilder).mPoll_option_id)
            .build().toString();
        Log.v(TAG, url);
        return url;
    }


    public static class Builder extends AbstractBuilder {
        public Builder(Context context) {
            super(context);
        }

        private String mPoll_option_id;


        public Builder setPollOptionID(String id) {
            mPoll_option_id = id;
            return this;
        }


        @Override
        public AbstractEditPollHandler build() {
            return new VotePollQueryHandler(mContext, this);
        }
    }
}
