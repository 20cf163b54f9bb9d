/*
 * Reacts to connectivity change broadcasts. When no network is active, it closes the shared XMPP
 * connection if one is open. When a network is active, it asks the application to log in again.
 * The mobile network info is fetched only so that it can be logged.
 */
package com.bradatix.showup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// NetInfo will be Null if there is no Active network for
		// ConnectivityManager.DEFAULT_NETWORK_PREFERENCE)
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		// NetInfo will be Null if the Device not have the network option.
		NetworkInfo mobNetInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
        if (activeNetInfo == null) {
          Log.v("ConnectionChangeReceiver", "No Active Network");
          // Each link is checked because the service singleton or its connection may not exist
          // yet, and disconnect is only called on a live connection.
          if(XmppMessengerServiceImpl.getInstance() != null && XmppMessengerServiceImpl.getInstance().xmppConnection != null && XmppMessengerServiceImpl.getInstance().xmppConnection.isConnected()) {
              XmppMessengerServiceImpl.getInstance().xmppConnection.disconnect();
          }
        }
        else {
          Log.v("ConnectionChangeReceiver", "activeNetInfo:" + activeNetInfo.getTypeName());
          // Runs on every call that reports an active network, so performLogin can be triggered
          // repeatedly as networks change.
          ShowUpApplication.getInstance().performLogin();
        }
      
        if (mobNetInfo != null) {
          Log.v("ConnectionChangeReceiver", "mobNetInfo:" + mobNetInfo.getTypeName());
        }
	}
}
