/*
 * Binds to XmppMessengerServiceImpl and drives it through Messenger messages: the login and logout
 * buttons send request codes, and two more buttons open the event list and a chatroom. mService is
 * set when the binding connects and cleared when it drops, and each send checks it first. Replies
 * come back to mMessenger, whose handler prints the runtime exceptions the service reports. The
 * binding made in onCreate is released in onDestroy.
 */
package com.bradatix.showup.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bradatix.showup.ApplicationEnvironment;
import com.bradatix.showup.R;
import com.zensis.Logger;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.xmpp_test)
public class XmppDemoSetup extends RoboActivity {
	@InjectView(R.id.loginBtn) Button loginBtn;
	@InjectView(R.id.logoutBtn) Button logoutBtn;
	@InjectView(R.id.chatBtn) Button goToChatroomBtn;
	@InjectView(R.id.eventList) Button goToEventListBtn;
	
	Logger logger = Logger.getLogger(XmppDemoSetup.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The connection is reported asynchronously, so mService stays null until
		// onServiceConnected runs, even though the listeners below are already set.
		bindService(
	            new Intent(this, XmppMessengerServiceImpl.class),
	            mConnection,
	            Context.BIND_AUTO_CREATE);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// fbID is null when the preferences lack it, and is passed on as it is.
					SharedPreferences mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(XmppDemoSetup.this);
					final String fbID = mSharedPreferencesSettings.getString("fbID", null);
					ApplicationEnvironment env = ApplicationEnvironment.getInstance();
					final XmppLoginConfig domainAndResource = new XmppLoginConfig(env.getHttpXmppDomain(),
																					env.getHttpXmppService(),
																					env.getHttpXmppPort(),
																					fbID,
																					"XMPP_PASSWORD_PLACEHOLDER");
					Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_XMPP_LOGIN_FROM_APP, domainAndResource);
					// replyTo lets the service answer through mMessenger, where
					// RESPONSE_XMPP_RUNTIME_EXCEPTION is handled.
					msg.replyTo = mMessenger;
					// A click before the service connects, or after it disconnects, sends nothing.
					if (mService != null)
						mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Logout sends only the request code, with no payload.
					Message msg = Message.obtain(null, XmppMessengerServiceBase.REQUEST_XMPP_LOGOUT_FROM_APP);
					msg.replyTo = mMessenger;
					if (mService != null)
						mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		goToEventListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XmppDemoSetup.this.startActivity(new Intent(XmppDemoSetup.this, XmppDemoEventList.class));
			}
		});
		
		goToChatroomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XmppDemoSetup.this, XmppDemoChatroom.class);
				// Opens the chatroom for one fixed event id, passed under the extra key eventid.
				intent.putExtra("eventid", "897986e0-ed9c-11e1-a017-bc305be831bf");
				XmppDemoSetup.this.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onServiceDisconnected is not called for a normal unbind, so mService keeps its last
		// value after this.
		unbindService(mConnection);
	}
	
	/**
	 * Written by the connection callbacks and read by the click handlers, all of which run on the
	 * main thread.
	 */
	Messenger mService = null;
	
	/**
	 * The Handler is created with the activity on the main thread, so replies are handled there.
	 * For RESPONSE_XMPP_RUNTIME_EXCEPTION, msg.obj is cast to Exception; all other codes go to the
	 * default Handler.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case XmppMessengerServiceBase.RESPONSE_XMPP_RUNTIME_EXCEPTION:
					Exception e = (Exception) msg.obj;
					e.printStackTrace();
            		break;
            	default:
            		super.handleMessage(msg);
            }
        }
    });
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established.
	        mService = new Messenger(service);
	        
	        Toast.makeText(XmppDemoSetup.this, 
	                "remote_service_connected",
	                Toast.LENGTH_SHORT).show();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	        
	        Toast.makeText(XmppDemoSetup.this, 
	                "remote_service_disconnected",
	                Toast.LENGTH_SHORT).show();
	    }
	};
}
