// Stand-in for the Facebook Android SDK's Session (no Facebook service here): only the members this app calls.
package com.facebook;

import android.content.Context;

public class Session {
	private static Session activeSession;
	private AccessToken accessToken;

	public interface StatusCallback {
		void call(Session session, Exception exception);
	}

	public Session(Context context) {
	}

	/** Opens at once with the given token; the callback, if any, hears of it. */
	public void open(AccessToken accessToken, StatusCallback callback) {
		this.accessToken = accessToken;
		if (callback != null) {
			callback.call(this, null);
		}
	}

	public boolean isOpened() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken == null ? null : accessToken.getToken();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}
}
