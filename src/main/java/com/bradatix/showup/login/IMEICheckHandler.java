/*
 * Builds the URL for the device check from a string resource, the API host and the device ID, and
 * has AppDataFeedHandler parse the reply as IMEICheckResponse. Instances come only from Builder,
 * which carries the Context that building the URL needs.
 */
package com.bradatix.showup.login;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;

/**
 * Asks the server whether this device (its IMEI) is admitted. Code 100 means admitted.
 */
public class IMEICheckHandler extends AppDataFeedHandler<IMEICheckResponse>
{
	private static final String TAG = "IMEICheckHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	
	Context mContext;
	
	Builder mBuilder;
	
	private IMEICheckHandler (Context context, Builder builder)
	{
		super();
		this.mContext = context;
		this.mBuilder = builder;
	}
	
	@Override
	protected Class getTargetClass() {
		return IMEICheckResponse.class;
	}

	@Override
	protected String getDataFeedUrl() {
		// getDeviceId can return null when the device has no ID to give.
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The resource is a format with a single %s for the host; Uri.Builder then appends and
		// encodes the imei parameter.
		String url = String.format(mContext.getString(R.string.suapi_imei_check), mEnvironment.getHttpApiHost());
		Uri uri = Uri.parse(url);
		url = uri.buildUpon()
				.appendQueryParameter("imei", telephonyManager.getDeviceId())
				.build()
				.toString();
		Log.v(TAG,url);
		return url;
	}
	
	public static class Builder {
		
		private Context mContext;
		
	    public Builder(Context context)
	    {
	        mContext = context;
	    }
	    
	    /**
	     * Passes the stored Context and this builder to the private constructor.
	     */
	    public IMEICheckHandler build()
	    {
	        return new IMEICheckHandler(mContext, this);
	    }
	}
}
