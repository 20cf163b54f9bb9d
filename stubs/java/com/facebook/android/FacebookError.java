// Stand-in for the Facebook Android SDK's FacebookError (no Facebook service here): only the members this app calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
