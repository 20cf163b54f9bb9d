/*
 * Supplies the AppDataFeedHandler base with the account presence URL and with ResponsePayload as
 * its target class. Instances come only from Builder, whose Context is used to read the URL
 * template. mEnvironment is fetched at construction, so ApplicationEnvironment.newInstance must
 * have run first.
 */
package com.bradatix.showup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.framework.AppDataFeedHandler;

public class AccountPresenceHandler extends AppDataFeedHandler<ResponsePayload> {
	private static final String	TAG = "AccountPresenceHandler";

	Context	mContext;
	Builder	mBuilder;

	ApplicationEnvironment	mEnvironment = ApplicationEnvironment.getInstance();

	private AccountPresenceHandler(Context context, Builder builder) {
		mContext = context;
		mBuilder = builder;
	}

	public static class Builder {
		private Context	mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public AccountPresenceHandler build() {
			return new AccountPresenceHandler(mContext, this);
		}
	}

	@Override
	protected Class getTargetClass() {
		return ResponsePayload.class;
	}

	@Override
	protected String getDataFeedUrl() {
		String url = String.format(mContext.getString(R.string.suapi_account_presence), mEnvironment.getHttpApiHost());
		Uri u = Uri.parse(url);
		u = u.buildUpon().build();

		url = u.toString();
		
		Log.v(TAG, url);

		return url;
	}
}
