/*
 * Response payload whose notifications list holds the Notification entries of the feed.
 */
package com.bradatix.showup.notification;

import com.bradatix.showup.ResponsePayload;

import java.util.ArrayList;

public class NotificationResult extends ResponsePayload {

  public ArrayList<Notification> notifications;
   
  
  
}
