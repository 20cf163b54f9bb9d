/*
 * Chooses at launch between a stored Facebook session and a fresh sign-in. With fbID and
 * fbAccessToken both stored, it either extends the token or enters the app directly. Otherwise
 * LoginFB runs; its result comes back through onActivityResult, onLoginSuccess then asks for the
 * profile, and onGetProfileFinish saves the profile and enters. Every failure goes back to
 * TutorialFragAct.
 */
package com.bradatix.showup.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.TutorialFragAct;
import com.bradatix.showup.facebook.FacebookManager;

import org.json.JSONObject;

/**
 * Signs in with Facebook, or reuses the stored token, then starts the silent login and opens
 * AppSectionsAct. A push notification brings event_id and action, which AppSectionsAct reads
 * from push_eventid and push_action.
 */
public class LoginAct extends Activity implements FacebookManager.IFacebookManagerListener {
	private static final String TAG = "LoginAct";

	SharedPreferences mSharedPreferences;
	/**
	 * A shared instance; onCreate points its context and listener at this activity before making
	 * any other call on it.
	 */
	FacebookManager mFacebookManager = FacebookManager.getIntance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = getIntent().getExtras();
		// Both values must be present; a push carrying only one of them leaves any earlier stored
		// pair as it was.
		if (extras != null && extras.getString("event_id") != null && extras.getString("action") != null) {
			mSharedPreferences.edit()
					.putString("push_eventid", extras.getString("event_id"))
					.putString("push_action", extras.getString("action"))
					.commit();
		}
		mFacebookManager.setContext(this);
		mFacebookManager.setFacebookManagerListener(this);
		String fbID = mSharedPreferences.getString("fbID", null);
		String fbAccessToken = mSharedPreferences.getString("fbAccessToken", null);
		// An ID without a token still goes through a full sign-in.
		if (fbID != null && fbAccessToken != null) {
			mFacebookManager.setAccessToken(fbAccessToken);
			// The expiry reads as 0 when none has been stored.
			mFacebookManager.setAccessExpires(mSharedPreferences.getLong("fbAccessExpires", 0));
			if (mFacebookManager.shouldExtendAccessToken()) {
				// extendAccessToken logs in and opens AppSectionsAct itself, or falls back to LoginFB.
				try {
					mFacebookManager.extendAccessToken(this, fbAccessToken);
				} catch (Exception e) {
					e.printStackTrace();
					mFacebookManager.LoginFB(this);
				}
			} else {
				enterApp();
			}
		} else {
			mFacebookManager.LoginFB(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that FacebookManager can finish the login flow that LoginFB started.
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoginSuccess(boolean error) {
		if (error) {
			backToSignIn();
		} else {
			mFacebookManager.getUserProfile();
		}
	}

	@Override
	public void onGetProfileFinish(JSONObject json) {
		// optString returns the null fallback only when the key is missing, so a profile without
		// an id counts as a failed sign-in.
		if (json == null || json.optString("id", null) == null) {
			backToSignIn();
			return;
		}
		Log.v(TAG, "signed in as " + json.optString("id"));
		// Written in one synchronous commit, so the next launch finds both fbID and fbAccessToken
		// and skips the sign-in.
		mSharedPreferences.edit()
				.putString("fbID", json.optString("id"))
				.putString("fbName", json.optString("name"))
				.putString("fbAccessToken", mFacebookManager.getAccessToken())
				.putLong("fbAccessExpires", mFacebookManager.getAccessExpires())
				.putString("fbInfoString", json.toString())
				.commit();
		enterApp();
	}

	private void enterApp() {
		// The login starts before the next screen opens. CLEAR_TOP with SINGLE_TOP hands the
		// intent to an AppSectionsAct that is already running instead of stacking a new one.
		ShowUpApplication.getInstance().performLogin();
		Intent intent = new Intent(this, AppSectionsAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void backToSignIn() {
		Intent intent = new Intent(this, TutorialFragAct.class);
		// Opens TutorialFragAct with jumpToLoginFrag set and closes this screen so that back does
		// not return here.
		intent.putExtra("jumpToLoginFrag", true);
		startActivity(intent);
		finish();
	}
}
