/*
 * Runs a subclass's Facebook action only after checking that the signed-in user holds the
 * permissions the subclass lists. call starts a background task that fetches the user's
 * permissions. On the UI thread, a missing permission starts a fresh login through the shared
 * FacebookManager, then a profile fetch, and the action runs only if the new profile id matches
 * the stored fbID. A different account gets the previous token restored and a dialog that leads to
 * the onNotSameID hook. Because the manager is a singleton, each caller overwrites its context and
 * listener.
 */
package com.bradatix.showup.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bradatix.showup.R;

import java.util.List;

import org.json.JSONObject;

public abstract class FacebookAPICaller {
	
	FacebookManager mFacebookManager;
	Context mContext;
	Activity mAct;
	
	public FacebookAPICaller(Context context, Activity act) {
		mContext = context;
		mAct = act;
		mFacebookManager= FacebookManager.getIntance();
		// Points the singleton manager at this caller's context, replacing whatever context a
		// previous caller set.
		mFacebookManager.setContext(mContext);
	}
	
	/**
	 * Each name returned must appear in the permissions response; returning null skips the check
	 * and goes straight to the action.
	 */
	abstract List<String> getPermissionNames();
	/**
	 * Runs on the UI thread, either when no relogin is needed or after a relogin by the same
	 * account.
	 */
	abstract void onExcuteTaskActionAfterPermissionChecking();
	
	/**
	 * Returns at once; the check and the action happen asynchronously.
	 */
	public void call() {
	    checkAndGetPermissionAsyncTask task = new checkAndGetPermissionAsyncTask();
	    task.execute();
	}
	
	
	private class checkAndGetPermissionAsyncTask extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
	            Bundle bundle = new Bundle();
                String jsonstring = FacebookManager.getIntance().getMfacebook().request("me/permissions",bundle, "GET");
                if(getPermissionNames() != null) {
                    for(int i=0; i < getPermissionNames().size();i++) {
                        if(jsonstring.contains(getPermissionNames().get(i)) == false) {
                            //return true => relogin
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
        @Override
		protected void onPostExecute(Boolean relogin) {
            // The listener is set before LoginFB starts, because the manager forwards login
            // results only to its current listener.
            if(relogin == true) {
                //Permissions get from facebook not enough,get permission from user again.	
                mFacebookManager.setFacebookManagerListener(new FacebookManager.IFacebookManagerListener() {

                    @Override
                    public void onLoginSuccess(boolean error) {
                        // The profile fetch reports back through onGetProfileFinish of this same
                        // listener.
                        if(error == false) {
                            mFacebookManager.getUserProfile();
                        }
                    }

                    @Override
                    public void onGetProfileFinish(JSONObject result) {
                       
                        try {
                            final JSONObject json = result;
                            String newId = json.getString("id");
                            String oldId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("fbID", "");
                            // Same account: keep the new token and expiry in preferences, then run
                            // the action.
                            if(oldId.equals(newId)) {
                                PreferenceManager.getDefaultSharedPreferences(mContext)
                                        .edit()
                                        .putString("fbAccessToken", mFacebookManager.getAccessToken())
                                        .putLong("fbAccessExpires", mFacebookManager.getAccessExpires())
                                        .commit();
                                onExcuteTaskActionAfterPermissionChecking();
                            } else {
                               // A different account signed in, so its token is not saved.
                               promptAccountErrorDialog();
                            }
                            
                        }catch (Exception e) {
                            
                        }

                        
                    }});
                    mFacebookManager.LoginFB(mAct);
            } else {
                onExcuteTaskActionAfterPermissionChecking();
            }
            
		}
		//End onPostExecute
	} //End checkAndGetPermissionAsyncTask
	
    private void promptAccountErrorDialog() {
        String oldAccessToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("fbAccessToken", "");
        long oldExpires = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("fbAccessExpires",0);
        // Loads the token and expiry stored before the relogin. setAccessToken replaces the
        // manager's Facebook object, so the expiry has to be set after it or it would land on the
        // discarded object.
        mFacebookManager.setAccessToken(oldAccessToken);
        mFacebookManager.setAccessExpires(oldExpires);
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                  onNotSameID();
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  //No button clicked
                  break;
                }
                }
        };

        // The dialog can't be cancelled and only has an OK button, so pressing OK is the only way
        // out, and that calls onNotSameID.
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(mContext.getResources().getString(R.string.facebook_ac_error_title)).setMessage(mContext.getResources().getString(R.string.facebook_ac_error_msg)).setCancelable(false)
            .setPositiveButton(mContext.getResources().getString(R.string.OK), dialogClickListener)
            .show();
    }
    
    /**
     * Hook for a relogin by a different account; does nothing unless a subclass overrides it.
     */
    protected void onNotSameID() {

    }

}
