/*
 * Shows a list of schedule entry points loaded from a remote XML feed, keeping the last feed text
 * in the activity's private preferences so a stored list can appear at once. onCreate reads
 * channel titles and ids from the launching intent and starts DownloadData: its onPreExecute shows
 * the stored list if there is one, doInBackground fetches and parses the feed, and onPostExecute
 * shows either the fresh list or a warning dialog, depending on flag. listTitle, listNextUrl and
 * listNextPath are rebuilt together, so one index refers to one feed row, and a row click uses
 * that position to choose the next screen.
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
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.animation.ActivitySwitcher;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ScheduleActivity extends Activity {

	private ProgressBar bar;
	/**
	 * True only after a fresh download whose parser status was good; the stored-data path sets it
	 * false, and DownloadData.onPostExecute reads it to choose between the list and the warning.
	 */
	private boolean flag = false;

	private ArrayList<String> listTitle = new ArrayList<String>();
	/**
	 * Filled from the launching intent and forwarded unchanged to ScheduleSearchActivity.
	 */
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private ArrayList<String> dataListIDchannel = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.listTitle.clear();
		this.dataListTitle.clear();
		this.dataListIDchannel.clear();
		
		// Must run before DownloadData starts, because its onPreExecute looks up the progress bar
		// in this layout.
		this.showView();
		new DownloadData().execute();
	}
	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this); 
	}
	
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}
	
	private void showView() {
		setContentView(R.layout.schedule_layout);
		Bundle bundle = getIntent().getExtras();
		if ( bundle != null ) {
			this.dataListTitle = bundle.getStringArrayList("title");
			this.dataListIDchannel = bundle.getStringArrayList("idChannel");
		}
	}
	
    /**
     * Rebuilds the layout and shows the titles already held in the lists, without downloading
     * again.
     */
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        this.showView();
        bar = (ProgressBar) findViewById(R.id.progress);
        bar.setVisibility(View.INVISIBLE);
        this.showResult();
    }
	
	private void populateData() {
		
		System.out.println("populate from server......");
		// The feed address doubles as the preferences key, and DownloadData.onPreExecute reads the
		// cache with the same string, so the two must match.
		String url = "http://tvguide.onair.example/c/l_2_n.php";
        String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms"};
        String startRow = "r";
        
        XmlParser xmlParser = new XmlParser(url, tags, startRow);
        xmlParser.parseXML();
        Vector<Hashtable<String, String>> rows = new Vector<Hashtable<String, String>>();
        rows.clear();
        rows = xmlParser.getAllData();
        
        // Null rows mean the download or parse gave nothing; flag then becomes false and the
        // warning appears, while any stored list already shown stays.
        if (rows != null) {
        	final Vector<Hashtable<String, String>> fresh = rows;
        	runOnUiThread(new Runnable() {
        		public void run() {
        			processRowData(fresh); // the shown list's data changes on the main thread only
        		}
        	});
        	// The fetched XML overwrites the stored copy whenever rows came back, even when the
        	// parser status is false.
        	this.setFlag(xmlParser.getStatus());
        	String xml = xmlParser.getOriginalXml();
			this.saveXMLToPreference(url, xml);
        } else {
        	this.setFlag(false);
        }
		
	}
	
	/**
	 * Runs on the main thread from onPreExecute, so it can rebuild the lists directly; it leaves
	 * flag false until the fresh download succeeds.
	 */
	private void populateOldData(String xml) {
		
		System.out.println("populate from preference......");
        String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms"};
        String startRow = "r";
        
        XmlParser xmlParser = new XmlParser("", tags, startRow);
        xmlParser.parseStringXML(xml);
        Vector<Hashtable<String, String>> rows = new Vector<Hashtable<String, String>>();
        rows.clear();
        rows = xmlParser.getAllData();
        
    	this.processRowData(rows);
    	this.setFlag(false);
		
	}
	
	private void setFlag(boolean boo) {
		this.flag = boo;
	}
	
	private void saveXMLToPreference(String key, String text) {
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();

		xmlPrefEditor.putString(key, text);
		// commit writes synchronously, which is acceptable here because populateData runs on the
		// background thread.
		xmlPrefEditor.commit();
	}
	
	/**
	 * Every row must contain the keys t, nlu and nlp, because a missing key returns null and
	 * toString then throws. Three rows, for example, give three entries at index 0 to 2 in each
	 * list.
	 */
	private void processRowData(Vector rows) {
		Hashtable rowData = new Hashtable();
		rowData.clear();
		this.listTitle.clear();
		this.listNextUrl.clear();
		this.listNextPath.clear();
		
        for (int i = 0; i < rows.size(); i++) {
        	rowData = (Hashtable) rows.elementAt(i);
            String title = rowData.get("t").toString();
            this.listTitle.add(title);
            String nextUrl = rowData.get("nlu").toString();
            this.listNextUrl.add(nextUrl);
            String nextPath = rowData.get("nlp").toString();
            this.listNextPath.add(nextPath);
        }
	}
	
	private void showResult() {
		
		ListView list = (ListView) findViewById(R.id.listScheduleType);
		// The adapter wraps listTitle itself, so the list shows whatever that list holds when it
		// is laid out.
		list.setAdapter(new ArrayAdapter(this, R.layout.android_simple_list_item1, listTitle));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			String nextUrl;
			String path;
			
			private void processData(int selectedIndex) {
				this.nextUrl = listNextUrl.get(selectedIndex); 
				this.path = listNextPath.get(selectedIndex);
			}
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getApplicationContext(), listTitle.get(position), Toast.LENGTH_SHORT).show();
				this.processData(position);
				// The screen chosen depends only on the position: row 0 opens the genre screen
				// with its url and path, row 1 the channel search with the intent's channel lists,
				// and every later row the title search. The feed's row order therefore decides
				// which screen each title opens.
				if (position == 0) {
					Intent intent = new Intent(getApplicationContext(), ScheduleGenreActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("url", this.nextUrl);
					bundle.putString("path", this.path);
					intent.putExtras(bundle);
					animatedActivity(intent);
				} else if (position == 1) {
					Intent intent = new Intent(getApplicationContext(), ScheduleSearchActivity.class);

					Bundle bundle = new Bundle();
					bundle.putStringArrayList("title", dataListTitle);
					bundle.putStringArrayList("id", dataListIDchannel);
					bundle.putString("path", this.path);
					intent.putExtras(bundle);
					animatedActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(), ScheduleSearchTitleActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("path", this.path);
					intent.putExtras(bundle);
					animatedActivity(intent);
				}
				
			}
		});
		
	}
	
	private void makeDialog() {
		this.flag = true;
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		// Not cancelable, so the user can close it only with the button, which does nothing else.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Skips the incoming animation on the first resume after onCreate and plays it on later
	 * resumes, such as returning from a screen started by animatedActivity.
	 */
	private boolean resumeHasRun = false;
	@Override
	protected void onResume() {
		super.onResume();
		if (!resumeHasRun) {
			resumeHasRun = true;
		} else {
			ActivitySwitcher.animationIn(findViewById(R.id.container),
					getWindowManager());
		}
	}
	
	private void animatedActivity(final Intent intent) {
		// The system transition is turned off because ActivitySwitcher animates the container
		// itself, and the next screen starts only once that outgoing animation has finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(findViewById(R.id.container),
				getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						startActivity(intent);
					}
				});
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The bar is stored in the field so onPostExecute can hide it.
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			String url = "http://tvguide.onair.example/c/l_2_n.php";
			SharedPreferences xmlPref =  getPreferences(MODE_PRIVATE);
			// A stored feed is shown before the download starts; the fresh data then replaces it
			// in onPostExecute when the download succeeds.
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
			System.out.println("parsing status: " + flag);
			bar.setVisibility(View.INVISIBLE);
			// With no network, for example, rows come back null, flag stays false and the warning
			// is shown over any stored list.
			if (!flag) {
	    		makeDialog();
	    	} else {
	    		showResult();
	    	}
	    }
		
	}

}
