/*
 * Plain data holder for one notification entry. NotificationPeople carries a list of values with a
 * format string. PushNotificationPeople carries loc_args. The toString overrides render every
 * field for logging.
 */
package com.bradatix.showup.notification;

import java.util.ArrayList;

public class Notification {

  public String index;
  public String notification_format;
  public String title;
  public String event_id;
  public String timestamp;
  public NotificationPeople people;
  public String action;
  public String new_title;

  @Override
  public String toString() {
    return "Notification [index=" + index + ", notification_format=" + notification_format + ", title=" + title
        + ", event_id=" + event_id + ", timestamp=" + timestamp + ", people=" + people + ", action=" + action + ", new_title=" + new_title
        + "]";
  }

  public static class NotificationPeople {
    public ArrayList<String> values;
    public String format;

    @Override
    public String toString() {
      return "NotificationPeople [values=" + values + ", format=" + format + "]";
    }

  }
  
  /**
   * Its toString labels the loc_args list as "values", so log lines look like those of
   * NotificationPeople.
   */
  public static class PushNotificationPeople {
    public ArrayList<String> loc_args;

    @Override
    public String toString() {
      return "PushNotificationPeople [values=" + loc_args + "]";
    }

  }
}
