package com.calnevel.newOnAir.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoDownloaderManager {
	/**
	 * This is shared by every call, so it reports only the outcome of the most recent download.
	 */
	private static boolean flag=false;
	private static boolean storageAvailable=false;

	public static boolean isStorageAvailable (){
		String state=Environment.getExternalStorageState();
		// A read-only mount also counts as available.
		if (Environment.MEDIA_MOUNTED.equals(state)|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			storageAvailable=true;
		}else{
			storageAvailable=false;
		}
		return storageAvailable;
	}

	//Download the video
	public static void DownloadVideo(String fileURL, String fileName) {
		//directory where the video is going to be installed.
		String videoDir="/Android/data/com.calnevel.newOnAir/video/";
		String RootDir=Environment.getExternalStorageDirectory()+videoDir;

		// Object with path where the videos are going to be installed 
		File RootFile=new File (RootDir);
		//create the hierarchy if it doesn't exist.
		RootFile.mkdirs();
		// Object with the path where the video is going to be installed with its name 
		File target=new File (RootFile,fileName);
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(fileURL);
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				Log.v("VIDEO DOWNLOADER","connected");
				InputStream is=response.getEntity().getContent();
				// object to write the video
				FileOutputStream output=new FileOutputStream(target);
				//temporary buffer to maintain the stream of bytes
				byte[] buffer= new byte[10*1024];
				int length=0;
				//write the file
				while ((length=is.read(buffer))>0){
					output.write(buffer, 0, length);
				}
				output.close();
				setFlag(true);				
			}else{
				Log.v("VIDEO DOWNLOADER","status coonection not  OK: "+response.getStatusLine().getStatusCode());
				setFlag(false);
				// Any status other than 200 leaves no file; the service's next hourly poll tries
				// again.
			}           
		} catch (MalformedURLException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);
		}
	}
	private static void setFlag (boolean boo){
		flag=boo;
	}
	public static boolean getFlag(){
		return flag;
	}
}
