/*
 * Shared base for the poll request handlers. A subclass's Builder collects the event and poll ids
 * plus its own parameters, and build() hands that builder to the handler, which reads it later
 * when assembling its request URL.
 */
package com.bradatix.showup.sections.event.poll.edit;

import android.content.Context;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.framework.AppDataFeedHandler;

public abstract class AbstractEditPollHandler<TargetClass extends ResponsePayload>
        extends AppDataFeedHandler<TargetClass>
{
    /**
     * Fetched once per handler, when the handler is constructed, and used by subclasses to get the
     * API host.
     */
    ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();


    // Request parameters are supplied by the builder rather than set on the handler directly.
    protected AbstractEditPollHandler(Context context, AbstractBuilder builder) {
        mContext = context;
        mBuilder = builder;

    }


    Context mContext;

    AbstractBuilder mBuilder;

    public static abstract class AbstractBuilder {

        public AbstractBuilder(Context context) {
            mContext = context;
        }

        protected String mEvent_id;

        protected String mPoll_id;

        /**
         * Returns the base builder type, so subclass setters must come earlier in a chain, e.g.
         * setPoll(p).setEventID(id).
         */
        public AbstractBuilder setEventID(String id) {
            mEvent_id = id;
            return this;
        }

        public AbstractBuilder setPollID(String id) {
            mPoll_id = id;
            return this;
        }

        protected Context mContext;

        public abstract AbstractEditPollHandler build();


    }
}
