/*
 * Shows a plain text list read from XML at the nlu Intent extra, with nlp as the header and as the
 * chooser of the cache key. The steps are the same as in the badge menu. onPreExecute shows any
 * cached XML, doInBackground fetches and parses fresh XML through fetchDataFromInternet, and
 * onPostExecute shows a toast or the new list based on status. parsing stores each string read in
 * this activity's preferences and replaces listArray on the main thread. ViewListAdapter reads
 * that field at draw time, so showResult only has to set a new adapter.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ObjectCollectWin;
import com.calnevel.newOnAir.parse.ParsingCollectWin;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeCollectActivity extends Activity {

	private ProgressBar bar;
	private ProgressDialog dialog;

	private ListView list_place;

	/**
	 * Rows for ViewListAdapter, which reads this field on each call rather than keeping a copy.
	 * Replaced whole by parsing on the main thread.
	 */
	private ArrayList<ObjectCollectWin> listArray;

	final BadgeCollectActivity this_class = this;

	private String old_data;
	private String url,nlp,uid;
	private SharedPreferences prefData;
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;
	/**
	 * Set by fetchDataFromInternet. Starts at 0, which no branch of onPostExecute matches.
	 */
	private int status;
	private String type;
	/**
	 * Chosen in init from nlp, so Collect and Win and Winner keep separate cached copies. Any
	 * other nlp leaves it null.
	 */
	private String KEY_DATA;
	ConnectionDetector connection;
	private boolean networkSlow;
	private boolean flag = false;
	private Boolean isInternetPresent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init must run first, because DownloadData reads prefData, KEY_DATA and the list view
		// that init sets.
		init();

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

	private void init() {
		setContentView(R.layout.watchwin_layout);

		Intent i = getIntent();
		// The list url arrives as the nlu extra. nlp must be non-null, as equals is called on it.
		url = i.getStringExtra("nlu");
		nlp= i.getStringExtra("nlp");
		if(nlp.equals("Collect and Win")){
			KEY_DATA = "Badges_CollectWin";
		}else if(nlp.equals("Winner")){
			KEY_DATA = "Badges_Winner";
		}

		prefData = getPreferences(MODE_PRIVATE);
		// listArray is created only when null, so the list survives the init call from
		// onConfigurationChanged.
		if (listArray == null) listArray = new ArrayList<ObjectCollectWin>(); // a turn keeps the loaded list
		list_place = (ListView) findViewById(R.id.listWatchWin);
		TextView screenName = (TextView) findViewById(R.id.textHeaderWatchWin);
		screenName.setText(nlp);

	}

	/**
	 * Re-inflates the layout through init, then hides the new progress bar and rebinds the kept
	 * list without a download.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		init();
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		showResult();

	}

	/**
	 * Runs on the background thread. A fetched stream sets SET_VIEW, or IS_EXCEPTION if parsing
	 * throws. A null stream reparses the cache, leaving status unchanged on success and setting
	 * IS_EXCEPTION when nothing is cached or the cache fails.
	 */
	public void fetchDataFromInternet() {
		try {
			XmlPullParser parser = Xml.newPullParser();

			InputStream is = getData(url);
			if (is == null) {
				// no fresh data: fall back to the cached copy, if any
				if (prefData.contains(KEY_DATA)) {
					prefData = getPreferences(MODE_PRIVATE);
					String old_data = prefData.getString(KEY_DATA, "");
					// parsing xml
					try {
						parsing(parser, new ByteArrayInputStream(old_data
								.getBytes()));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						status = IS_EXCEPTION;
					} catch (IOException e) {
						e.printStackTrace();
						status = IS_EXCEPTION;
					}
				} else {
					status = IS_EXCEPTION;
				}
			} else {
				// the program reaches this line indicates the input stream was
				// fetched correctly.
				try {
					parsing(parser, is);
					status = SET_VIEW;
				} catch (Exception e) {
					status = IS_EXCEPTION;
				}

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	private InputStream getData(String url) {
		GetInputStream getIS = new GetInputStream(this);
		return getIS.getInputStream(url);
	}

	/**
	 * The string is saved before it is parsed, and ParsingCollectWin gets a second stream over it
	 * because the first was consumed. listArray is swapped at once when called from onPreExecute,
	 * and is queued ahead of onPostExecute when called from the background.
	 */
	private void parsing(XmlPullParser parser, InputStream is)
			throws XmlPullParserException, IOException {
		// Parsing

		String insStr = GetStringFromInputStream
				.parsingInputStreamToString(is);
		saveInputStreamToPreference(insStr);
		ParsingCollectWin parsingObject = new ParsingCollectWin();
		final ArrayList<ObjectCollectWin> fresh = parsingObject.getArrayListObject(parser,
				new ByteArrayInputStream(insStr.getBytes()));
		runOnUiThread(new Runnable() {
			public void run() {
				listArray = fresh; // the shown list's data changes on the main thread only
			}
		});
	}

	/**
	 * A new adapter each time makes the ListView redraw from the current listArray.
	 */
	public void showResult() {
		ViewListAdapter viewListAdapter = new ViewListAdapter(this);
		list_place.setAdapter(viewListAdapter);
	}

	private void saveInputStreamToPreference(String insStr) {
		SharedPreferences prefData = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefDataEditor = prefData.edit();
		prefDataEditor.putString(KEY_DATA, insStr);
		prefDataEditor.commit();
	}


	/**
	 * getCount returns 0 while listArray is null. getItem and getItemId both return the position,
	 * not the entry.
	 */
	private class ViewListAdapter extends BaseAdapter {
		Context context;

		@Override
		public int getCount() {
			return listArray == null ? 0 : listArray.size();
		}
		public ViewListAdapter(Context c) {
			context = c;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.list_single_item, null, false);


			if(v != null){
				TextView tv_item = (TextView) v.findViewById(R.id.label);

				tv_item.setText(listArray.get(position).getVal());
			}

			return v;
		}

	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);

			XmlPullParser parser = Xml.newPullParser();
			// Shows the cached list before the network call begins.
			if (prefData.contains(KEY_DATA)) {
				prefData = getPreferences(MODE_PRIVATE);
				String old_data = prefData.getString(KEY_DATA, "");
				// parsing xml
				try {
					parsing(parser, new ByteArrayInputStream(old_data
							.getBytes()));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					status = IS_EXCEPTION;
				} catch (IOException e) {
					e.printStackTrace();
					status = IS_EXCEPTION;
				}
				showResult();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			fetchDataFromInternet();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);

			// A failed fetch only adds a toast; the cached list shown by onPreExecute stays in
			// place.
			if (status == IS_EXCEPTION) {
				Toast.makeText(getApplicationContext(),
						"Sorry, no data can be retrieved.", Toast.LENGTH_LONG)
						.show();

			} else if (status == CONNECTION_ERROR) {
				Toast.makeText(getApplicationContext(), "Connection error",
						Toast.LENGTH_LONG).show();

			} else if (status == SET_VIEW) {
				
				showResult();
			}
		}
	}
}
