/*
 * Shows a list of badge titles loaded as XML from the "nlu" URL in the intent, keeping the raw XML
 * in the activity's private preferences under a key made of that URL and the username. On start,
 * DownloadData first parses and shows any cached copy on the main thread, then fetches fresh data
 * in the background, parses and saves it, and hands the new list to the main thread. onPostExecute
 * reads the status field to choose between a toast and a redraw. Tapping a row opens
 * BadgeDetailActivity with that row's nlu, nlp and tid, and a configuration change rebuilds the
 * layout and redraws from the list already held, without fetching again.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ObjectMyBadges;
import com.calnevel.newOnAir.parse.ParsingMyBadges;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeMyActivity extends Activity {

	private ProgressBar bar;

	/**
	 * Lets the inner DownloadData task reach this activity's private fields and methods.
	 */
	final BadgeMyActivity this_class = this;
	private String url;
	private String screenTitle;
	/**
	 * Cache key for the raw XML; for example, url "u" with my=true and username "ann" gives
	 * "u?username=ann_ann".
	 */
	private String KEY_DATA;
	/**
	 * Written by fetchDataFromInternet on the background thread and read in onPostExecute; its
	 * default of 0 matches none of the three codes, so neither a toast nor a redraw happens.
	 */
	private int status;
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;
	private ArrayList<ObjectMyBadges> listArray;
	private ListView list_place;
	private SharedPreferences prefData;
	private UserSingleton user;
	ConnectionDetector connection;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			user = UserSingleton.getInstance();
			// init must run before execute, because onPreExecute uses KEY_DATA, prefData and
			// list_place set there.
			init();
			new DownloadData().execute();	
		} 
		catch (Exception e) {
			// Any failure here is only logged, and the activity stays open with whatever layout
			// was set.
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

	private void init(){
		setContentView(R.layout.watchwin_layout);//set layout from awal

		Intent intent = getIntent();
		this.url = intent.getStringExtra("nlu");
		boolean allMyWatch = intent.getBooleanExtra("my", false);
		// "My Badges" asks only for the titles this user has badges of.
		if (allMyWatch) url += "?username=" + Uri.encode(user.getUsername());
		this.screenTitle = intent.getStringExtra("nlp");
		// Built after the username query is appended, so "My Badges" and the full list are cached
		// separately for each user.
		KEY_DATA = url+"_"+user.getUsername();
		prefData = getPreferences(MODE_PRIVATE);

		if (listArray == null) listArray = new ArrayList<ObjectMyBadges>(); // a turn keeps the loaded list
		list_place = (ListView) findViewById(R.id.listWatchWin);

		// bind title
		TextView screenName = (TextView) findViewById(R.id.textHeaderWatchWin);
		screenName.setText(screenTitle);

	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//if want to different layout for landscape setLayout() here
		this.init();

		// setContentView in init replaced the views, so the progress bar is looked up again and
		// starts hidden.
		this.bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		this.showResult();		
	}

	/**
	 * Runs on the AsyncTask's background thread. When nothing can be fetched it falls back to the
	 * cached XML, and with no cache the status becomes IS_EXCEPTION.
	 */
	public void fetchDataFromInternet() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			InputStream  inputStream = this.getData(url);
			if(inputStream==null){
				if(prefData.contains(KEY_DATA)){
					// Reloads the preferences object before reading the cached string.
					prefData = getPreferences(MODE_PRIVATE);
					String old_data = prefData.getString(KEY_DATA, "");
					try {
						this.parsing(parser, new ByteArrayInputStream(old_data.getBytes()));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						this.status = IS_EXCEPTION;
					} catch (IOException e) {
						e.printStackTrace();
						this.status = IS_EXCEPTION;
					}
				}
				else{
					this.status = IS_EXCEPTION;
				}
			}else{
				try {
					this.parsing(parser, inputStream);
					this.status = SET_VIEW;
				}catch(Exception err){
					this.status = IS_EXCEPTION;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private InputStream getData(String dataUrl){
		GetInputStream inputStreamGetter = new GetInputStream(this);
		return inputStreamGetter.getInputStream(dataUrl);
	}

	/**
	 * Rebuilds the adapter from the titles (getT) of listArray; the click handler looks up
	 * listArray by position at click time, so rows and entries line up only while listArray stays
	 * the list the adapter was built from.
	 */
	public void showResult() {

		ArrayList<String> listTitle = new ArrayList<String>();
		for (int i = 0; i < listArray.size(); i++) {
			listTitle.add(listArray.get(i).getT());
		}

		list_place.setAdapter(new ArrayAdapter<String>(this, R.layout.android_simple_list_item1, listTitle));
		list_place.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Intent newActivity = new Intent(getApplicationContext(), BadgeDetailActivity.class);
				newActivity.putExtra("nlu",listArray.get(position).getNlu());
				newActivity.putExtra("nlp",listArray.get(position).getNlp());
				newActivity.putExtra("tid",listArray.get(position).getTid());

				startActivity(newActivity);
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
			}
		});
	}	

	/**
	 * Reads the whole stream into a string, stores it as the new cache, then parses a new byte
	 * stream over that string, because the original stream has already been consumed; re-parsing
	 * the cache therefore writes the same value back.
	 */
	private void parsing(XmlPullParser parser, InputStream inputStream) throws XmlPullParserException, IOException{
		String insStr = GetStringFromInputStream.parsingInputStreamToString(inputStream);
		saveInputStreamToPreference(insStr);
		ParsingMyBadges parsingObject = new ParsingMyBadges();
		final ArrayList<ObjectMyBadges> fresh = parsingObject.getArrayListObject(parser, new ByteArrayInputStream(insStr.getBytes()));
		// Called from the main thread in onPreExecute, the swap happens at once; called from the
		// background it is queued ahead of onPostExecute, so the later redraw sees the fresh list.
		runOnUiThread(new Runnable() {
			public void run() {
				listArray = fresh; // the shown list's clicks read it on the main thread only
			}
		});
	}

	/**
	 * commit writes synchronously, so when called from parsing on the background thread, the write
	 * finishes before parsing continues.
	 */
	private void saveInputStreamToPreference(String insStr){
		SharedPreferences prefData = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefDataEditor = prefData.edit();
		prefDataEditor.putString(KEY_DATA, insStr);
		prefDataEditor.commit();
	}

	class DownloadData extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute(){

			// Uses the progress bar of the current layout.
			this_class.bar = (ProgressBar) findViewById(R.id.progress);
			this_class.bar.setVisibility(View.VISIBLE);

			XmlPullParser parser = Xml.newPullParser();

			// Shows the cached list right away, before the network fetch starts.
			if(prefData.contains(KEY_DATA)){
				prefData = getPreferences(MODE_PRIVATE);
				String old_data = prefData.getString(KEY_DATA, "");
				try {
					this_class.parsing(parser, new ByteArrayInputStream(old_data.getBytes()));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					status = IS_EXCEPTION;
				} catch (IOException e) {
					e.printStackTrace();
					status = IS_EXCEPTION;
				}
				this_class.showResult();
			}
		}

		@Override
		protected Void  doInBackground(Void... params) {
			fetchDataFromInternet();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Uses the bar stored last, which onConfigurationChanged may have replaced with the
			// bar from the new layout.
			this_class.bar.setVisibility(View.INVISIBLE);

			if(status == IS_EXCEPTION){
				Toast.makeText(getApplicationContext(), "Sorry, no data can be retrieved.", Toast.LENGTH_LONG).show();
			}else if (status == CONNECTION_ERROR){
				Toast.makeText(getApplicationContext(), "Connection error", Toast.LENGTH_LONG).show();
			}else if(status == SET_VIEW){
				showResult();
			}
		}
	}
}
