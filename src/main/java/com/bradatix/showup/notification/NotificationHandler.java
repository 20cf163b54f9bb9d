/*
 * Describes the notification-list feed request. The Builder stores a timestamp, and build() hands
 * the builder to the handler. getDataFeedUrl reads the timestamp when the URL is built.
 * getTargetClass tells the base handler to produce a NotificationResult.
 */
package com.bradatix.showup.notification;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.framework.AppDataFeedHandler;

public class NotificationHandler extends AppDataFeedHandler<NotificationResult> {
  private static final String TAG = "NotificationHandler";
  Context mContext;
  Builder mBuilder;
  ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();

  private NotificationHandler(Context context, Builder builder) {
    mContext = context;
    mBuilder = builder;
  }

  @Override
  protected Class getTargetClass() {
    return NotificationResult.class;
  }

  @Override
  protected String getDataFeedUrl() {
    String url = String.format(mContext.getString(R.string.suapi_notification_list), mEnvironment.getHttpApiHost());
    // The API host fills the resource's format pattern, and the timestamp is appended as the only
    // query parameter, for example "...?timestamp=100".
    url = Uri.parse(url).buildUpon().appendQueryParameter("timestamp", mBuilder.mTimestamp).build().toString();
    Log.v(TAG, url);
    return url;
  }

  /**
   * Setters return the builder so calls can be chained before build().
   */
  public static class Builder {
    private Context mContext;
    private String mTimestamp;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder setTimestamp(String timestamp) {
      this.mTimestamp = timestamp;
      return this;
    }

    public NotificationHandler build() {
      return new NotificationHandler(mContext, this);
    }
  }

}
