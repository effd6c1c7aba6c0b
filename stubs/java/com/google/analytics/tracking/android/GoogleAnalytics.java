// Stand-in for Google Analytics v2's GoogleAnalytics: analytics is a service that is not rebuilt here.
// It only lets the app's code run; nothing is measured or sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
	private final Tracker defaultTracker = new Tracker();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
