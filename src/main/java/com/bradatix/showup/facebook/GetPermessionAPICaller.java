/*
 * Requires publish_actions, then opens LoginAct from the stored context. The same happens after a
 * relogin brings back a different account and the user presses OK in the error dialog, so both
 * outcomes lead to the login screen.
 */
package com.bradatix.showup.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bradatix.showup.login.LoginAct;

import java.util.ArrayList;
import java.util.List;

public class GetPermessionAPICaller extends FacebookAPICaller {
	
	public GetPermessionAPICaller(Context context, Activity act) {
		super(context, act);
	}
	
	@Override
	List<String> getPermissionNames() {
		List<String> permissionList = new ArrayList<String>();
        permissionList.add("publish_actions");
		return permissionList;
	}

	@Override
	void onExcuteTaskActionAfterPermissionChecking() {
		Intent _intent = new Intent(mContext, LoginAct.class);
		mContext.startActivity(_intent);
	}
	
    @Override
    protected void onNotSameID() {
		Intent _intent = new Intent(mContext, LoginAct.class);
		mContext.startActivity(_intent);
   }
	

}
