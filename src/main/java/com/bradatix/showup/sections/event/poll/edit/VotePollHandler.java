/*
 * Builds the vote request. The Builder takes the shared event and poll ids plus an option id and a
 * Stance, and getDataFeedUrl sends all four as query parameters, with VotePollResult as the target
 * class.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.R;

public class VotePollHandler extends AbstractEditPollHandler<VotePollResult>
{
    private static final String TAG = "VotePollHandler";
    /**
     * Private; Builder.build is the only caller, so mBuilder is always a VotePollHandler.Builder
     * when it is cast below.
     */
    private VotePollHandler(Context context, AbstractBuilder builder) {
        super(context, builder);
    }

    @Override
    protected Class getTargetClass() {
        return VotePollResult.class;
    }

    @Override
    protected String getDataFeedUrl() {
        String urlFormat = mContext.getString(R.string.suapi_event_vote_poll_option);

        String url = String.format(urlFormat, mEnvironment.getHttpApiHost());


            url = Uri.parse(url).buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEvent_id)
                .appendQueryParameter("poll_id", mBuilder.mPoll_id)
                .appendQueryParameter("poll_option_id", ((Builder)mBuilder).mPoll_option_id)
                .appendQueryParameter("stance", ((Builder)mBuilder).mStance)
            .build().toString();
        Log.v(TAG, url);
        return url;
    }



    public static class Builder extends AbstractBuilder {
        public Builder(Context context) {
            super(context);
        }

        private String mPoll_option_id;
        private String mStance;

        public Builder setPollOptionID(String id) {
            mPoll_option_id = id;
            return this;
        }

        /**
         * Stores the enum constant's name, agree or pending, since Stance does not override
         * toString. A null stance throws NullPointerException here rather than when the request is
         * made.
         */
        public Builder setStance(VotePollHandler.Stance stance) {
            mStance = stance.toString();
            return this;
        }

        @Override
        public AbstractEditPollHandler build() {
            return new VotePollHandler(mContext, this);
        }
    }

    /**
     * Constant names are sent verbatim as the stance parameter, so renaming one changes the
     * request.
     */
    public  enum Stance {
        agree,
        pending
    }
}
