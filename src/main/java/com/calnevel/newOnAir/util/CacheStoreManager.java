/*
 * Static entry point that sends each image and log call to one of CacheStore's stores, based on
 * the external storage state read on every call. Mounted writable selects the external cache
 * store, and any other state selects the internal data store. Because the choice is made per call,
 * an entry saved while storage was writable is not found after it becomes read-only or removed.
 */
package com.calnevel.newOnAir.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.util.HashMap;

public class CacheStoreManager {

  /**
   * Set when the class is first used, which builds the CacheStore singleton and loads its index at
   * that moment.
   */
  private static CacheStore cache = CacheStore.getInstance();

  /**
   * Also accepts read-only media, but the routing below uses isCacheWritable alone.
   */
  public static boolean isCacheAvailable() {
    String extState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(extState)
        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
  }

  public static boolean isCacheWritable() {
    String extState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(extState);
  }

  public static boolean deleteLogFile(String cacheUri) {
    return !isCacheWritable()? cache.deleteLogFile(cacheUri, false) : cache.deleteLogFile(cacheUri, true);
  }

  public static void saveLogFile(String cacheUri, long time) {
    if (!isCacheWritable()) {
      cache.saveLogDataExpired(cacheUri, time);
    } else {
      cache.saveLogCacheExpired(cacheUri, time);
    }
  }

  /**
   * Returns 0 when the chosen store has no value for the key.
   */
  public static Long getLogFile(String cacheUri) {
    long log = 0;
    if (!isCacheWritable()) {
      log = cache.getLogDataExpired(cacheUri);
    } else {
      log = cache.getLogCacheExpired(cacheUri);
    }
    return log;
  }

  public static void saveCacheFile(String cacheUri, Bitmap image) {
    if (!isCacheWritable()) {
      cache.saveDataFile(cacheUri, image);
    } else {
      cache.saveCacheFile(cacheUri, image);
    }
  }

  public static Bitmap getCacheFile(String cacheUri) {
    Bitmap bitmap = null;
    if (!isCacheWritable()) {
      bitmap = cache.getDataFile(cacheUri);
    } else {
      bitmap = cache.getCacheFile(cacheUri);
    }
    return bitmap;
  }

  public static boolean deleteCacheFile(String cacheUri) {
    boolean status = false;
    if (!isCacheWritable()) {
      status = cache.deleteDataFile(cacheUri);
    } else {
      status = cache.deleteCacheFile(cacheUri);
    }
    return status;
  }

  public static HashMap<String, String> getCacheMap() {
    return cache.getCacheMap();
  }

  public static HashMap<String, Bitmap> getBitmapMap() {
    return cache.getBitmapMap();
  }

  public static HashMap<String, String> getDataMap() {
    return cache.getDataMap();
  }

  public static HashMap<String, Bitmap> getImageMap() {
    return cache.getImageMap();
  }
}
