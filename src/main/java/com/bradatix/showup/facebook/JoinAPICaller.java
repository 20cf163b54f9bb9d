/*
 * Records that the user joined an event on Facebook once publish_actions is confirmed. The event
 * id from the constructor goes to a background task that posts a custom join action for the user.
 * The task's event parameter is built from an environment base string followed by the id.
 */
package com.bradatix.showup.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bradatix.showup.ApplicationEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class JoinAPICaller extends FacebookAPICaller {
	String mEvent_id;
	
	public JoinAPICaller(Context context, Activity act, String event_id) {
		super(context, act);
		mEvent_id =event_id;
	}
	
	@Override
	List<String> getPermissionNames() {
		List<String> permissionList = new ArrayList<String>();
        permissionList.add("publish_actions");
		return permissionList;
	}

	@Override
	void onExcuteTaskActionAfterPermissionChecking() {
		JoinTask jt = new JoinTask();
		jt.execute(mEvent_id);
	}

    private class JoinTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String eventId = params[0];
            
            Bundle bundle = new Bundle();
    		// The Graph response is discarded and I/O errors are only printed, so the task returns
    		// the same value whether or not the post succeeded.
    		bundle.putString( "event", ApplicationEnvironment.ZensisOfficeEnvironment.getInstance().getFacebookJoinedHTML() + eventId);
    		try {
    			FacebookManager.getIntance().getMfacebook().request("me/com_bradatix_showup:join", bundle, "POST");
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            return "Executed";
        }

        protected void onPostExecute()
        {
        }
    }

}
