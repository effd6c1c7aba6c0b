// Stand-in for the Facebook SDK's FacebookSdk: the Facebook service is not rebuilt here.
// It only lets the app's code run; nothing is sent.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	public static void sdkInitialize(Context context) {
	}
}
