// Stand-in for Google Analytics v2's Tracker: analytics is a service that is not rebuilt here.
// It only lets the app's code run; events are dropped.
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
