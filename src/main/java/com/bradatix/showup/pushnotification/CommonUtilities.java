/*
 * Shared constants: the push log tag and the push sender ID.
 */
package com.bradatix.showup.pushnotification;

public final class CommonUtilities {

  public static final String TAG = "ShowUpPushNotification";
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  
}
