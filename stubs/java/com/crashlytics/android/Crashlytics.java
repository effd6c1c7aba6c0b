// Stand-in for Crashlytics: crash reporting is a service that is not rebuilt here.
// It only lets the app's code run; nothing is reported.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
