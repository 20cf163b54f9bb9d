package com.bradatix.showup.facebook;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Brings the Facebook friends and app users into PeopleProvider. getFriendList runs as an
 * AsyncTask, so it is started here on the main thread.
 */
public class FriendUpdateService extends Service {
	private static final String TAG = "FriendUpdateService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "update fbfriendlist & appuser");
		SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(this);
		FacebookManager facebookManager = FacebookManager.getIntance();
		facebookManager.setContext(getApplicationContext());
		facebookManager.setAccessToken(sharedPreferencesSettings.getString("fbAccessToken", null));
		facebookManager.setAccessExpires(sharedPreferencesSettings.getLong("fbAccessExpires", 0));
		facebookManager.getFriendList();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
