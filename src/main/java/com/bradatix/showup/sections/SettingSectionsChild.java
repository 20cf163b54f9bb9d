/*
 * Settings screen built from R.xml.settings. Its sign out entry first sends a logout request that
 * carries the push registration id. On every outcome of that request, and when the request cannot
 * be started, it clears the app data, asks the XMPP service to log out, goes offline, broadcasts
 * APP_QUIT and opens TutorialFragAct.
 */
package com.bradatix.showup.sections;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.google.android.gcm.GCMRegistrar;
import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.LogoutHandler;
import com.bradatix.showup.R;
import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TutorialFragAct;
import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.xmpp.XmppMessengerServiceBase;
import com.bradatix.showup.xmpp.XmppMessengerServiceImpl;

/**
 * Setting Child Activity: the push notification switches and sign out.
 */
public class SettingSectionsChild extends RoboSherlockPreferenceActivity {
	public static final String PREF_GLOBAL_NOTIFICATIONS_ON = "global_notifications_on";
	public static final String PREF_GLOBAL_NOTIFICAITONS_ALERT_ON = "global_notifications_alert_on";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ShowUpStyle);
		super.onCreate(savedInstanceState);
		// The home icon shows as an up arrow and can be tapped; onOptionsItemSelected closes the
		// screen when it is.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.Setting);
		addPreferencesFromResource(R.xml.settings);
		findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				signOut();
				return true;
			}
		});
	}

	/**
	 * Tells the server first, while the session cookie is still kept; the local sign out follows
	 * whatever the answer.
	 */
	private void signOut() {
		try {
			new LogoutHandler.Builder(this).setRegid(GCMRegistrar.getRegistrationId(this)).build()
			.setResponseListener(new AppDataFeedHandler.ResponseListener<ResponsePayload>() {
				public void onQueryResultSuccess(ResponsePayload obj) {
					signOutLocally();
				}
				public void onQueryResultFailed(int code, String msg) {
					signOutLocally();
				}
				public void onRetrieveResultFailed(Exception e) {
					signOutLocally();
				}
				public void onQuitEvent() {
					signOutLocally();
				}
			}).prepareAsync(this);
		} catch (Exception e) {
			// If building or starting the request throws, the local sign out runs at once.
			signOutLocally();
		}
	}

	private void signOutLocally() {
		// The stored account goes first, so the re-login that follows the XMPP disconnect has no
		// one to sign in.
		ShowUpApplication.getInstance().clearApplicationData();
		try {
			// The message goes through a Messenger on the service's binder; any failure here is
			// printed and the remaining steps still run.
			new Messenger(XmppMessengerServiceImpl.getInstance().onBind(null)).send(Message.obtain(null, XmppMessengerServiceBase.REQUEST_XMPP_LOGOUT_FROM_APP));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ShowUpApplication.getInstance().turnToOfflineState();
		sendBroadcast(new Intent(AppSectionsAct.APP_QUIT));
		Intent intent = new Intent(this, TutorialFragAct.class);
		intent.putExtra("jumpToLoginFrag", true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns false even after handling home, so the item is not reported as consumed.
		return false;
	}
}
