/*
 * Describes the feed request for offline messages of one event. A Builder collects the event id
 * and timestamp. build() passes the builder itself to the private constructor, and getDataFeedUrl
 * reads those values later. getTargetClass gives the base handler EventOfflineMessage as the
 * payload type, a list of OfflineMessage entries with sender, body, location and image links.
 */
package com.bradatix.showup.login.accountconnect;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.sections.event.people.People;

import java.util.ArrayList;

public class EventOfflineMessageHandler extends AppDataFeedHandler<EventOfflineMessageHandler.EventOfflineMessage> {
  private static final String TAG = "EventOfflineMessageHandler";
  Context mContext;
  Builder mBuilder;
  ApplicationEnvironment mEnvironment = ApplicationEnvironment.getInstance();

  private EventOfflineMessageHandler(Context context, Builder builder) {
    mContext = context;
    mBuilder = builder;
  }

  @Override
  protected Class getTargetClass() {
    return EventOfflineMessage.class;
  }

  @Override
  protected String getDataFeedUrl() {
    // The resource string is a format pattern filled with the environment's API host. event_id and
    // timestamp are then added as encoded query parameters: event id 42 and timestamp 100 give
    // "...?event_id=42&timestamp=100".
    String url = String.format(mContext.getString(R.string.suapi_event_offline_message), mEnvironment.getHttpApiHost());
    url =
        Uri.parse(url).buildUpon().appendQueryParameter("event_id", mBuilder.mEventid)
            .appendQueryParameter("timestamp", mBuilder.mTimestamp).build().toString();
    Log.v(TAG, url);
    return url;
  }

  /**
   * The handler keeps a reference to this builder, not copies of its fields, so setters called
   * after build() still change the URL.
   */
  public static class Builder {
    private Context mContext;
    private String mEventid;
    private String mTimestamp;

    public Builder(Context context) {
      mContext = context;
    }

    public Builder setEventID(String id) {
      mEventid = id;
      return this;
    }

    public Builder setTimeStamp(String timestamp) {
      mTimestamp = timestamp;
      return this;
    }

    public EventOfflineMessageHandler build() {
      return new EventOfflineMessageHandler(mContext, this);
    }
  }

  public class EventOfflineMessage extends ResponsePayload {

    public ArrayList<OfflineMessage> offline_messages;

    public class OfflineMessage {
      public String message_id;
      public String event_id;
      public String type;
      public String latitude;
      public String longitude;
      public String action;
      public People from;
      public String body;
      public String created_at;
      public String thumbnail_url;
      public String image_url;
    }
  }
}
