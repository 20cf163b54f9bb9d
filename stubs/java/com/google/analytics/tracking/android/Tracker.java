// Stand-in for Google Analytics v2's Tracker (no analytics here): the members this app calls, doing nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
	}

	public void trackView(String appScreen) {
	}
}
