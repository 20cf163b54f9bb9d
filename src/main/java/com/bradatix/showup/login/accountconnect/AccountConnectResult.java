/*
 * Response body holding a newest-message time, a notification badge count and, per event, a
 * NonUpdatedPart entry with an offline-message count and part names.
 */
package com.bradatix.showup.login.accountconnect;

import com.bradatix.showup.ResponsePayload;

import java.util.ArrayList;

public class AccountConnectResult extends ResponsePayload {
  public String lastest_message_created_time;
  public int notification_badge;
  public ArrayList<NonUpdatedPart> events_non_updated_part;
  
  /**
   * Non-static inner class, so each instance is tied to an enclosing AccountConnectResult.
   */
  public class NonUpdatedPart
  {
    public String event_id;
    public int no_of_offline_messages;
    public ArrayList<String> parts;    
    public String updated_at;
  }
}
