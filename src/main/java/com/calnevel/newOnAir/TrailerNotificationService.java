package com.calnevel.newOnAir;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.calnevel.newOnAir.util.TrailerTimeStamp;
import com.calnevel.newOnAir.util.VideoDownloaderManager;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that polls the trailer endpoint once an hour. It downloads the trailer when the
 * server serial grows or the file is short, deletes expired trailers, and posts a notification in
 * set hours. The "has video" flag is kept in preferences, so it outlives this instance.
 */
public class TrailerNotificationService extends Service {
	/** Notification */
	private static final int NOTIFICATION = 1000;
	private NotificationManager nm;
	private String urlNotification = "http://guide.example/c/trailer_notification.php";
	/** XS from server */
	private long xsFromServer = 0;
	/** xs from preference */
	private long xsFromPref = 0;
	private String xs, url, nlid;
	private long size;
	private String title;
	private long startTime;
	private static final String XS_TRAILER = "XS_TRAILER";
	private static final long UPDATE_INTERVAL = DateUtils.HOUR_IN_MILLIS;
	private Timer timer = new Timer();

	/** If video download process finished, then this variable becomes TRUE */
	private boolean isHasVideo = false;
	/** shared preferences keys */
	private static final String KEY_HAS_VIDEO = "KEY_HAS_VIDEO";

