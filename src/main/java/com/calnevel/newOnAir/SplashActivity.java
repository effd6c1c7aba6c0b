package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.XmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that loads the channel list (JSON) and the highlight slider (XML) on a background
 * thread, then opens HomeActivity when flag is true or shows a blocking network dialog when it is
 * false.
 */
public class SplashActivity extends Activity {
	private Thread splashThread;
	private boolean active = true;
	/**
	 * Upper bound in milliseconds for the wait loop, checked in 1000 ms steps. hitServer always
	 * ends by clearing active, so the wait ends as soon as the fetch returns.
	 */
	private int splashTime = 10000;
	/**
	 * Set in onCreate, so getAppContext returns null until the first SplashActivity has been
	 * created.
	 */
	private static Context context;
	// epoch time from server and preference
	private long epochFromServer = 0; // value given from server
	private long epochFromPref = 0; // value stored to preference

	// XML string key to store in preference
	private static final String KEY_XML = "key_xml";
	private static final String KEY_EPOCH = "key_epoch";

	private Handler handler;
	private TextView text;
	private int numOfRows;
	/**
	 * True only when there is data to show on the dashboard; it decides between toDashBoard and
	 * the dialog.
	 */
	private boolean flag = false;

	// Variable to store from Channel list and for click handler
	private ArrayList<String> dataListGenre = new ArrayList<String>();
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private ArrayList<String> dataListIDchannel = new ArrayList<String>();

