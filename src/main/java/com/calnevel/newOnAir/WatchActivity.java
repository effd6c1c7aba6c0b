/*
 * Shows a list of titles fetched as XML from the guide server, and routes taps on the first three
 * rows to the profile or to simple alerts. DownloadData drives the load: before the fetch it shows
 * any XML cached in the activity's preferences, in the background it fetches, parses and caches
 * the live XML, and afterwards it shows either the refreshed list or a network warning. The three
 * parallel lists filled by processRowData are what showResult and its click handler read, and the
 * flag field carries the fetch outcome from the background step to onPostExecute.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.animation.ActivitySwitcher;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class WatchActivity extends Activity {
	/**
	 * True after a fetch whose parse reported success and false after a failed or cache-only load;
	 * onPostExecute reads it to choose between the list and the warning dialog.
	 */
	private boolean flag = false;
	private ProgressBar bar;

	/**
	 * Parallel lists: index i in each holds the title, next url and path of the same XML row, and
	 * ListView position i maps to that index.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	/**
	 * Lets onResume skip the enter animation on the first resume, so it plays only when coming
	 * back to this screen.
	 */
	private boolean resumeHasRun = false;
	private UserSingleton user;
	private LoginDialog loginDialog;

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		try {
			user = UserSingleton.getInstance();
			showView();
			new DownloadData().execute();
		} catch (Exception e) {
			e.printStackTrace();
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

	/** Showing the view */
	private void showView() {
		setContentView(R.layout.watchwin_layout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reinflating replaces every view, so the new bar is looked up and hidden and the list is
		// rebound from the rows already held, with no new fetch.
		showView();

		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);

		showResult();
	}

	/**
	 * PopulatePlaylist from server, do serialize XML data with help of XMLParser
	 * class.
	 */
	private void populateData() {
		System.out.println("populate from server......");
		String url = "http://guide.example/c/l_4_n.php";
		String[] tags = new String[] { "l", "xs", "nr", "r", "ri", "lid",
				"iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };
		String startRow = "r";
		XmlParser xp = new XmlParser(url, tags, startRow);
		xp.parseXML();
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		if (v != null) {
			// Processing is posted to the main thread before the task's result, so the lists the
			// adapter reads change only there and already hold the fresh rows when onPostExecute
			// calls showResult.
			final Vector<Hashtable<String, String>> fresh = v;
			runOnUiThread(new Runnable() {
				public void run() {
					processRowData(fresh); // the shown list's data changes on the main thread only
				}
			});
			setFlag(xp.getStatus());

			// save xml to cache
			String xml = xp.getOriginalXml();
			// The XML is cached under the request URL, which is the key onPreExecute looks up on
			// the next start.
			saveXMLToPreference(url, xml);
		} else {
			setFlag(false);
		}

	}

	/**
	 * 
	 * <br>
	 * <b>Description : </b><br>
	 * <i>Function to parse old data and show the list</i>
	 * 
	 * @param xml
	 */
	private void populateOldData(String xml) {
		System.out.println("populate from preference......");
		String[] tags = new String[] { "l", "xs", "nr", "r", "ri", "lid",
				"iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };
		String startRow = "r";
		XmlParser xp = new XmlParser("", tags, startRow);
		xp.parseStringXML(xml);
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		processRowData(v);
		// Cached rows never count as a successful load; populateData sets the flag again from the
		// live fetch.
		setFlag(false);

	}

	/**
	 * Save xml to preference
	 * 
	 * @param key
	 * @param text
	 */
	private void saveXMLToPreference(String key, String text) {
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}

	private void setFlag(boolean boo) {
		flag = boo;
	}

	/**
	 * Loop over the Vector to grab data from Vector and reassign them to
	 * listTitle, listNextUrl, listNextPath
	 */
	private void processRowData(Vector v) {
		Hashtable hash = new Hashtable();
		hash.clear();
		// Clearing first makes each load replace the rows instead of appending to them; a row
		// without t, nlu or nlp makes toString throw on the null.
		listTitle.clear();
		listNextUrl.clear();
		listNextPath.clear();
		for (int i = 0; i < v.size(); i++) {
			hash = (Hashtable) v.elementAt(i);
			// title
			String title = hash.get("t").toString();
			listTitle.add(title);
			// next url
			String nextUrl = hash.get("nlu").toString();
			listNextUrl.add(nextUrl);
			// path
			String nextPath = hash.get("nlp").toString();
			listNextPath.add(nextPath);
		}
	}

	/**
	 * ClickableListView will show all of the titles extracted from Server and
	 * handle a click on each of them
	 */
	private void showResult() {
		ListView list = (ListView) findViewById(R.id.listWatchWin);
		list.setAdapter(new ArrayAdapter<String>(this,
				R.layout.android_simple_list_item1, listTitle));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			String nextUrl;
			String path;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(WatchActivity.this, listTitle.get(position),
						Toast.LENGTH_SHORT).show();
				processData(position);
				// Positions 0 to 2 have actions; a tap on any other row only shows the toast.
				if (position == 0) {
					if (user.isLoggedIn(getApplicationContext())) {
						Intent i = new Intent(WatchActivity.this,
								ProfileActivity.class);
						animatedActivity(i);
					} else {
						loginDialog = new LoginDialog(WatchActivity.this);
						loginDialog.setNext("profile");
						loginDialog.show();
					}
				} else if (position == 1) {
					new AlertDialog.Builder(context)
							.setTitle("Alert")
							.setMessage("No Quiz")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else if (position == 2) {
					new AlertDialog.Builder(context)
							.setTitle("Alert")
							.setMessage("No Badges")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

			private void processData(int selectedIndex) {
				nextUrl = listNextUrl.get(selectedIndex);
				path = listNextPath.get(selectedIndex);
			}
		});
	}

	/**
	 * Making popup dialog for error during fetching data through WAN
	 */
	private void makeDialog() {
		flag = true;

		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		String url = "http://guide.example/c/l_4_n.php";

		@Override
		protected void onPreExecute() {
			// The bar is looked up here rather than in onCreate, and onPostExecute hides it
			// through this same field.
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			// load from preference
			SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
			// The cached copy is shown before the network call, so the list is filled even when
			// the fetch later fails.
			if (xmlPref.contains(url)) {
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			populateData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);
			// Example: with a cached copy and no network, populateData sets the flag to false, so
			// the cached list stays on screen and the warning dialog opens over it.
			if (!flag)
				makeDialog();
			else
				showResult();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!resumeHasRun) {
			resumeHasRun = true;
		} else {
			// Plays the enter animation when returning, matching the exit animation that
			// animatedActivity plays before leaving.
			ActivitySwitcher.animationIn(findViewById(R.id.container),
					getWindowManager());
		}
	}

	/** Animates this screen out, then starts the given activity */
	private void animatedActivity(final Intent i) {
		// startActivity runs only from the finish callback, so the new screen appears after the
		// container has animated out.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		ActivitySwitcher.animationOut(findViewById(R.id.container),
				getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						// Start the new activity without an animation as we're
						// doing it
						// ourselves
						startActivity(i);
					}
				});
	}
}