	/** The service is starting, due to a call to startService() */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The first run is immediate (delay 0), then one run per hour. The task runs on the
		// Timer's own thread, so the blocking HTTP and download calls stay off the main thread.
		// Each onStartCommand call schedules one more task on the same timer.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// hitToServer must come first: a download finished in this tick sets the flag
				// before showNotifOrNot reads it.
				hitToServer();
				showNotifOrNot();
			}
		}, 0, UPDATE_INTERVAL);

		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not read here.
		return START_STICKY;
	}

	private void showNotifOrNot() {
		checkStatusVideo();
		// Both conditions must hold. Posting the notification clears the flag, so each downloaded
		// video is announced once.
		if (isHasVideo && checkTime()) {
			showNotification();
		} else {
			System.out.println("hide notification");
		}
	}

	/** Check time whether notification should be shown or not */
	private boolean checkTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// The first two characters of "HH:mm:ss" give the 24-hour hour, e.g. "18:05:00" gives 18.
		int time = Integer.parseInt(sdf.format(cal.getTime()).subSequence(0, 2).toString());
		Log.e("time", String.valueOf(time));
		boolean boo;
		// The hour windows are 10:00–12:59 and 17:00–19:59, local time.
		if (time == 10 || time == 11 || time == 12 || time == 17
				|| time == 18 || time == 19) {
			boo = true;
		} else
			boo = false;

		return boo;
	}

	/** hit to server for trailer notification if show / hide */
	private void hitToServer() {
		Log.i("START SERVICE", "hit server every: " + UPDATE_INTERVAL / 1000
				+ " seconds");
		// Cleanup of expired files runs only with storage present; the server poll below runs
		// regardless.
		if (VideoDownloaderManager.isStorageAvailable())
			checkVideoTimeStamp();

		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		// null means a non-200 reply or an IO or parse failure. Otherwise the vector holds exactly
		// one row.
		v = populateJson(urlNotification);
		if (v != null) {
			if (v.size() > 0) {
				processRowData(v);
			} else {
				System.out.println("json empty");
			}
		} else {
			System.out.println("vector null----->parse json error");
		}

	}

	/**
	 * check whether there is a video which should be deleted or not. on every
	 * hit, it calls this function and compares the timeStamp with the
	 * current time
	 */
	private void checkVideoTimeStamp() {
		Calendar cal = Calendar.getInstance();
		long timeNow = cal.getTimeInMillis();
		TrailerTimeStamp ts = new TrailerTimeStamp(getApplicationContext());
		ts.checkVideoLog();
		Hashtable<String, Long> hash = ts.getVideoLog();
		Set<?> set = hash.entrySet();

		Iterator<?> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = (Map.Entry<String, Long>) it.next();
			String key = entry.getKey();
			long value = entry.getValue();
			// An entry counts as expired once its logged time lies before now. The key is used as
			// the file name.
			if (value < timeNow) {
				System.out.println("value for expired " + key + ": "
						+ setTime(value) + " timeNow:" + setTime(timeNow));
				String RootDir = Environment.getExternalStorageDirectory()
						+ "/Android/data/com.calnevel.newOnAir/video/";
				String fileName = key;
				File fileTarget = new File(RootDir, fileName);
				// The canonical-path check keeps a logged name containing ".." or separators from
				// deleting a file outside the video directory.
				if (isInsideDir(new File(RootDir), fileTarget)
						&& fileTarget.exists()) {
					boolean delete = fileTarget.delete();
					System.out.println("deletion trailer " + key + ": "
							+ delete);
				}
			}
		}

	}

	/**
	 * Returns whether the given file lies inside the given directory.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps a sibling such as ".../video2" from matching
			// ".../video".
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside, so callers skip it.
			return false;
		}
	}

	/**
	 * Formats a time in milliseconds as a human-readable date string.
	 */
	private String setTime(long time) {
		String formatDate = "dd-MMMM-yyyy HH:mm:ss";
		SimpleDateFormat formatterDate = new SimpleDateFormat(formatDate);
		// java.sql.Date extends java.util.Date, so the formatter accepts it.
		return formatterDate.format(new Date(time));

	}

	/**
	 * Loop over the Vector to grab data from Vector and reassign them
	 * 
	 * @param v
	 *            is [Vector]
	 */
	private void processRowData(Vector v) {
		// Only the last row's values survive the loop; populateJson supplies a single row.
		Hashtable hash = new Hashtable();
		hash.clear();
		for (int i = 0; i < v.size(); i++) {
			hash = (Hashtable) v.elementAt(i);
			xs = hash.get("xs").toString().trim();
			url = hash.get("url").toString();
			size = Long.parseLong(hash.get("size").toString());
			nlid = hash.get("id").toString();
		}
		title = nlid;

		// get lastXS from preference
		SharedPreferences xsPref = getSharedPreferences(XS_TRAILER,
				MODE_PRIVATE);
		// With no stored serial, xsFromPref keeps its current value, 0 on the first run.
		if (xsPref.contains(XS_TRAILER)) {
			String tempXS = xsPref.getString(XS_TRAILER, "");
			xsFromPref = Long.parseLong(tempXS);
		}
		xsFromServer = Long.parseLong(xs);
		// The server serial is stored before the comparison below. On the next poll the serials
		// are equal, so only the size check can trigger a retry.
		saveSerialToPreference(Long.toString(xsFromServer));

		// check existing file
		String RootDir = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.calnevel.newOnAir/video/";
		String fileName = nlid + ".mp4";
		File fileTarget = new File(RootDir, fileName);
		// An id that resolves outside the video directory stops here, before any delete or
		// download.
		if (!isInsideDir(new File(RootDir), fileTarget)) {
			System.out.println("invalid trailer id: " + nlid);
			return;
		}

		// File.length() is 0 for a missing file, so the size branch also covers a file that was
		// never downloaded.
		if (xsFromServer > xsFromPref) { // check xs
			System.out.println("there is notification video");
			downloadVideoOrNot();

		} else if (fileTarget.length() < size) { // partial download
			if (fileTarget.exists()) {
				boolean delete = fileTarget.delete();
				if (delete) {
					downloadVideoOrNot();
				} else {
					System.out.println("delete process failed");
				}
			} else {
				downloadVideoOrNot();
			}

		} else {
			System.out.println("no video update");
		}

	}

	/**
	 * Heavy process for download any notification video or not
	 */
	private void downloadVideoOrNot() {
		if (!VideoDownloaderManager.isStorageAvailable()) {
			System.out.println("no media card detected..........");
		} else if (downloadTrailer(nlid, url, size)) {
			// The video is marked available only once the whole file is there.
			finishDownload();
		}
	}

	/**
	 * Save xs to preference
	 * 
	 * @param serial
	 *            is [String]
	 */
	private void saveSerialToPreference(String serial) {
		SharedPreferences xsPref = getSharedPreferences(XS_TRAILER,
				MODE_PRIVATE);
		SharedPreferences.Editor xsPrefEditor = xsPref.edit();
		xsPrefEditor.putString(XS_TRAILER, serial);
		xsPrefEditor.commit();
	}

	/**
	 * Function for download the trailer.
	 */
	private boolean downloadTrailer(String nlid, String urlVideo, long size) {
		String fileName = nlid + ".mp4";
		String RootDir = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.calnevel.newOnAir/video/";
		File fileTarget = new File(RootDir, fileName);

		// An existing file is not fetched again here; checkSum then judges it by length.
		if (!fileTarget.exists()) {
			startTime = System.currentTimeMillis();
			VideoDownloaderManager.DownloadVideo(urlVideo, (nlid + ".mp4"));
		} else {
			System.out.println("file exist.......");
		}
		return checkSum(fileTarget, urlVideo, size);
	}

	/**
	 * Function for checksum whether the file is finish download or not
	 * 
	 */
	private boolean checkSum(File file, String url, long size) {
		// check sum
		if (file.length() < size) {
			// A file shorter than the expected size counts as incomplete. It is deleted, so it is
			// never played as whole, and the next hourly poll fetches it again.
			System.out.println("download incomplete..........");
			if (file.exists()) {
				boolean delete = file.delete();
				System.out.println("deleting file process......" + delete);
			}
			return false;
		} else {
			System.out.println("download success");
			// This logged time is what checkVideoTimeStamp later compares against.
			saveVideoTimeStamp(nlid + ".mp4");
			return true;
		}
	}

	/**
	 * Saves the current time in milliseconds as the timestamp of the
	 * downloaded video file.
	 */
	private void saveVideoTimeStamp(String fileName) {
		TrailerTimeStamp ts = new TrailerTimeStamp(getApplicationContext());
		ts.checkVideoLog();
		Calendar cal = Calendar.getInstance();
		long value = cal.getTimeInMillis();
		ts.addVideoLog(fileName, value);
	}

	/**
	 * last function which will be executed, it logs the download time and
	 * marks that a video is available
	 */
	private void finishDownload() {
		// Milliseconds to whole seconds, e.g. 95400 ms gives 95.
		long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
		System.out.println("getting video trailer in: " + elapsedTime
				+ " seconds");
		addStatusVideo(true);
	}

	/**
	 * PopulateJSON from server, do serialize JSON data
	 * 
	 * @param finalUrl
	 *            is [String]
	 * @return JSON Data Object
	 */
	private Vector<Hashtable<String, String>> populateJson(String finalUrl) {

		HttpClient httpClient = new DefaultHttpClient();
		Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String, String>>();

		HttpGet httpGet = new HttpGet(finalUrl);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Only status 200 is parsed. A missing xs or size throws JSONException, so such a reply
			// counts as unparsed; optString turns another missing field into "".
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("ok, hitted url: " + finalUrl);
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);

				Hashtable<String, String> hash = new Hashtable<String, String>();
				hash.put("xs", jsonObj.getString("xs"));
				hash.put("url", jsonObj.optString("url"));
				hash.put("size", jsonObj.getString("size"));
				hash.put("id", jsonObj.optString("id"));

				vector.add(hash);
			} else {
				vector = null;
				System.out.println(">>>>>>>>connection status: "
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (ParseException e) {
			e.printStackTrace();
			vector = null;
		} catch (IOException e) {
			e.printStackTrace();
			vector = null;
		} catch (JSONException e) {
			e.printStackTrace();
			vector = null;
		}
		return vector;
	}

	@Override
	public void onCreate() {
		// nm must exist before showNotification or onDestroy use it.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	protected void showNotification() {
		CharSequence text = "New Trailer Video from On Air";
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.iconapp, text,
				System.currentTimeMillis());

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent intent = new Intent(this, VideoNotificationActivity.class);
		Bundle b = new Bundle();
		// VideoNotificationActivity reads "nlid" to find the file. FLAG_UPDATE_CURRENT with
		// request code 0 replaces the extras of a pending intent still held, so the newest id
		// wins.
		b.putString("nlid", nlid);
		b.putString("title", title);
		intent.putExtras(b);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, "Info Trailer ON AIR",
				"You have a new trailer video today!",
				contentIntent);

		// Send the notification.
		nm.notify(NOTIFICATION, notification);
		// Clearing the flag stops the same video being announced again every hour inside the
		// window.
		addStatusVideo(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled Timer cannot be reused. A later start creates a new instance with a new
		// Timer.
		nm.cancel(NOTIFICATION);
		timer.cancel();

	}

	private void checkStatusVideo() {
		SharedPreferences videoPref = getSharedPreferences(KEY_HAS_VIDEO,
				MODE_PRIVATE);
		if (videoPref.contains(KEY_HAS_VIDEO)) {
			// Without the stored key, isHasVideo keeps its previous value, false at first.
			isHasVideo = videoPref.getBoolean(KEY_HAS_VIDEO, false);
		}
	}

	private void addStatusVideo(boolean boo) {
		SharedPreferences videoPref = getSharedPreferences(KEY_HAS_VIDEO,
				MODE_PRIVATE);
		SharedPreferences.Editor videoPrefEditor = videoPref.edit();
		videoPrefEditor.putBoolean(KEY_HAS_VIDEO, boo);
		videoPrefEditor.commit();
	}

	/** Not used */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

}
