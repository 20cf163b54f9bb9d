/*
 * Shares an event to Facebook once the user has granted publishing rights. When the base caller
 * reaches its post-check hook, a background task fetches the user's granted permissions. The share
 * dialog opens with the four stored event values only if each name from getPermissionNames appears
 * in that reply.
 */
package com.bradatix.showup.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ShareAPICaller extends FacebookAPICaller {
	/**
	 * These four values are kept as given and passed unchanged to showShareDialog.
	 */
	String mImage;
	String mTitle;
	String mTime;
	String mPlace;
	public ShareAPICaller(Context context, Activity act, String image,
			String title, String time, String place) {
		super(context, act);
		mImage = image;
		mTitle = title;
		mTime = time;
		mPlace = place;
		
	}

	@Override
	List<String> getPermissionNames() {
		List<String> permissionList = new ArrayList<String>();
		permissionList.add("publish_actions");
		return permissionList;
	}

	@Override
	void onExcuteTaskActionAfterPermissionChecking() {
		shareAsyncTask st = new shareAsyncTask();
		st.execute();
	}

	/**
	 * This asyncTask is used to check if the publish_actions permission is
	 * allowed. If so, showShareDialog will be fired automatically
	 */
	private class shareAsyncTask extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				Bundle bundle = new Bundle();
				String jsonstring = FacebookManager.getIntance().getMfacebook()
						.request("me/permissions", bundle, "GET");
				for (int i = 0; i < getPermissionNames().size(); i++) {
					// The reply is matched as plain text, so a name counts as granted wherever it
					// appears in the JSON string.
					if (!jsonstring.contains(getPermissionNames().get(i))) {
						return false;
					}
				}
			} catch (Exception e) {
				// Any failure, including a null reply, ends as false, so no dialog opens and
				// nothing is shown to the user.
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// onPostExecute runs on the UI thread, where the dialog has to be created.
			if (success) {
				FacebookManager.getIntance().showShareDialog(mContext, mImage, mTitle, mTime, mPlace);
			}
		}

	}



}
