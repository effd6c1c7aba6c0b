// Stand-in for Google Analytics v2's EasyTracker: analytics is a service that is not rebuilt here.
// It only lets the app's code run; nothing is measured or sent.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
