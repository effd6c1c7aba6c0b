package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.TrailerTimeStamp;
import com.calnevel.newOnAir.util.VideoDownloaderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Activity to download, save and play highlight trailer.
 * 
 */
public class TrailerActivity extends Activity {
	private boolean flag = false; // flag to inform successful download or not (regardless the file already exist,
									// or still downloading).
	private String url; // full url to the video
	private long startTime;
	private String title; // title of the video
	/**
	 * The file name is nlid + ".mp4". If the extras are missing, it becomes "null.mp4".
	 */
	private String nlid; // string that contains the highlight -> used to identify the highlight and file name location
	private String fileName;
	private String RootDir;
	private File fileTarget;
	private static final String TAG = "TRAILER DOWNLOADER ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trailer_layout);
		// Extract the URL
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			nlid = bundle.getString("nlid");
			title = bundle.getString("title");
		}
		// initialize fileName
		fileName = nlid + ".mp4";

		// Directory to store video: this will be PhoneStorage/Android/data/com.calnevel.newOnAir/video
		String videoDir = "/Android/data/com.calnevel.newOnAir/video/";
		// doInBackground builds this same path separately; the two must match, or a finished
		// download is played from the wrong place.
		RootDir = Environment.getExternalStorageDirectory() + videoDir;
		fileTarget = new File(RootDir, fileName);
		// check if video already exists
		if (!fileTarget.exists()) {
			// check if sd card/external storage available
			if (!VideoDownloaderManager.isStorageAvailable()) {
				storageAlert();
			} else {
				// START DOWNLOADING
				new DownloadVideo().execute(url);
			}// end of else sdcard available
		} // end of if file exist
		else {
			playTrailer(RootDir, fileName, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// log that the video has been downloaded, with the current time
	private void saveVideoTimeStamp(String title, Context context) {
		TrailerTimeStamp trailer = new TrailerTimeStamp(context);
		trailer.checkVideoLog();

		Calendar cal = Calendar.getInstance(); // get current date and time
		long value = cal.getTimeInMillis(); // convert to milliseconds
		trailer.addVideoLog(title, value);
	}// end of saveVideoTimeStamp

	private void showResult() {
		long endTime = System.currentTimeMillis();
		// Integer division truncates, so 2500 ms is reported as 2 seconds.
		long duration = (endTime - startTime) / 1000L; // getting in seconds.
		System.out.println("download video completed in: " + duration + " seconds");
		// auto play the trailer
		playTrailer(RootDir, fileName, true);
	}// end of showResult method

	/**
	 * filePath already ends in "/", so the URI contains "//" before the name. title here is the
	 * file name, and it is shown in the end toast.
	 */
	private void playTrailer(String filePath, final String title, boolean auto) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		final VideoView videoHolder = (VideoView) findViewById(R.id.video);
		MediaController mediaController = new MediaController(TrailerActivity.this);
		videoHolder.setMediaController(mediaController);
		videoHolder.setVideoURI(Uri.parse(filePath + "/" + title));
		videoHolder.requestFocus();
		// The completion listener, which closes the activity, is only attached when playback
		// starts automatically.
		if (auto) {
			videoHolder.start();
			videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Toast.makeText(getApplicationContext(), "Trailer " + title + " has finished", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			});
		}
	}// end of playTrailer method

	// function to make a dialog if the connection to server is lost
	private void makeDialog() {
		setFlag(true);
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finish the activity
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}// end of makeDialog method

	// function to make a dialog if no external storage is available
	private void storageAlert() {
		setFlag(true);
		String titleDialog = "Warning";
		String messageDialog = "You don't have any SD card, please insert it first to save the video";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finish the activity
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}// end of storageAlert method

	private void setFlag(boolean value) {
		this.flag = value;
	}// end of setFlag

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread; doInBackground runs
	 * on a worker thread. The outcome is passed through flag, not through the result.
	 */
	class DownloadVideo extends AsyncTask<String, Integer, String> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Read by showResult to report how long the download took.
			startTime = System.currentTimeMillis();
			// Display progress bar
			progress = new ProgressDialog(TrailerActivity.this);
			progress.setCancelable(false);
			progress.setMessage("Downloading trailer...");
			progress.setIndeterminate(false);
			progress.setMax(100);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();
		}

		@Override
		protected String doInBackground(String... url) {
			int count;
			// root directory: Android/data/com.calnevel.newOnAir/video
			String fileDir = "/Android/data/com.calnevel.newOnAir/video/";
			String RootDir = Environment.getExternalStorageDirectory() + fileDir;
			String fileURL = url[0];
			// create the directory if it doesn't exist
			File RootFile = new File(RootDir);
			// The return value is ignored, because an existing directory is expected on later
			// downloads.
			RootFile.mkdirs();
			// create the file
			File target = new File(RootFile, fileName);
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(fileURL);
				HttpResponse response = httpclient.execute(httpget);
				int connectStatus = response.getStatusLine().getStatusCode();
				if (connectStatus == HttpStatus.SC_OK) {
					Log.i(TAG, "connected");
					InputStream input = response.getEntity().getContent();
					FileOutputStream output = new FileOutputStream(target);
					try {
						long lengthOfFile = response.getEntity().getContentLength(); // getting the length of the file
						byte data[] = new byte[1024];
						long total = 0;
						while ((count = input.read(data)) > 0) {
							total += count;
							// publishing the progress, when the server gave the length (else it is -1)...
							// After this onProgressUpdate will be
							// called
							if (lengthOfFile > 0)
								publishProgress((int) ((total * 100) / lengthOfFile));
							// writing data to file
							output.write(data, 0, count);
						}
					} finally {
						// closing output, and the response stream with it, also when the transfer fails
						output.close();
						input.close();
					}
					// set the flag to true when video finish download.
					setFlag(true);
					// log that the video has been downloaded
					saveVideoTimeStamp(fileName, getApplicationContext());
				} // end of if connection status 200
				else {
					Log.i(TAG, "status coonection not  OK: " + connectStatus);
					setFlag(false);
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
				setFlag(false);
			} catch (IOException er) {
				er.printStackTrace();
				// A transfer broken off leaves no part behind to be played later as whole.
				target.delete();
				setFlag(false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]); // setting progress bar
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// A false flag means the status was not 200 or an I/O error occurred.
			if (!flag) {
				// download failed, notify the user
				makeDialog();
			} else {
				showResult();
			}
		}// end of onPostExecute method
	}// end of downloadVideo inner-class
}
