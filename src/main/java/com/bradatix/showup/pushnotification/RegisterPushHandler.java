/*
 * Describes the request that sends a push device token to the server. The Builder holds a device
 * name and a token, and build() passes the builder to the handler. getDataFeedUrl reads both
 * values at call time to form the URL, and getTargetClass names RegisterPushResult as the payload
 * type.
 */
package com.bradatix.showup.pushnotification;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;

public class RegisterPushHandler extends AppDataFeedHandler<RegisterPushResult> {
  private static final String TAG = "RegisterPushHandler";
  Context mContext;
  Builder mBuilder;
  ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();

  private RegisterPushHandler(Context context, Builder builder) {
    mContext = context;
    mBuilder = builder;
  }

  @Override
  protected String getDataFeedUrl() {
    // The resource pattern takes the API host, then device and device_token are added as encoded
    // query parameters, e.g. device "android" and token "abc" give
    // "...?device=android&device_token=abc".
    String url = String.format(mContext.getString(R.string.suapi_account_device_token), mEnvironment.getHttpApiHost());
    url =
        Uri.parse(url).buildUpon().appendQueryParameter("device", mBuilder.mDevice)
            .appendQueryParameter("device_token", mBuilder.mDeviceToken).build().toString();
    Log.v(TAG, url);
    return url;
  }

  @Override
  protected Class getTargetClass() {
    return RegisterPushResult.class;
  }

  /**
   * The handler reads this builder's fields directly, so both setters should be called before the
   * URL is requested.
   */
  public static class Builder {
    private Context mContext;
    private String mDevice;
    private String mDeviceToken;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder setDevice(String device) {
      mDevice = device;
      return this;
    }

    public Builder setDeviceToken(String device_token) {
      mDeviceToken = device_token;
      return this;
    }

    public RegisterPushHandler build() {
      return new RegisterPushHandler(mContext, this);
    }

  }

}
