// Stand-in for Google Cloud Messaging's GCMBroadcastReceiver (no push service here): hands each GCM intent to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(GCMRegistrar.serviceIntent(context, new Intent(intent)));
	}
}
