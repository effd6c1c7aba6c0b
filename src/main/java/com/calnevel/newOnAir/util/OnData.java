/*
 * Wraps one private SharedPreferences file, named by packageKey, with typed getters and setters.
 * Getters return "", 0 or false for an absent key, so those can't be told apart from stored
 * values. Each update uses commit, which writes synchronously, and its boolean result is ignored.
 */
package com.calnevel.newOnAir.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OnData {

  private Context context;
  private SharedPreferences prefs;
  private String packageKey = "com.calnevel.newOnair";

  public OnData(Context _context) {
    setContext(_context);
    prefs = context.getSharedPreferences(packageKey, Context.MODE_PRIVATE);
  }

  public String getStringPref(String key) {
    return prefs.getString(key,"");
  }

  public void updateStringPref(String key, String value) {
    prefs.edit().putString(key, value).commit();
  }  

  public int getIntPref(String key) {
    return prefs.getInt(key,0);
  }

  public void updateIntPref(String key, int value) {
    prefs.edit().putInt(key, value).commit();
  }  

  public long getLongPref(String key) {
    return prefs.getLong(key,0);
  }

  public void updateLongPref(String key, long value) {
    prefs.edit().putLong(key, value).commit();
  }  

  public boolean getBooleanPref(String key) {
    return prefs.getBoolean(key,false);
  }

  public void updateBooleanPref(String key, boolean state) {
    prefs.edit().putBoolean(key, state).commit();
  }

  private void setContext(Context cx) {
    context = cx;
  }

  private Context getContext() {
    return context;
  }
}
