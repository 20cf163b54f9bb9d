/*
 * Handles GCM push callbacks. Registration ids go to ServerUtilities, and unregistering also
 * clears the registered-on-server flag and stores "no" under has_push_registration. onMessage
 * drops pushes unless a non-empty fbAccessToken is stored, maps the one-letter action code to
 * ActionEm, formats the text from loc_key and loc_args through LocalizedStringUtil, and passes it
 * to generateNotification. That method checks the global notification switch, looks up the event's
 * thumbnail URL in the event-info provider, and posts a notification that opens LoginAct with the
 * event id and action name. When there is a thumbnail, the notification is built on an image
 * thread pool instead.
 */
package com.bradatix.showup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.bradatix.showup.login.LoginAct;
import com.bradatix.showup.pushnotification.ServerUtilities;
import com.bradatix.showup.sections.SettingSectionsChild;
import com.bradatix.showup.xmpp.XmppDemoProvider;
import com.zensis.widget.AdvancedImageView;

import java.util.ArrayList;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
    private static final String HAS_PUSH_REGISTRATION = "has_push_registration";
    /**
     * Chosen from the letter in extra "a": c is Chat, p is Polls, i is Info and q is People.
     */
    public enum ActionEm {Info, Chat, Polls, People}

    
 
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        Log.i(TAG, "SENDER_ID: YOUR_GCM_SENDER_ID");
    }


	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device onRegistered: regId = " + registrationId);
		// Only a non-null id is sent to the app server.
		if (registrationId != null) {
            ServerUtilities.register(context, registrationId);
		} 
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device onUnregistered: regId = " + registrationId);
        // The server is told to unregister only if this device was marked as registered there;
        // otherwise the callback is only logged.
        if (GCMRegistrar.isRegisteredOnServer(context))
        {
            ServerUtilities.unregister(context, registrationId);
            GCMRegistrar.setRegisteredOnServer(context, false);
            

            SharedPreferences mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = mSharedPreferencesSettings.edit();
            editor.putString(HAS_PUSH_REGISTRATION, "no");
            editor.commit();
        }
        else 
        {
            Log.i(TAG, "Ignoring unregister callback");
        }
	}

	@Override
	public void onMessage(Context context, Intent intent) {

        
        Log.e(TAG, "Received message");
        
        SharedPreferences mSharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String fbAccessToken = mSharedPreferencesSettings.getString("fbAccessToken", null);
        
        // Pushes are ignored while no non-empty fbAccessToken is stored in the default
        // preferences.
        if(fbAccessToken == null || "".equals(fbAccessToken))
            return;
        
        String actionCode = getExtrasString(intent, "a");
        String eventId = getExtrasString(intent, "e");
        String loc_key = getExtrasString(intent, "loc_key");
        String loc_args = getExtrasString(intent, "loc_args");
        // The action code "a" and the event id "e" are required; loc_key and loc_args may be
        // absent.
        if(eventId == null || actionCode == null)
            return;
        
        // An unknown letter leaves action null, and generateNotification then returns after the
        // thumbnail lookup without posting anything.
        ActionEm action = null;
        if(actionCode.equals("c"))
            action = ActionEm.Chat;
        else if(actionCode.equals("p"))
            action = ActionEm.Polls;
        else if(actionCode.equals("i"))
            action = ActionEm.Info;
        else if(actionCode.equals("q"))
            action = ActionEm.People;
        
      
        String msg = "";
        // No notification is shown without loc_args. The value is a JSON array such as ["x","y"],
        // whose elements become the format arguments of the string resource named by loc_key.
        if(loc_args != null) {
        	Gson gson = new Gson();
            ArrayList<String> array = gson.fromJson(loc_args, ArrayList.class);
        	try {
        		// If no resource matches loc_key, the exception is caught below and nothing is
        		// posted.
        		msg = LocalizedStringUtil.getLocalizedString(context, loc_key, LocalizedStringUtil.Usage.PushNotification, array.toArray(new String[array.size()]));
        		generateNotification(context, msg, action, eventId);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }

    }

    /**
     * Returns null when the extra is absent, so callers can test for presence with a null check.
     */
    public String getExtrasString(Intent mIntent, String key) 
    {
        String msg = null;
        if (mIntent.hasExtra(key)) {
            msg = mIntent.getExtras().getString(key);
        }
        return msg;
    }
	
	@Override
	public void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");

	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	@Override
	public boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	SharedPreferences mSharedPreferences;
	/**
	 * The current push's thumbnail URL, or "" when its event has none. The background runnable
	 * reads its own copy, since the next push may overwrite this field first.
	 */
	String imgurl = "";
	
	public void generateNotification(Context _context, String message, ActionEm action, String eventId) {
		
		// Preferences are loaded once and reused later, including inside the background runnable.
		if(mSharedPreferences == null) 
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		
		// The global switch counts as on when it was never set.
		if(mSharedPreferences.getBoolean(SettingSectionsChild.PREF_GLOBAL_NOTIFICATIONS_ON, true) == false)
			return;
		

        
        imgurl = "";
        // Reads thumbnail_url for rows whose event_id equals eventId. If several rows match, the
        // last one read wins; if none match, imgurl stays "" from the reset above.
        Cursor c = getContentResolver().query(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, new String[]{"thumbnail_url"}, String.format("%s = ?", "event_id"), new String[] {eventId}, null);
        if(c.getCount() != 0) {
            while(c.moveToNext()) {
            	imgurl = c.getString(0);
            }
        }
        c.close();
        
        
		
		int icon = R.drawable.push_icon;
		long when = System.currentTimeMillis();
		
		// Checked only after the lookup; a null action posts nothing.
		if(action == null)
			return;
		
		final NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

		
		final NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(icon)
		        .setContentTitle("Showup")
		        .setContentText(message);
		
		Intent notificationIntent = null;
		// Every case opens LoginAct with the event id and the action's name as extras; only the
		// action string differs.
		switch(action) {
		case Info:
            notificationIntent = new Intent(_context, LoginAct.class);
            Bundle bundle = new Bundle();
            bundle.putString("event_id", eventId);
            bundle.putString("action", "Info");
            notificationIntent.putExtras(bundle);
            break;
		case Chat:
		    notificationIntent = new Intent(_context, LoginAct.class);
            bundle = new Bundle();
            bundle.putString("event_id", eventId);
            bundle.putString("action", "Chat");
            notificationIntent.putExtras(bundle);
            break;
		case Polls:
		       notificationIntent = new Intent(_context, LoginAct.class);
	            bundle = new Bundle();
	            bundle.putString("event_id", eventId);
	            bundle.putString("action", "Polls");
	            notificationIntent.putExtras(bundle);
	            break;
		case People:
            notificationIntent = new Intent(_context, LoginAct.class);
             bundle = new Bundle();
            bundle.putString("event_id", eventId);
            bundle.putString("action", "People");
            notificationIntent.putExtras(bundle);
            break;

		}


		  if(notificationIntent != null)
		  {
		      // With request code 0 and FLAG_UPDATE_CURRENT, these pending intents share one slot,
		      // so the newest push's extras replace the older ones.
		      PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		      mBuilder.setContentIntent(contentIntent);

		      // Without a thumbnail, the notification is posted at once with a bundled large icon.
		      if(imgurl.equals(""))
              {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(_context.getResources(),
                        R.drawable.facebook_preload));
                Notification tmp = mBuilder.build();
                // Auto-cancel removes the notification when it is tapped; the light is on for 300
                // ms and off for 1000 ms.
                tmp.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                tmp.ledARGB = 0xFFFF8800;
                tmp.ledOffMS = 1000;
                tmp.ledOnMS = 300;

                // Sound and vibration are added only while the alert setting is on, which is the
                // default.
                if(mSharedPreferences.getBoolean(SettingSectionsChild.PREF_GLOBAL_NOTIFICAITONS_ALERT_ON, true)) {
                    tmp.defaults |= Notification.DEFAULT_SOUND;
                    tmp.defaults |= Notification.DEFAULT_VIBRATE;
                }
                // The id is always 0, so each new push replaces the notification already shown.
                notificationManager.notify(0, tmp);

              }
              else
              {
                final String imgurl = this.imgurl;
                try {
                      AdvancedImageView.getThreadPoolExecutor().execute(new Runnable(){
                        @Override
                        public void run() {
                          // Uses the cached bitmap, or downloads it first. If both fail, this push
                          // posts no notification.
                          if(AdvancedImageView.isCacheAvailable(imgurl) || AdvancedImageView.downloadBitmap(imgurl) ) 
                          {

                                mBuilder.setLargeIcon(AdvancedImageView.getCachedBitmap(imgurl));
                                Notification tmp = mBuilder.build();
                                tmp.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                                tmp.ledARGB = 0xFFFF8800;
                                tmp.ledOffMS = 1000;
                                tmp.ledOnMS = 300;

                                if(mSharedPreferences.getBoolean(SettingSectionsChild.PREF_GLOBAL_NOTIFICAITONS_ALERT_ON, true)) {
                                    tmp.defaults |= Notification.DEFAULT_SOUND;
                                    tmp.defaults |= Notification.DEFAULT_VIBRATE;
                                }
                                notificationManager.notify(0, tmp);
                          }
                           
                        }

                      });
                } catch (Exception e) {
                  // Only failures to submit the task reach here; errors inside run are not caught
                  // by this block.
                  Log.v("Error",e.getMessage());
                  e.printStackTrace();
                }
              }
		  }
	}

	
	
}