	// variable to store highlight slider title and image url
	private ArrayList<String> highlightTitle = new ArrayList<String>();
	private ArrayList<String> highlightNextUrl = new ArrayList<String>();
	private ArrayList<String> listUrlImage = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Facebook SDK is initialized before super.onCreate.
		FacebookSdk.sdkInitialize(this); // from facebook api
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.splash);
		context = getApplicationContext();

		// Animation for the background for splash screen
		ImageView img = (ImageView) findViewById(R.id.imageSplash);
		img.setImageResource(R.drawable.logosplash);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade);
		img.startAnimation(anim);

		handler = new Handler();
		text = (TextView) findViewById(R.id.textSplash);
		text.setGravity(Gravity.LEFT);

		// this is the method to split for splash screen and
		// hit the server
		startSplash();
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

	public static Context getAppContext() {
		return SplashActivity.context;
	}

	// For threading stuff
	private synchronized void startSplash() {
		// Only one splash thread may run; stopSplash clears the field, which allows a later start.
		if (splashThread == null) {
			splashThread = new Thread() {
				@Override
				public void run() {
					hitServer();
					try {
						int waited = 0;
						while (active && (waited < splashTime)) {
							sleep(1000);
							if (active) {
								waited += 1000;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// This runs after an interrupt as well, so the activity always leaves the
						// splash either way.
						if (flag) {
							finish();
							toDashBoard();
							stopSplash();
						} else {
							// handler was created on the main thread in onCreate, so the dialog is
							// built on the UI thread.
							handler.post(new DialogRunnable());
						}
					}
				}
			};
			splashThread.start();
		}
	}

	// pass the application to HomeActivity
	private void toDashBoard() {
		Intent i = new Intent(getApplicationContext(), HomeActivity.class);
		Bundle b = new Bundle();
		b.putInt("numOfImages", numOfRows);
		b.putStringArrayList("genre", dataListGenre);
		b.putStringArrayList("title", dataListTitle);
		b.putStringArrayList("idChannel", dataListIDchannel);
		b.putStringArrayList("urlImage", listUrlImage);
		b.putStringArrayList("highlighttitle", highlightTitle);
		b.putStringArrayList("nextUrl", highlightNextUrl);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// For threading stuff
	public synchronized void stopSplash() {
		if (splashThread != null) {
			// The field is cleared before the interrupt, so a second call does nothing.
			Thread moribund = splashThread;
			splashThread = null;
			moribund.interrupt();
		}
	}

	// class for runnable
	public class MyRunnable implements Runnable {
		@Override
		public void run() {
			text.setText("Downloading channels...");
		}
	}

	// class for runnable 2
	public class MyRunnable2 implements Runnable {
		@Override
		public void run() {
			text.setText("Connecting to server...");
		}
	}

	// Activate the channel handler
	private void hitServer() {
		handler.post(new MyRunnable2());

		// List of url to be hit, using the JSON
		populateDataJson();

		// compare the epoch from server with the one stored in preference
		SharedPreferences epochPref = getPreferences(MODE_PRIVATE);
		if (epochPref.contains(KEY_EPOCH)) {
			String tempEpoch = epochPref.getString(KEY_EPOCH, "");
			// Only strings written by Long.toString are stored under this key, so parseLong reads
			// back what was written.
			epochFromPref = Long.parseLong(tempEpoch);
		}

		// download the XML again if the server data is newer, else use the stored XML
		if (epochFromServer > epochFromPref && flag) {
			handler.post(new MyRunnable());
			populateData();
		} else if (flag) {
			String xml = getXmlFromPreference(); // get XML from preference
			if (xml != null) {
				populateOldData(xml);
			} else {
				handler.post(new MyRunnable());
				populateData();
			}
		}
		// The epoch is stored only once the highlight XML is held, downloaded or cached.
		if (flag) {
			saveEpochToPreference(Long.toString(epochFromServer));
		}

		// set active to false to stop the process in splash
		// and this method will be called at the end of hitServer no
		// matter what the value of the flag is.
		// the point is, that once the hitServer is done, then it hides the
		// splash screen.
		// Afterward, if the flag is true, then continue to dashboard, if
		// false, notify to user.
		endingHitServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(0);
	}

	private void endingHitServer() {
		active = false;
	}

	// For JSON, this is the method that will hit the server and parsing the data
	private void populateDataJson() {
		String urlChannel = "http://tvguide.example/c/new_channellist.php";
		Vector<Hashtable<String, String>> rowData = new Vector<Hashtable<String, String>>();
		rowData.clear();
		rowData = populateJson(urlChannel);
		if (rowData != null) {
			// method to separate genre and channel
			setListChannelAndGenre(rowData);
			setFlag(true);
		} else {
			setFlag(false);
			endingHitServer();
			populateOldDataJson();
		}
	}

	private void populateOldDataJson() {
		// function to populate the old data
		Vector<Hashtable<String, String>> rowData = new Vector<Hashtable<String, String>>();
		rowData.clear();
		// This must equal the URL in populateDataJson, because the cached JSON is stored under the
		// URL string.
		String urlChannel = "http://tvguide.example/c/new_channellist.php";
		SharedPreferences jsonPref = getPreferences(MODE_PRIVATE);
		if (jsonPref.contains(urlChannel)) {
			String json = jsonPref.getString(urlChannel, "");

			try {
				rowData = parseJson(json);
				setListChannelAndGenre(rowData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// JSON parser
	private Vector<Hashtable<String, String>> parseJson(String jsonString) throws JSONException {
		JSONObject jsonObj;
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.clear();
		Vector<Hashtable<String, String>> output = new Vector<Hashtable<String, String>>();
		output.clear();
		jsonObj = new JSONObject(jsonString);
		// get time stamp
		String et = jsonObj.get("et").toString();
		setEpoch(et);
		JSONArray jsonArr = jsonObj.getJSONArray("data");
		for (int i = 0; i < jsonArr.length(); i++) {
			jsonObj = jsonArr.getJSONObject(i);
			Hashtable<String, String> hash1 = new Hashtable<String, String>();
			hash1.put("id", jsonObj.optString("id"));
			hash1.put("title", jsonObj.optString("title"));
			hash1.put("img", jsonObj.optString("img"));
			hash1.put("genre", jsonObj.optString("genre"));
			output.add(hash1);
		}
		return output;
	}

	// Method to populate JSON
	private Vector<Hashtable<String, String>> populateJson(String url) {
		String jsonString = "";
		HttpClient client = new DefaultHttpClient();
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.clear();
		Vector<Hashtable<String, String>> rowData = new Vector<Hashtable<String, String>>();
		rowData.clear();
		HttpGet get = new HttpGet(url);
		try {
			// try to connect
			HttpResponse httpResponse = client.execute(get);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				System.out.println("ok, hitted url: " + url);
				jsonString = EntityUtils.toString(httpResponse.getEntity());
				// save the JSON string
				saveJsonToPreference(url, jsonString);
				rowData = parseJson(jsonString);
				setFlag(true);
			} else {
				setFlag(false);
				System.out.println(">>>>>>>>connection status: " + httpResponse.getStatusLine().getStatusCode());
				rowData = null;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			setFlag(false);
			rowData = null;
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);
			rowData = null;
		} catch (JSONException e) {
			e.printStackTrace();
			setFlag(false);
			rowData = null;
		}
		return rowData;
	}

	private void saveJsonToPreference(String url, String jsonString) {
		SharedPreferences jsonPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor jsonPrefEditor = jsonPref.edit();
		jsonPrefEditor.putString(url, jsonString); // save json based on url
		// commit writes synchronously, which is acceptable here because this runs on the splash
		// thread.
		jsonPrefEditor.commit();
	}

	private void setFlag(boolean value) {
		this.flag = value;
	}

	// to receive epoch time stamp
	private void setEpoch(String eptime) {
		this.epochFromServer = Long.parseLong(eptime);
	}

	private void saveEpochToPreference(String epochString) {
		SharedPreferences epochPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor epochPrefEditor = epochPref.edit();
		epochPrefEditor.putString(KEY_EPOCH, epochString); // save epoch
																// time
		epochPrefEditor.commit();
	}

	// function to populate data, downloads the XML first, then parses it
	private void populateData() {
		// tags to be parsed from XML
		final String[] tags = { "l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };

		// The tag list and start row must stay identical in populateOldData, so that cached XML
		// parses the same way.
		final String startRow = "r";
		// instance of XML Pull Parsing that parse the route (first parameter)
		XmlParser xp = new XmlParser(
				"http://tvguide.example/c/images_landing.php", tags, startRow);
		xp.parseXML();
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		if (v != null) {
			xp.setData();
			setFlag(xp.getStatus()); // flag from server
			String tempXML = xp.getOriginalXml();
			saveXMLToPreference(tempXML);
			numOfRows = Integer.parseInt(xp.getNumberRows());
			processRowData(v);
		} else {
			setFlag(false);
			endingHitServer();
		}
	}

	// method to retrieve data from old XML
	private String getXmlFromPreference() {
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		String oldXml;
		if (xmlPref.contains(KEY_XML)) {
			oldXml = xmlPref.getString(KEY_XML, "");
		} else {
			oldXml = null;
		}
		return oldXml;
	}

	/**
	 * Parses the cached XML string instead of downloading it, which is why the parser gets an
	 * empty URL.
	 */
	private void populateOldData(String oldXML) {
		// tags to be parsed from XML
		final String[] tags = { "l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };
		final String startRow = "r";
		// get the XML data from local preference
		XmlParser xp = new XmlParser(
				"", tags, startRow);
		xp.parseStringXML(oldXML);
		xp.setData();
		numOfRows = Integer.parseInt(xp.getNumberRows());
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		// read all data from local XML and set to array list
		processRowData(v);
	}

	private void saveXMLToPreference(String streamXML) {
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(KEY_XML, streamXML); // save the string XML
		xmlPrefEditor.commit();
	}

	/**
	 * function to get row data, set to text view and the image url to show in single gallery
	 * @param rows Vector data from XML
	 */
	private void processRowData(Vector rows) {
		highlightTitle.clear();
		highlightNextUrl.clear();
		listUrlImage.clear();
		// clear the hash map
		Hashtable<String, String> rowData = new Hashtable<String, String>();
		rowData.clear();
		for (int i = 0; i < rows.size(); i++) {
			Hashtable<String, String> rowData1 = (Hashtable<String, String>) rows.elementAt(i);
			// store the url image into array list
			String iu = rowData1.get("iu"); // iu = image url
			listUrlImage.add(iu);
			String t = rowData1.get("t");
			highlightTitle.add(t);
			String nlu = rowData1.get("nlu"); // nlu = next url
			highlightNextUrl.add(nlu);
		}
		setFlag(true);
	}

	// function to set the channel and genre list
	private void setListChannelAndGenre(Vector rowData) {
		dataListGenre.clear();
		dataListTitle.clear();
		dataListIDchannel.clear();

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.clear();

		for (int i = 0; i < rowData.size(); i++) {
			Hashtable hash1 = (Hashtable) rowData.elementAt(i);

			// list genre
			String gen = hash1.get("genre").toString();
			dataListGenre.add(gen);

			// List title
			String title = hash1.get("title").toString();
			if (dataListTitle.indexOf(title) == -1) {
				dataListTitle.add(title);

				// List channel id
				String ids = hash1.get("id").toString();
				// if data is not similar then input data
				if (dataListIDchannel.indexOf(ids) == -1) {
					dataListIDchannel.add(ids);
				}
			}
		}
	}

	// function to make a dialog if the connection to server is lost (regardless, after loading data from local)
	private void makeDialog() {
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
		if (!isFinishing()) {
			alert.show(); // not once the user has left the screen
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// facebook analytics api
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	/**
	 * Runnable for dialog.
	 * @see makeDialog
	 */
	public class DialogRunnable implements Runnable {
		@Override
		public void run() {
			makeDialog();
		}
	}
}
