/*
 * Lists quiz titles parsed from XML at the url extra and opens QuizDetailActivity for the tapped
 * title. DownloadData first shows any copy of that XML cached in this activity's preferences, then
 * downloads and parses fresh data in the background, caches the raw XML and sets flag from the
 * parser's status. onPostExecute then shows the list, or a network warning when flag is false.
 * Three parallel lists hold each row's t, nlu and nlp at the same index, and processRowData
 * rebuilds all three together.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class QuizActivity extends Activity {
	/**
	 * True only after a download whose parser status was true; makeDialog also sets it true.
	 */
	private boolean flag;
	/**
	 * Index i of each list describes row i; they are cleared and refilled together so positions
	 * stay aligned.
	 */
	private ArrayList<String> listTitle, listNextUrl, listNextPath;
	private ProgressBar bar;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.flag = false;
		this.listTitle = new ArrayList<String>();
		this.listNextUrl = new ArrayList<String>();
		this.listNextPath = new ArrayList<String>();

		// initialize the View;
		showView();

		// showView must run first, since it sets url, which the task reads.
		new DownloadData().execute();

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

	private void showView() {
		String path = null;
		setContentView(R.layout.watchwin_layout);
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// Without extras, url and path stay null.
			url = b.getString("url");
			path = b.getString("path");
		}

		TextView screenName = (TextView) findViewById(R.id.textHeaderWatchWin);
		screenName.setText(path);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout from the same extras and shows the current lists without downloading
		// again.
		showView();
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		showResult();
	}

	private void populateOldData(String xml) {
		System.out.println("populate from preference .....");
		String[] tags = { "l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt",
				"nlu", "nlid", "nlp", "nms" };
		String startRow = "r";
		// An empty url, as the XML comes from the cached string rather than the network.
		XmlParser xp = new XmlParser("", tags, startRow); // create a parser
		xp.parseStringXML(xml);
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData(); // get the result row data
		processRowData(v);
		// Leaves flag false after a cached load, so only a successful download can set it true.
		setFlag(false);
	}

	private void populateData() {
		System.out.println("populate from server .....");
		String[] tags = { "l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt",
				"nlu", "nlid", "nlp", "nms" };
		String startRow = "r";
		XmlParser xp = new XmlParser(url, tags, startRow); // create a parser
		xp.parseXML();
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData(); // get the result row data
		// A null result means no rows came back; flag stays false and the warning dialog follows.
		if (v != null) {
			final Vector<Hashtable<String, String>> fresh = v;
			// Posted before doInBackground returns, so the lists change on the main thread where
			// the adapter reads them.
			runOnUiThread(new Runnable() {
				public void run() {
					processRowData(fresh); // the shown list's data changes on the main thread only
				}
			});

			String xml = xp.getOriginalXml();
			// The raw XML is cached under the url key, so the next launch shows it at once.
			saveXMLToPreference(url, xml);

			// flag follows the parser's own status even when rows were returned.
			setFlag(xp.getStatus());
		} else {
			setFlag(false);
		}

	}

	private void saveXMLToPreference(String key, String text) {
		// getPreferences uses a file private to this activity; commit writes synchronously, here
		// on the background thread.
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}

	private void setFlag(boolean boo) {
		this.flag = boo;
	}

	@SuppressWarnings("unchecked")
	private void processRowData(Vector v) {
		this.listTitle.clear();// clear the old data
		this.listNextUrl.clear();
		this.listNextPath.clear();
		for (int i = 0; i < v.size(); i++) {
			Hashtable row = (Hashtable) v.elementAt(i);
			String title = row.get("t").toString();
			this.listTitle.add(title);
			String nextUrl = row.get("nlu").toString();
			this.listNextUrl.add(nextUrl);
			String nextPath = row.get("nlp").toString();
			this.listNextPath.add(nextPath);
		}
	}

	private void showResult() {
		// An empty title list shows a message; otherwise the adapter shows listTitle itself.
		if (this.listTitle.size() == 0) {
			TextView textContent = (TextView) findViewById(R.id.textNoContent);
			textContent.setText("No Quiz available for this period");
		} else {
			ListView list = (ListView) findViewById(R.id.listWatchWin);
			list.setAdapter(new ArrayAdapter<String>(this,
					R.layout.android_simple_list_item1, this.listTitle));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				String nextUrl, path;

				private void processData(int selectedIndex) {
					nextUrl = listNextUrl.get(selectedIndex);
					path = listNextPath.get(selectedIndex);
				}

				// arg2 is the tapped position and indexes all three parallel lists.
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Toast.makeText(QuizActivity.this, listTitle.get(arg2),
							Toast.LENGTH_SHORT).show();
					processData(arg2);
					Intent i = new Intent(QuizActivity.this,
							QuizDetailActivity.class);
					Bundle b = new Bundle();
					b.putString("url", nextUrl);
					b.putString("path", path);
					i.putExtras(b);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			});

		}
	}

	// background process to download the XML file
	class DownloadData extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			// check whether the xml is available locally
			SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
			// The cached copy is shown on the main thread before the download starts; a later
			// failure still shows the dialog over it.
			if (xmlPref.contains(url)) {
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}

		@Override
		protected Void doInBackground(Void... args0) {
			populateData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			System.out.println("parsing status: " + flag);
			bar.setVisibility(View.INVISIBLE);
			if (!flag) {
				makeDialog();
			} else {
				showResult();
			}
		}
	}

	private void makeDialog() {
		flag = true;
		String titleDialog = "Warning";
		String messageDialog = "You have network problem.\n Please check your network setting";

		// make warning dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		// Not cancelable; only the Yes button closes it, and it does nothing more.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		// Skipped when the activity is finishing.
		if (!isFinishing()) alert.show(); // not once the user has left the screen
	}
}
