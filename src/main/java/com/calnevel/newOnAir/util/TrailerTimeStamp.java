/*
 * Keeps a table from string keys to expiry times set two days after each add, saved by Java
 * serialization to a .dataTimeStamp file in an app-private data folder. checkVideoLog loads the
 * table, and creates the folder with a .nomedia file when loading fails. addVideoLog and
 * removeVideoLog change the in-memory table, then rewrite the whole file. Call checkVideoLog
 * first, since the writers assume the folder exists.
 */
package com.calnevel.newOnAir.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class TrailerTimeStamp {
	
	private Context context;
	private String TAG;
	/**
	 * In-memory copy of the saved table. It starts empty and stays so when loading fails, and
	 * getVideoLog hands out this same instance.
	 */
	private Hashtable<String, Long> hash=new Hashtable<String, Long>();
	
	public TrailerTimeStamp(Context context) {
		this.context=context;
		TAG=TrailerTimeStamp.class.getName();
		
	}
	
	@SuppressWarnings("unchecked")
	public void checkVideoLog (){
		File fullDataDir=new File (context.getFilesDir().toString(),"/newOnAir_Data/");
		if (!fullDataDir.exists()){
			Log.i(TAG,"Data directory doesn't exist");
			// Only the folder and .nomedia file are made here; the table file first appears on the
			// next add or remove.
			cleanDataStart();
		}else{
			try {
				ObjectInputStream is=new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(fullDataDir.toString(),".dataTimeStamp"))));
				hash=(Hashtable<String, Long>) is.readObject();
				is.close();
				Log.v(TAG,"check successfully");
			} catch (StreamCorruptedException e) {
				Log.i(TAG,"Corrupted stream");
				cleanDataStart();	
			} catch (FileNotFoundException e) {
				Log.i(TAG,"File not found");
				cleanDataStart();
			} catch (IOException e) {
				Log.i(TAG,"Input/Output error");
				cleanDataStart();
			} catch (ClassNotFoundException e) {
				Log.i(TAG,"Class not found");
				cleanDataStart();
			}
		}
	}
	//add video time stamp
	public void addVideoLog (String key, Long value){
		File fullDataDir=new File (context.getFilesDir(),"/newOnAir_Data/");
		// 172800000 ms is 2 × 24 × 3600 × 1000, so a value of 1000 stores 172801000. Adding an
		// existing key overwrites its expiry.
		long expired=value+172800000; //+2 days
		hash.put(key, expired);
		try {
			// If the folder is missing or the write fails, the exception is only printed and the
			// change lives in memory alone.
			ObjectOutputStream os=new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullDataDir.toString(),".dataTimeStamp"))));
			os.writeObject(hash);
			os.close();
			Log.v(TAG,"add Successfully, valid until: "+setTime(expired));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public void removeVideoLog (String key){
		File fullDataDir=new File (context.getFilesDir(),"/newOnAir_Data/");
		// Removing an absent key changes nothing, but the file is still rewritten.
		hash.remove(key);
		try {
			ObjectOutputStream os=new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fullDataDir.toString(),".dataTimeStamp"))));
			os.writeObject(hash);
			os.close();
			Log.v(TAG,"remove successfully");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//Create the data directory with its .nomedia file
	private void cleanDataStart (){
		File fullDataDir=new File (context.getFilesDir(),"/newOnAir_Data/");
		fullDataDir.mkdirs();
		File noMedia= new File(fullDataDir.toString(),".nomedia");
		try{
			noMedia.createNewFile();
			Log.i(TAG,"DATA created");
		}catch (IOException e){
			Log.i(TAG,"Couldn't create .nomedia file");
			e.printStackTrace();
		}
	}
	
	public Hashtable<String,Long> getVideoLog(){
		return hash;
	}
	/**
	 * Formats the time in the default locale and time zone; the result is used only for the log
	 * line.
	 */
	private String setTime (long time){
		String formatDate="dd-MMMM-yyyy HH:mm:ss";
		SimpleDateFormat formatterDate=new SimpleDateFormat(formatDate);
		return formatterDate.format(new Date(time));
	}

}
