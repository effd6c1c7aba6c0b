/*
 * Keeps JPEG images and per-key long values in one of two stores: a cache directory on external
 * storage when it is mounted writable, otherwise a data directory under the app's internal files
 * directory. Each store has a key-to-file-name index and a key-to-long log, each saved as a
 * serialized HashMap, plus an in-memory key-to-Bitmap map filled on save and on first read. The
 * single instance loads one index and its log at construction. Each save writes the image and then
 * rewrites the whole index or log file, while deletes change only memory and the image file.
 */
package com.calnevel.newOnAir.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.calnevel.newOnAir.SplashActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CacheStore {

  private static final String cacheDir = "/Android/data/com.calnevel.newOnAir/cache/";
  private static final String dataDir = "/newOnAir_Data/";

  private static final String CACHE_FILENAME = ".cache",
                              CACHE_LOG_FILENAME = ".logData",
                              DATA_FILENAME = ".data",
                              DATA_LOG_FILENAME = ".logCache";

  private static CacheStore INSTANCE = null;
  /**
   * Each map holds the JPEG file name relative to its store's directory, not a full path.
   */
  private HashMap<String, String> cacheMap, dataMap;
  /**
   * These Bitmap maps exist only in memory and start empty, so a restart decodes each file again
   * on its first read.
   */
  private HashMap<String, Bitmap> bitmapMap, imageMap;
  private HashMap<String, Long> logCacheMap, logDataMap;
  private boolean storageStatus = false;
  /**
   * Field initializers run before the constructor body, so SplashActivity.getAppContext() must
   * already return a context at the first getInstance call, because the constructor calls
   * getFilesDir on it.
   */
  private Context context = SplashActivity.getAppContext();

  /**
   * Loads only the index of the store chosen now. A missing directory is created and the
   * constructor returns early, which skips checkLog and leaves both log maps empty. A read failure
   * resets the index but still reaches checkLog.
   */
  private CacheStore() {
    File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
    cacheMap = new HashMap<String, String>(); 
    bitmapMap = new HashMap<String, Bitmap>();
    dataMap = new HashMap<String, String>(); 
    imageMap = new HashMap<String, Bitmap>();
    File fullDataDir = new File(context.getFilesDir().toString(), dataDir);
    logCacheMap = new HashMap<String, Long>();
    logDataMap = new HashMap<String, Long>();
    if(checkStorage()) {
      if (!fullCacheDir.exists()) {
        Log.i("CACHE","Cache directory doesn't exist");
        cleanCacheStart();
        return;
      }

      try {
        // IndexInputStream rejects unexpected classes by throwing InvalidClassException, an
        // IOException, so such a file resets the store like any other read error.
        ObjectInputStream is = new IndexInputStream(new BufferedInputStream(new FileInputStream(new File(fullCacheDir.toString(), CACHE_FILENAME))));
        cacheMap = (HashMap<String, String>)(is.readObject());
        is.close();
      } catch (StreamCorruptedException e) {
        Log.i("CACHE", "Corrupted stream");
        cleanCacheStart();
      } catch (FileNotFoundException e) {
        Log.i("CACHE", "File not found");
        cleanCacheStart();
      } catch (IOException e) {
        Log.i("CACHE", "Input/Output error");
        cleanCacheStart();
      } catch (ClassNotFoundException e) {
        Log.i("CACHE", "Class not found");
        cleanCacheStart();
      }
    } else {
      if (!fullDataDir.exists()) {
        Log.i("DATA","Data directory doesn't exist");
        cleanDataStart();
        return;
      }
      try {
          ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(fullDataDir.toString(), DATA_FILENAME))));
          dataMap = (HashMap<String, String>)(is.readObject());
          is.close();
      } catch (StreamCorruptedException e) {
        Log.i("DATA", "Corrupted stream");
        cleanDataStart();
      } catch (FileNotFoundException e) {
        Log.i("DATA", "File not found");
        cleanDataStart();
      } catch (IOException e) {
        Log.i("DATA", "Input/Output error");
        cleanDataStart();
      } catch (ClassNotFoundException e) {
        Log.i("DATA", "Class not found");
        cleanDataStart();
      }
    } 
    checkLog();
  }

  /**
   * Repeats the storage check to load the log of the same store. On the data side any failure,
   * including a missing file on first run, gives an empty logDataMap. On the cache side a failure
   * leaves logCacheMap as the empty map from the constructor.
   */
  private void checkLog() {
    if(checkStorage()) {
      File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
      try {
        ObjectInputStream is = new IndexInputStream(new BufferedInputStream(new FileInputStream(new File(fullCacheDir.toString(), CACHE_LOG_FILENAME))));
        logCacheMap = (HashMap<String, Long>)(is.readObject());
        is.close();
      } catch (StreamCorruptedException e) {
        Log.i("CACHE DATA", "Corrupted stream");
        cleanDataStart();
      } catch (FileNotFoundException e) {
        Log.i("CACHE DATA", "File not found");
        cleanDataStart();
      } catch (IOException e) {
        Log.i("CACHE DATA", "Input/Output error");
        cleanDataStart();
      } catch (ClassNotFoundException e) {
        Log.i("CACHE DATA", "Class not found");
        cleanDataStart();
      }
    } else {
      File fullDataDir = new File(context.getFilesDir().toString(), dataDir);
      try {
        ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(fullDataDir.toString(), DATA_LOG_FILENAME))));
        logDataMap = (HashMap<String, Long>)(is.readObject());
        is.close();
      } catch (StreamCorruptedException e) {
        Log.i("LOG DATA", "Corrupted stream");
        logDataMap = new HashMap<String, Long>();
      } catch (FileNotFoundException e) {
        Log.i("LOG DATA", "File not found");
        logDataMap = new HashMap<String, Long>();
      } catch (IOException e) {
        Log.i("LOG DATA", "Input/Output error");
        logDataMap = new HashMap<String, Long>();
      } catch (ClassNotFoundException e) {
        Log.i("LOG DATA", "Class not found");
        logDataMap = new HashMap<String, Long>();
      }
    }
  }

  /**
   * The state is read again on every call, so the constructor and checkLog can take different
   * branches if storage changes between them.
   */
  private boolean checkStorage() {

    String extState = Environment.getExternalStorageState();
    // The stores are read from where CacheStoreManager writes: the cache store only when it is writable.
    if (Environment.MEDIA_MOUNTED.equals(extState)) {
      storageStatus = true;
    } else {
      storageStatus = false;
    }
    return storageStatus;
  }

  /**
   * Resets the data index and makes sure the directory exists, where mkdirs does nothing if it is
   * already there. The empty .nomedia file tells the Android media scanner to skip the directory,
   * and createNewFile returns false rather than throwing when the file exists.
   */
  private void cleanDataStart() {
      dataMap = new HashMap<String, String>();
      
      File fullDataDir = new File(context.getFilesDir(), dataDir);
      fullDataDir.mkdirs();
      File noMedia = new File(fullDataDir.toString(), ".nomedia");
      try {
        noMedia.createNewFile();
        Log.i("DATA", "DATA created");
      } catch (IOException e) {
        Log.i("DATA", "Couldn't create .nomedia file");
        e.printStackTrace();
      }
  }

  private void cleanCacheStart() {
    cacheMap = new HashMap<String, String>();
    
    File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
    fullCacheDir.mkdirs();
    File noMedia = new File(fullCacheDir.toString(), ".nomedia");
    try {
      noMedia.createNewFile();
      Log.i("CACHE", "Cache created");
    } catch (IOException e) {
      Log.i("CACHE", "Couldn't create .nomedia file");
      e.printStackTrace();
    }
  }

  /**
   * Synchronized, with the null check repeated, so two threads that both saw null in getInstance
   * build only one store.
   */
  private synchronized static void createInstance() {
    if (INSTANCE == null) { 
      INSTANCE = new CacheStore();
    }
  }


  public static CacheStore getInstance() {
    if (INSTANCE == null) {
      createInstance();
    }
    return INSTANCE;
  }

  /**
   * Writes the bitmap as a JPEG at quality 100 and records the key only after the file is closed,
   * so a failed image write leaves no entry. It then rewrites the whole data index, and if that
   * write fails the entry stays in memory only. Saving an existing key again points it at the new
   * file name.
   */
  public void saveDataFile(String cacheUri, Bitmap image) {
    File fullDataDir = new File(context.getFilesDir(), dataDir);
    // The name is two digits each of day, month, year, hour, minute and second plus three of
    // milliseconds, 15 digits before ".JPEG". Two saves in the same millisecond get the same name,
    // and the later one replaces the earlier file.
    String fileLocalName = new SimpleDateFormat("ddMMyyhhmmssSSS").format(new Date()) + ".JPEG";
    File fileUri = new File(fullDataDir.toString(), fileLocalName);
    try {
        FileOutputStream outStream = new FileOutputStream(fileUri);
        image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.flush();
        outStream.close();
        dataMap.put(cacheUri, fileLocalName);
        Log.i("DATA", "Saved file " + cacheUri + " (which is now " + fileUri.toString() + ") correctly");
        imageMap.put(cacheUri, image);
        ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullDataDir.toString(), DATA_FILENAME))));
        os.writeObject(dataMap);
        os.close();
    } catch (FileNotFoundException e) {
      Log.i("DATA", "Error: File " + cacheUri + " was not found!");
      e.printStackTrace();
    } catch (IOException e) {
      Log.i("DATA", "Error: File could not be stuffed!");
      e.printStackTrace();
    }
  }

  /**
   * Same sequence as saveDataFile, using the external cache directory, cacheMap, bitmapMap and the
   * cache index.
   */
  public void saveCacheFile(String cacheUri, Bitmap image) {

    File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
    String fileLocalName = new SimpleDateFormat("ddMMyyhhmmssSSS").format(new Date()) + ".JPEG";
    File fileUri = new File(fullCacheDir.toString(), fileLocalName);

    try {
      FileOutputStream outStream = new FileOutputStream(fileUri);
      image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
      outStream.flush();
      outStream.close();
      cacheMap.put(cacheUri, fileLocalName);
      bitmapMap.put(cacheUri, image);
      ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullCacheDir.toString(), CACHE_FILENAME))));
      os.writeObject(cacheMap);
      os.close();
    } catch (FileNotFoundException e) {
      Log.i("CACHE", "Error: File " + cacheUri + " was not found!");
      e.printStackTrace();
    } catch (IOException e) {
      Log.i("CACHE", "Error: File could not be stuffed!");
      e.printStackTrace();
    }
  }

  /**
   * Removes the key from memory only and always returns true. The log file keeps the entry until
   * the next save of that log rewrites it, so after a restart checkLog reads it back.
   */
  public boolean deleteLogFile(String cacheUri, boolean storage) {
    if(storage) {
      logCacheMap.remove(cacheUri);
    } else {
      logDataMap.remove(cacheUri);
    }
    return true;
  }

  /**
   * Returns 0 for a key never saved, so 0 also means no entry.
   */
  public long getLogCacheExpired(String cacheUri) {
    long time = 0;    
    if (logCacheMap.containsKey(cacheUri)) {
      time = logCacheMap.get(cacheUri);
    } 
    return time;
  }
  
  public long getLogDataExpired(String cacheUri) {
    long time = 0;    
    if (logDataMap.containsKey(cacheUri)) {
      time = logDataMap.get(cacheUri);
    } 
    return time;
  }

  /**
   * Updates the map and then reserializes the whole map to the log file. If the write fails, the
   * new value stays in memory only.
   */
  public void saveLogDataExpired(String cacheUri, long time) {
    File fullDataDir = new File(context.getFilesDir(), dataDir);
    logDataMap.put(cacheUri, time);
    try {
      ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullDataDir.toString(), DATA_LOG_FILENAME))));
      os.writeObject(logDataMap);
      os.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void saveLogCacheExpired(String cacheUri, long time) {
    File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
    logCacheMap.put(cacheUri, time);
    try {
      ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullCacheDir.toString(), CACHE_LOG_FILENAME))));
      os.writeObject(logCacheMap);
      os.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks memory first and then the indexed file, keeping the decoded Bitmap so later calls skip
   * decoding. Returns null for an unknown key or a missing file, and in the second case the index
   * entry stays.
   */
  public Bitmap getCacheFile(String cacheUri) {
    Bitmap bm = null;
    if (bitmapMap.containsKey(cacheUri)) {
      bm = bitmapMap.get(cacheUri);
    }
    else if (cacheMap.containsKey(cacheUri)) {
      String fileLocalName = cacheMap.get(cacheUri);
      File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
      File fileUri = new File(fullCacheDir.toString(), fileLocalName);
      if (fileUri.exists()) {
        bm = BitmapFactory.decodeFile(fileUri.toString());
        bitmapMap.put(cacheUri, bm);
      }
    }
    return bm;
  }

  public Bitmap getDataFile(String cacheUri) {
    Bitmap bm = null;
    if (imageMap.containsKey(cacheUri)) {
      bm = imageMap.get(cacheUri);
    } 
    else if (dataMap.containsKey(cacheUri)) {
      String fileLocalName = dataMap.get(cacheUri);
      File fullDataDir = new File(context.getFilesDir().toString(), dataDir);
      File fileUri = new File(fullDataDir.toString(), fileLocalName);
      if (fileUri.exists()) {
        bm = BitmapFactory.decodeFile(fileUri.toString());
        imageMap.put(cacheUri, bm);
      }
    }
    return bm;
  }

  /**
   * Removes the key from both maps even when no file name was recorded, and returns false then.
   * Otherwise it returns whether File.delete removed the JPEG. The index file still lists the key
   * until the next saveCacheFile.
   */
  public boolean deleteCacheFile(String cacheUri) {
    String fileLocalName = cacheMap.remove(cacheUri);
    bitmapMap.remove(cacheUri);
    if (fileLocalName == null) {
      return false;
    }
    File fullCacheDir = new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
    File fileUri = new File(fullCacheDir.toString(), fileLocalName);
    return fileUri.delete();
  }

  public boolean deleteDataFile(String cacheUri) {
    String fileLocalName = dataMap.remove(cacheUri);
    imageMap.remove(cacheUri);
    if (fileLocalName == null) {
      return false;
    }
    File fullDataDir = new File(context.getFilesDir().toString(), dataDir);
    File fileUri = new File(fullDataDir.toString(), fileLocalName);
    return fileUri.delete();
  }

  /**
   * These getters return the live maps, so a caller's changes alter lookups and what the next save
   * writes.
   */
  public HashMap<String, String> getCacheMap() {
    return cacheMap;
  }

  public HashMap<String, Bitmap> getBitmapMap() {
    return bitmapMap;
  }

  public HashMap<String,String> getDataMap() {
    return dataMap;
  }

  public HashMap<String, Bitmap> getImageMap() {
    return imageMap;
  }

  // Reads an index or log file on shared storage, which holds only a HashMap of String to String or Long.
  private static class IndexInputStream extends ObjectInputStream {

    IndexInputStream(InputStream in) throws IOException {
      super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      // Runs for each class descriptor in the stream. Number must pass because a serialized Long
      // also carries the descriptor of its superclass Number. Any other name throws before the
      // class is loaded.
      String name = desc.getName();
      if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName())
          && !name.equals(Long.class.getName()) && !name.equals(Number.class.getName())) {
        throw new InvalidClassException(name, "not a cache index class");
      }
      return super.resolveClass(desc);
    }
  }
}
