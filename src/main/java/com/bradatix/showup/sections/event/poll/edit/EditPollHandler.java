/*
 * Builds the edit-poll request. Alongside the event and poll ids it sends the builder's add value
 * and a delete value, with ViewEventResult as the target class.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.R;
import com.bradatix.showup.sections.event.viewevent.ViewEventResult;

public class EditPollHandler extends AbstractEditPollHandler<ViewEventResult>
{
    private static final String TAG = "EditPollHandler";
    /**
     * Private so only Builder.build creates it, which keeps the cast to Builder in getDataFeedUrl
     * valid.
     */
    private EditPollHandler(Context context, AbstractBuilder builder) {
        super(context, builder);
    }

    @Override
    protected Class getTargetClass() {
        return ViewEventResult.class;
    }

    @Override
    protected String getDataFeedUrl() {
        String url = String.format(mContext.getString(R.string.suapi_event_edit_poll), mEnvironment.getHttpApiHost());
        // The delete parameter is always the fixed text [] and only add comes from the caller.
        // With add "x", the query ends add=x&delete=%5B%5D once Uri encodes the brackets.
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("event_id", mBuilder.mEvent_id)
                .appendQueryParameter("poll_id", mBuilder.mPoll_id)
                .appendQueryParameter("add", ((Builder)mBuilder).mAdd)
                .appendQueryParameter("delete", "[]")
            .build().toString();
        Log.v(TAG, url);
        return url;
    }


    public static class Builder extends AbstractBuilder {
        public Builder(Context context) {
            super(context);
        }

        private String mAdd;

        public Builder setAdd(String add) {
            mAdd = add;
            return this;
        }

        @Override
        public AbstractEditPollHandler build() {
            return new EditPollHandler(mContext, this);
        }
    }
}
