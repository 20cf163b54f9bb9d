// Stand-in for the android-remote-stacktrace crash reporter (no crash reports here): records and sends nothing.
package com.nullwire.trace;

import android.content.Context;

public class ExceptionHandler {

	public static boolean register(Context context, String url) {
		return false;
	}
}
