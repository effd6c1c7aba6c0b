/*
 * Shows a menu of badge entries read from an XML feed at the url Intent extra, and opens a
 * different screen for each tapped entry. onCreate builds the views and starts DownloadData. Its
 * onPreExecute first shows any XML cached in this activity's preferences, its doInBackground
 * fetches fresh XML through fetchDataFromInternet, and its onPostExecute shows a toast or the new
 * list based on status. Each parse goes through parsing, which rewrites the cached string and then
 * replaces listArray on the main thread, where showResult and the click listener read it. The My
 * Badges and Collect and Win entries open LoginDialog instead of their screen when UserSingleton
 * reports no login.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ObjectWatchWin;
import com.calnevel.newOnAir.parse.ParsingWatchWin;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeActivity extends Activity {

	private ProgressBar bar;
	private TextView screenName;
	private ListView list_watchwin;

	/**
	 * Parsed entries behind the visible list. Replaced whole by parsing on the main thread, and
	 * read by position in the click listener, so positions must match the adapter that showResult
	 * built from it.
	 */
	private ArrayList<ObjectWatchWin> listArray;

	final BadgeActivity this_class = this;

	private String old_data;
	private String url;
	private SharedPreferences prefData;
	/**
	 * Outcome codes held in status. doInBackground sets status and onPostExecute picks a toast or
	 * a redraw from it. status starts at 0, which matches no branch, so onPostExecute then only
	 * hides the progress bar.
	 */
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;
	private int status;
	private String type;
	/**
	 * Preference key for the cached XML. init always sets the same value, so every url this screen
	 * opens shares one cached copy.
	 */
	private String KEY_DATA;
	ConnectionDetector connection;
	private boolean networkSlow;
	private boolean flag = false;
	private String typeshow;

	private LoginDialog loginDialog;
	private UserSingleton user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
		// init must run before DownloadData, because the task reads prefData, KEY_DATA and the
		// views that init sets. An exception from either is only printed.
		init();
		new DownloadData().execute();
		}catch(Exception e){e.printStackTrace();}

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

	/**
	 * Inflates the layout and reads the url and path extras; path becomes both the header text and
	 * typeshow. onConfigurationChanged calls this again, so it keeps an existing listArray.
	 */
	private void init() {
		user = UserSingleton.getInstance();
		// Only logs the login state; the check that routes taps is made again at tap time in
		// showResult.
		if(!user.isLoggedIn(getApplicationContext())){
			Log.v("API", "not login");
		}else{
			Log.v("API", "login");
		}
		setContentView(R.layout.watchwin_layout);
		KEY_DATA = "badges_activity";
		Intent i = getIntent();
		url = i.getStringExtra("url");
		String path = i.getStringExtra("path");

		// getPreferences gives a file private to this activity class, so this cache is separate
		// from BadgeCollectActivity's.
		prefData = getPreferences(MODE_PRIVATE);
		if (listArray == null) listArray = new ArrayList<ObjectWatchWin>(); // a turn keeps the loaded list
		list_watchwin = (ListView) findViewById(R.id.listWatchWin);
		screenName = (TextView) findViewById(R.id.textHeaderWatchWin);
		screenName.setText(path);
		setTypeshow(path);
	}

	/**
	 * init inflates a new layout, so the progress bar is looked up again and hidden. showResult
	 * then binds the kept listArray to the new ListView without downloading again.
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
	 * Runs on the background thread. When getData returns a stream, it is parsed and status
	 * becomes SET_VIEW, or IS_EXCEPTION if parsing throws; the cache is not tried then. A null
	 * stream makes it reparse the cached XML, which leaves status unchanged on success and sets
	 * IS_EXCEPTION when nothing is cached or the cache fails to parse.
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

	/**
	 * A null result is what makes fetchDataFromInternet use the cache.
	 */
	private InputStream getData(String url) {
		GetInputStream getIS = new GetInputStream(this);
		return getIS.getInputStream(url);
	}

	/**
	 * Must run on the main thread. It sets a new ArrayAdapter over the getT titles of listArray in
	 * order, so list position i is listArray entry i, which the click listener relies on.
	 */
	public void showResult() {
		ArrayList<String> listTitle = new ArrayList<String>();
		int i;
		for (i = 0; i < listArray.size(); i++) {
			listTitle.add(listArray.get(i).getT());
		}
		list_watchwin.setAdapter(new ArrayAdapter(this,
				R.layout.android_simple_list_item1, listTitle));
		list_watchwin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				setIntent(getIntent());
				// Routing is by exact match of the entry's nlp against four labels, and any other
				// value makes the tap do nothing. Each target receives the entry's nlu and nlp as
				// extras.
				String nlp = listArray.get(position).getNlp();
				 Log.v("API", "nlp:"+nlp);
				 Intent a=new Intent();
					
					if(nlp.equals("My Badges")){
						
						// Signed-in users go straight to BadgeMyActivity with my set to true.
						if(user.isLoggedIn(getApplicationContext())){
							
							Intent i = new Intent(getApplicationContext(),BadgeMyActivity.class); 
							i.putExtra("nlu", listArray.get(position).getNlu());
							 i.putExtra("nlp", nlp);
							i.putExtra("my", true);
							startActivity(i);
							overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
						}else{
													// Without a login, LoginDialog is handed the same
													// nlu, nlp and my values plus the target name
													// my_badges, instead of the activity being started.
													loginDialog = new LoginDialog(BadgeActivity.this);
													loginDialog.setNext("my_badges");
													loginDialog.setNlu(listArray.get(position).getNlu());
													loginDialog.setNlp(nlp);
													loginDialog.setMy(true);
													loginDialog.show();
													
												
						}
					} else if(nlp.equals("Collect and Win")){
						if(user.isLoggedIn(getApplicationContext())){
							Intent i = new Intent(getApplicationContext(),BadgeMyActivity.class); 
							i.putExtra("nlu", listArray.get(position).getNlu());
							 i.putExtra("nlp", nlp);
							i.putExtra("my", false);
							startActivity(i);
							overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
						}else{
							// Same hand-off as "My Badges" but with target "collect_win" and "my"
							// false, as on the logged-in path.
							loginDialog = new LoginDialog(BadgeActivity.this);
							loginDialog.setNext("collect_win");
							loginDialog.setNlu(listArray.get(position).getNlu());
							loginDialog.setNlp(nlp);
							loginDialog.setMy(false);
							loginDialog.show();
						}
					} else if(nlp.equals("Winner")){
						// Winner and How To Play need no login. BadgeCollectActivity picks its
						// cache key from this nlp value.
						Intent i = new Intent(getApplicationContext(),BadgeCollectActivity.class); 
						i.putExtra("nlu", listArray.get(position).getNlu());
						 i.putExtra("nlp", nlp);
						
						startActivity(i);
						overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
					} else if(nlp.equals("How To Play")){
						Intent i = new Intent(getApplicationContext(),HowtoplayActivity.class); 
						i.putExtra("nlu", listArray.get(position).getNlu());
						 i.putExtra("nlp", nlp);
						
						startActivity(i);
						overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
					}

			}
		});
	}



	/**
	 * Reads the whole stream into a string and stores it under KEY_DATA, then parses a new stream
	 * over that string, since the first stream is consumed. The store comes first, so text that
	 * then fails to parse still replaces the cached copy. listArray is assigned through
	 * runOnUiThread: called from onPreExecute it runs at once, and called from doInBackground it
	 * is queued on the main thread ahead of onPostExecute, so showResult there sees the new list.
	 */
	private void parsing(XmlPullParser parser, InputStream is)
			throws XmlPullParserException, IOException {
		// Parsing
	
		String insStr = GetStringFromInputStream
				.parsingInputStreamToString(is);
		saveInputStreamToPreference(insStr);
		ParsingWatchWin parsingObject = new ParsingWatchWin();
		final ArrayList<ObjectWatchWin> fresh = parsingObject.getArrayListObject(parser,
				new ByteArrayInputStream(insStr.getBytes()));
		runOnUiThread(new Runnable() {
			public void run() {
				listArray = fresh; // the shown list's clicks read it on the main thread only
			}
		});
	}

	/**
	 * commit writes synchronously. It can be called from the main thread (via onPreExecute) or
	 * from the background thread.
	 */
	private void saveInputStreamToPreference(String insStr) {
		SharedPreferences prefData = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefDataEditor = prefData.edit();
		prefDataEditor.putString(KEY_DATA, insStr);
		prefDataEditor.commit();
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isNetworkSlow() {
		return networkSlow;
	}

	public void setNetworkSlow(boolean networkSlow) {
		this.networkSlow = networkSlow;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOld_data() {
		return old_data;
	}

	public void setOld_data(String old_data) {
		this.old_data = old_data;
	}

	public String getTypeshow() {
		return typeshow;
	}

	public void setTypeshow(String typeshow) {
		this.typeshow = typeshow;
	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			XmlPullParser parser = Xml.newPullParser();
			// With a cached copy, the old entries are listed before the network call, while the
			// progress bar shows.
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
			if (status == IS_EXCEPTION) {
				Toast.makeText(getApplicationContext(),
						"Sorry, no data can be retrieved.", Toast.LENGTH_LONG)
						.show();

			} else if (status == CONNECTION_ERROR) {
				Toast.makeText(getApplicationContext(), "Connection error",
						Toast.LENGTH_LONG).show();

			} else if (status == SET_VIEW) {
				
				// Only SET_VIEW redraws, so the cached list shown by onPreExecute stays until a
				// network fetch parses successfully.
				showResult();
				
				
			}
		}
	}
}
