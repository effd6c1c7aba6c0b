/*
 * Reads the Settings.Secure.ANDROID_ID value through the content resolver of the context passed to
 * the constructor.
 */
package com.calnevel.newOnAir.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public class DeviceID extends Activity {

  Context context;
  public DeviceID(Context context) { 
    this.context = context;
  }

  public String getDeviceID() {

    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
