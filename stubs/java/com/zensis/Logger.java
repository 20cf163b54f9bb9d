// Replacement for com.zensis.Logger: only the members this app calls.
package com.zensis;

import android.util.Log;

public class Logger {
	private final String mTag;

	private Logger(String tag) {
		mTag = tag;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public void v(String msg) {
		Log.v(mTag, msg);
	}

	public void d(String msg) {
		Log.d(mTag, msg);
	}
}
