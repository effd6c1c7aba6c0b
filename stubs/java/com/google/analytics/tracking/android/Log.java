// Stand-in for Google Analytics v2's Log: it hands the message to Android's log.
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String message) {
		android.util.Log.e("GAV2", message);
	}
}
