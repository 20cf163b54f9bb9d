/*
 * Builds the sign-out request for the app's data-feed framework. A builder collects the context
 * and the device registration id. The handler then produces the sign-out URL and names
 * ResponsePayload as the type the response is parsed into.
 */
package com.bradatix.showup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.framework.AppDataFeedHandler;

public class LogoutHandler extends AppDataFeedHandler<ResponsePayload> {
    private static final String TAG = "LogoutHandler";
    
    Context mContext;
    Builder mBuilder;
    ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
    
    /**
     * The built handler keeps a reference to this builder and reads mRegid only when the URL is
     * requested, so a later setRegid call still takes effect.
     */
    public static class Builder {
        private Context mContext;
        private String mRegid;

        public Builder(Context context) {
            mContext = context;
        }
        
        public Builder setRegid(String id) {
            mRegid = id;
            return this;
        }        

        public LogoutHandler build() {
            return new LogoutHandler(mContext, this);
        }
    }

    private LogoutHandler(Context context, Builder builder) {
        mContext = context;
        mBuilder = builder;
    }

    @Override
    protected String getDataFeedUrl() {
        // The API host fills the suapi_account_signout format, and then device_token is appended
        // as an encoded query parameter; for example, id "abc" adds ?device_token=abc.
        String url  = String.format(mContext.getString(R.string.suapi_account_signout), mEnvironment.getHttpApiHost());
        url = Uri.parse(url).buildUpon().appendQueryParameter("device_token", mBuilder.mRegid).build().toString();
        Log.v(TAG, url);
        return url;
    }

    @Override
    protected Class getTargetClass() {
        return ResponsePayload.class;
    }
}
