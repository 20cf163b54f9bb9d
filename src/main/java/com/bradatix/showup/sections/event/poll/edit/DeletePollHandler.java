/*
 * Builds the delete-poll request from only the shared event and poll ids, so the Builder needs no
 * fields of its own; DeletePollResult is its target class.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.R;

public class DeletePollHandler extends AbstractEditPollHandler<DeletePollResult>
{
    private static final String TAG = "DeletePollHandler";
    /**
     * Reached only through Builder.build, which passes the builder that getDataFeedUrl later
     * reads.
     */
    private DeletePollHandler(Context context, AbstractBuilder builder) {
        super(context, builder);
    }

    @Override
    protected Class getTargetClass() {
        return DeletePollResult.class;
    }

    @Override
    protected String getDataFeedUrl() {

        String urlFormat = mContext.getString(R.string.suapi_event_delete_poll);

        String url = String.format(urlFormat, mEnvironment.getHttpApiHost());


            // Appends event_id then poll_id after the host-filled format URL; whatever the builder
            // holds, null included, goes straight to appendQueryParameter.
            url = Uri.parse(url).buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEvent_id)
                .appendQueryParameter("poll_id", mBuilder.mPoll_id)
            .build().toString();
        Log.v(TAG, url);
        return url;
    }


    public static class Builder extends AbstractBuilder {
        public Builder(Context context) {
            super(context);
        }



        @Override
        public AbstractEditPollHandler build() {
            return new DeletePollHandler(mContext, this);
        }
    }
}
