// Stand-in for the Facebook Android SDK's WebDialog (no Facebook service here): a feed dialog that completes at once.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** The post is taken as made: the listener gets a post id, or an error when no session is open. */
	public void show() {
		if (listener == null) {
			return;
		}
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			listener.onComplete(null, new FacebookException("no open session"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", "post_" + System.currentTimeMillis());
		listener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}
}
