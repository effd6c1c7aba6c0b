/*
 * Shows a highlights screen with a gallery of images passed in by the launching intent and a list
 * of titles loaded from a remote XML feed. onCreate copies the intent's image, title and next-URL
 * lists, builds the view and starts DownloadData. That task first draws any XML cached in private
 * preferences under the feed URL. It then fetches and parses the feed in the background, saves the
 * raw XML back to the cache, and refills listTitle, listNextUrl and listNextPath on the main
 * thread. A tapped list row opens the genre screen, and a tapped gallery item opens the detail
 * screen. flag records whether the latest fetch parsed.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.GalleryAdapter;
import com.calnevel.newOnAir.animation.ActivitySwitcher;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

// activity for highlight
public class HighlightActivity extends Activity {
	
	private Gallery gallery;
	private GalleryAdapter galleryAdapter;
	/**
	 * These three lists come from the intent and are read by gallery position. Entry n of the
	 * titles and next URLs belongs to image n.
	 */
	private ArrayList<String> listUrlImages = new ArrayList<String>();
	private ArrayList<String> highlightTitle = new ArrayList<String>();
	private ArrayList<String> highlightNextUrl = new ArrayList<String>();
	/**
	 * True only after a fresh fetch parsed. onPostExecute reads it to choose between redrawing the
	 * list and the warning dialog.
	 */
	private boolean flag = false;
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	private ProgressBar bar;
	/**
	 * Lets onResume skip the entry animation on the first resume after creation, so it plays only
	 * when returning from another screen.
	 */
	private boolean resumeHasRun = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intent has no extras, the cleared lists stay empty and showView skips setting
		// up the gallery.
		listUrlImages.clear();
		highlightTitle.clear();
		highlightNextUrl.clear();
		Bundle b = this.getIntent().getExtras();
		if(b != null) {
			listUrlImages = b.getStringArrayList("urlImage");
			highlightTitle = b.getStringArrayList("title");
			highlightNextUrl = b.getStringArrayList("nextUrl");
		}
		showView();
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
		setContentView(R.layout.highlight_layout);
		TextView screenName = (TextView) findViewById(R.id.textHeaderHighlight);
		screenName.setText("Highlights");
		if(listUrlImages.size() > 0){
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthScreen = dm.widthPixels;
			// Scales a 316 by 230 gallery cell from a 480-pixel-wide base. On a 720-pixel screen
			// dens is 1.5, which gives a 474 by 345 cell.
			float dens = (float)(widthScreen / 480.0);
			float baseWidth = 316;
			float baseHeight = 230;
			int wadah_x = Math.round(baseWidth*dens);
			int wadah_y = Math.round(baseHeight*dens);
			gallery = (Gallery) findViewById(R.id.gallery);
			galleryAdapter = new GalleryAdapter(this, listUrlImages, wadah_x, wadah_y, dens);
			gallery.setAdapter(galleryAdapter);
			gallery.setSpacing(10);
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View view,
						int position, long id) {
					TextView title = (TextView) findViewById(R.id.imageTitle);
					// The position comes from the adapter built on the image list, so
					// highlightTitle needs at least as many entries as listUrlImages.
					title.setText(highlightTitle.get(position));				
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
//					do nothing					
				}
			});
			
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				String nextUrl;
				// Every gallery item opens the detail screen with this fixed text as its header,
				// sent as "path".
				String nextPath = "Highlight Detail";
				private void processData(int selectedIndex) {
					nextUrl = highlightNextUrl.get(selectedIndex);
				}
				@Override
				public void onItemClick(AdapterView parent, View v, int position,long id) {
					Toast.makeText(HighlightActivity.this, ""	+ highlightTitle.get(position), Toast.LENGTH_SHORT).show();
					
					processData(position);
					
					Intent i = new Intent(HighlightActivity.this, HighlightDetailActivity.class);
					Bundle b = new Bundle();
					b.putString("url", nextUrl);
					b.putString("path", nextPath);
					i.putExtras(b);
					animatedActivity(i);
				}
				
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation rebuilds the layout, so the progress bar is looked up again and hidden. The
		// list is then redrawn from the lists already held, without a new fetch.
		showView();
        bar = (ProgressBar) findViewById(R.id.progress);
        bar.setVisibility(View.INVISIBLE);
        showResult();
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void> {  
        /**
         * The feed URL is also the preference key for the cached XML, so populateData must save
         * under exactly the same string.
         */
        String url = "http://tvguide.example/c/l_3_n.php";
    
        @Override
        protected void onPreExecute() {
        	bar = (ProgressBar) findViewById(R.id.progress);
        	bar.setVisibility(View.VISIBLE);
        	
        	//	preference -----------------------
        	SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
        	// When XML is cached, it is parsed and drawn on the main thread before the background
        	// fetch starts, so the list is not blank while waiting.
        	if(xmlPref.contains(url)){
        		//show old data
        		String tempXml = xmlPref.getString(url, "");
        		populateOldData(tempXml);
        		showResult();
        	}
        	//	----------------------------------
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
            populateData();
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	System.out.println("parsing status: "+flag);
        	bar.setVisibility(View.INVISIBLE);
        	// A false flag brings up the warning dialog, and any list already drawn from the cache
        	// stays on screen behind it.
        	if(!flag){
				makeDialog();
			}else {
				showResult();
			}
        }
    }
	
	@SuppressWarnings("unchecked")	
	private void populateData() {
		// The parser gets the feed's tag names, with "r" passed as the row tag. populateOldData
		// uses the same setup so that cached XML reads the same way.
		String[] tags = {"l", "xs", "nr","r","ri","lid","iu","t","nlt","nlu","nlid","nlp","nms"};
		String startRow = "r";
		String url = "http://tvguide.example/c/l_3_n.php";
		
		XmlParser xp = new XmlParser(url, tags, startRow);
		xp.parseXML();
		flag = xp.getStatus();
		
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		// getAllData's result replaces the empty vector. A null result means nothing usable came
		// back and counts as failure.
		v = xp.getAllData();
		
		if (v!=null){
			//		save new to preference
			final Vector<Hashtable<String, String>> fresh = v;
			// The runnable is queued on the main thread before this task finishes, so it runs
			// ahead of onPostExecute, which reads the refilled lists.
			runOnUiThread(new Runnable() {
				public void run() {
					processRowData(fresh); // the shown list's data changes on the main thread only
				}
			});
			// Set again from the parser's status even when rows came back, so rows with a failed
			// status still count as failure.
			setFlag(xp.getStatus());
			String xml = xp.getOriginalXml();
			
			// The raw XML overwrites the cache entry under the feed URL, ready for the next start
			// to show at once.
			saveXMLToPreference(url,xml);
		}else{
			setFlag(false);
		}
	}
	
	private void populateOldData(String xml){
		System.out.println("populate from preference......");
		String[] tags = {"l", "xs", "nr","r","ri","lid","iu","t","nlt","nlu","nlid","nlp","nms"};
		String startRow = "r";
		XmlParser xp = new XmlParser("", tags, startRow);
		xp.parseStringXML(xml);
		
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v = xp.getAllData();
		
		processRowData(v);
		// Cached data never counts as success. flag stays false until the fresh fetch sets it.
		setFlag(false);
	}
	
	private void saveXMLToPreference(String key, String text){
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
	    xmlPrefEditor.commit();
	}
	
	private void setFlag(boolean boo){
		flag = boo;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processRowData(Vector v) {
		Hashtable rowData = new Hashtable();
		rowData.clear();
		listTitle.clear();
    	listNextUrl.clear();
    	listNextPath.clear();
    	
		// Reduces rows to distinct titles, and the first row with a title supplies its next URL
		// and path. For rows titled A, B, A, the lists hold A and B, and A's URL comes from the
		// first row. Filling all three lists together keeps them index-aligned.
		for (int i = 0; i < v.size(); i++) {
			Hashtable rowData1 = (Hashtable) v.elementAt(i);
			String title = rowData1.get("t").toString();
			
			if(listTitle.indexOf(title) == -1){
				listTitle.add(title);
				String nextUrl = rowData1.get("nlu").toString();
				listNextUrl.add(nextUrl);
				String nextPath = rowData1.get("nlp").toString();
				listNextPath.add(nextPath);
			}
		}
	}
	
	
	private void showResult(){
		ListView list = (ListView) findViewById(R.id.listGenre);
		// Each call wraps listTitle in a new adapter. The click handler reads listNextUrl and
		// listNextPath at the tapped index, which relies on processRowData filling the three lists
		// together.
		list.setAdapter(new ArrayAdapter<String>(this,R.layout.android_simple_list_item1, listTitle));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			String nextUrl;
			String path;
			private void processData(int selectedIndex) {
				nextUrl = listNextUrl.get(selectedIndex);
				path = listNextPath.get(selectedIndex);
        	}
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Toast.makeText(HighlightActivity.this, listTitle.get(position), Toast.LENGTH_SHORT).show();
				
				processData(position);
				
				Intent i = new Intent(HighlightActivity.this, HighlightGenreActivity.class);
				Bundle b = new Bundle();
				b.putString("url", nextUrl);
				b.putString("path", path);
				i.putExtras(b);
				animatedActivity(i);
			}
		});
	}
	
	private void makeDialog(){
		flag = true;
		String titleDialog ="Warning";
		String messageDialog = "Network problem." + '\n' + "Please check connection."; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		// The button's handler is empty, and pressing it simply closes the dialog, which cannot be
		// cancelled any other way.
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		
		AlertDialog alert = builder.create();
		if (!isFinishing()) {
			alert.show(); // not once the user has left the screen
		}
	}
	
	@Override
    protected void onResume(){
        super.onResume();
        if(!resumeHasRun){
            resumeHasRun = true;
            return;
        }
        ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager());
    }
	
	/**
	 * Plays the exit animation on the container first and starts the next activity only when it
	 * ends. The intent flag turns off the system's own transition.
	 */
	private void animatedActivity(final Intent i){
    	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(), 
	        new ActivitySwitcher.AnimationFinishedListener(){
		        @Override
		        public void onAnimationFinished() {
		        	startActivity(i);
		        }    	
	    });
	}
	
	
}
