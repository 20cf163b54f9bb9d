// Stand-in for Google Cloud Messaging's GCMRegistrar (no push service here): the registration id lives in preferences and register/unregister hand it to the app's GCMIntentService as the REGISTRATION intent GCM would send.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/** Makes a registration id, keeps it and delivers it to the app's GCMIntentService (onRegistered). */
	public static void register(Context context, String... senderIds) {
		String regId = "standin-" + UUID.randomUUID();
		setRegistrationId(context, regId);
		context.startService(registrationIntent(context).putExtra("registration_id", regId));
	}

	/** Drops the kept id and tells the app's GCMIntentService (onUnregistered). */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		context.startService(registrationIntent(context).putExtra("unregistered", regId));
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static void onDestroy(Context context) {
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** The app's service is <package>.GCMIntentService, as GCM expects. */
	static Intent serviceIntent(Context context, Intent intent) {
		return intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static Intent registrationIntent(Context context) {
		return serviceIntent(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.addCategory(context.getPackageName()));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
