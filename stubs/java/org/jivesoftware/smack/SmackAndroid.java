// Stand-in for the Android glue of Smack (not part of Smack 3.2.1). Smack 3.2.1 configures itself
// on the JVM, so there is nothing to set up; it only lets the app's code run.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static final SmackAndroid INSTANCE = new SmackAndroid();

	public static SmackAndroid init(Context context) {
		return INSTANCE;
	}
}
