/*
 * Sends a stored Facebook profile JSON string to the user-info upload endpoint. The Builder
 * collects the JSON and creates the handler; the AppDataFeedHandler base class takes the request
 * URL from getDataFeedUrl and maps the reply to UploadUserInfoResponse.
 */
package com.bradatix.showup.login;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;

public class UploadUserInfoHandler extends AppDataFeedHandler<UploadUserInfoResponse>
{
	private static final String TAG = "UploadUserInfoHandler";

	ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();
	
	Context mContext;
	
	/**
	 * The JSON is read from this builder when the URL is built, not when build() runs.
	 */
	Builder mBuilder;
	
	String [] infoKey={"name","first_name","middle_name","last_name",
			"gender","locale","languages",
			"birthday","email","hometown",
			"location"};
	
	private UploadUserInfoHandler (Context context, Builder builder)
	{
		super();
		this.mContext = context;
		this.mBuilder = builder;
	}
	
	@Override
	protected Class getTargetClass() {
		return UploadUserInfoResponse.class;
	}

	@Override
	protected String getDataFeedUrl() {
		String url = String.format(mContext.getString(R.string.suapi_upload_userinfo), mEnvironment.getHttpApiHost());
		Uri uri = Uri.parse(url);
		// appendQueryParameter percent-encodes the JSON; for example, {"a":"b c"} becomes
		// %7B%22a%22%3A%22b%20c%22%7D.
		url = uri.buildUpon()
				.appendQueryParameter("info", mBuilder.infoJsonString)
				.build()
				.toString();
		Log.v(TAG,url);
		return url;
	}
	
	public static class Builder {
		
		private Context mContext;
		
		private String infoJsonString;
		
	    public Builder(Context context)
	    {
	        mContext = context;
	    }
	    
	    public Builder setInfoJSON(String infoJsonString){
	    	this.infoJsonString = infoJsonString;
	    	return this;
	    }
	    
	    public UploadUserInfoHandler build()
	    {
	        return new UploadUserInfoHandler(mContext, this);
	    }
	}
}
