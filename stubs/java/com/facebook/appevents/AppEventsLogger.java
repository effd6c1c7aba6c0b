// Stand-in for the Facebook SDK's AppEventsLogger: the Facebook service is not rebuilt here.
// It only lets the app's code run; nothing is sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
	}
}
