// Replacement for com.example.android.bitmapfun.util.Utils: only the members this app calls.
package com.example.android.bitmapfun.util;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {
	/** The memory class of the device in megabytes. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
