package com.bradatix.showup.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.zensis.Logger;

/**
 * Helper class used to register the device token with the server.
 */
public final class ServerUtilities {

  static Logger logger = Logger.getLogger(ServerUtilities.class);

  /**
   * Register this account/device pair within the server.
   * 
   * @return whether the registration succeeded or not.
   */
  public static boolean register(final Context context, final String regId) {
    logger.v("registering device (regId = " + regId + ")");
    try {
      final RegisterPushHandler handler =
          new RegisterPushHandler.Builder(context).setDevice("android").setDeviceToken(regId).build();
      // prepare() runs the request. An exception or a non-success result falls through to the
      // failure path below.
      final RegisterPushResult result = handler.prepare(context);
      logger.v("result: " + result.toString());
      if (result.isSuccess()) {
        logger.v("setRegisteredOnServer: true");
        GCMRegistrar.setRegisteredOnServer(context, true);
        return true;
      }
    } catch (Exception e) {      
      e.printStackTrace();     
    }
    // Reached only on failure or exception, so the GCM registered flag always ends false here.
    GCMRegistrar.setRegisteredOnServer(context, false);
    return false;
  }

  /**
   * Unregister this account/device pair within the server.
   */
  public static void unregister(final Context context, final String regId) {    
    try {
      final RegisterPushHandler handler =
          new RegisterPushHandler.Builder(context).setDevice("android").setDeviceToken("").build();
      final RegisterPushResult result = handler.prepare(context);
      // Cleared only when prepare() returns without throwing.
      GCMRegistrar.setRegisteredOnServer(context, false);
    } catch (Exception e) {      
      e.printStackTrace();     
    }
  }
}
