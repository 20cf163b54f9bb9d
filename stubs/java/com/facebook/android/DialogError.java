// Stand-in for the Facebook Android SDK's DialogError (no Facebook service here): only the members this app calls.
package com.facebook.android;

public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
