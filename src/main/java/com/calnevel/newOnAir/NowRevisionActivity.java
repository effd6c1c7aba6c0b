/*
 * Shows a list of entries read from an XML feed and routes a tap by position. The first entry
 * opens NowActivity with the channel lists received in the intent, the second opens
 * TrailerGalleryActivity and the third shows a notice. DownloadData first lists entries from XML
 * cached in the activity's preferences, then parses the feed on a background thread with XmlParser
 * and caches its raw text. onPostExecute then binds the list or warns about the network. Leaving
 * for another screen plays an ActivitySwitcher exit animation before startActivity, and later
 * resumes play the matching entry animation.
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
import com.calnevel.newOnAir.animation.ActivitySwitcher;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class NowRevisionActivity extends Activity  {

	private UserSingleton user;
	/**
	 * Title, next URL and next path for each entry, kept at the same positions by processRowData.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>(); 
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	/**
	 * These three lists come from the intent and are forwarded unchanged to NowActivity when the
	 * first row is tapped.
	 */
	private ArrayList<String> dataListGenre = new ArrayList<String>();
	private ArrayList<String> listGenre = new ArrayList<String>();
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private ArrayList<String> dataListIDchannel = new ArrayList<String>();
	/**
	 * Written on the background thread by populateData and read in onPostExecute; true means the
	 * parser reported success.
	 */
	private boolean flag=false;
	private ProgressBar bar;
	private LoginDialog loginDialog;
	private boolean resumeHasRun = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        user = UserSingleton.getInstance();
      
        dataListGenre.clear();
        dataListTitle.clear();
	   	dataListIDchannel.clear();
        listGenre.clear();
        Bundle b = getIntent().getExtras();
		if(b != null)
		{
			// Without extras the lists stay the cleared empty ones, and NowActivity later receives
			// them empty.
			dataListGenre=b.getStringArrayList("genre");
		    dataListTitle=b.getStringArrayList("title");
		    dataListIDchannel=b.getStringArrayList("id");
		}
        
        // The layout must be set before the task starts, because onPreExecute looks up the
        // progress bar in it.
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

	private void showView(){
		
		setContentView(R.layout.watchwin_layout);
          
    	TextView label = (TextView) findViewById(R.id.textHeaderWatchWin);
    	label.setText("Watching Now");
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showView();
        // Rebuilds the layout and rebinds the list from titles already in memory, with no new
        // download.
        bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);	
		showResult();

	}
	
	class DownloadData extends AsyncTask<Void, Void, Void> {
   		
		/**
		 * Same key string as in populateData, so XML cached there is found here on the next start.
		 */
		String url = "http://tvguide.7langit.com/c/l_1_n.php";
		
		protected void onPreExecute(){
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
				
			// show cached data for this url while downloading
			SharedPreferences xmlPref =getPreferences(MODE_PRIVATE);
			// Cached entries are shown at once and replaced only if the download succeeds.
			if(xmlPref.contains(url)){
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
		  
    
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.INVISIBLE);	
			if(flag==false){

				// On failure any cached entries stay listed beneath the warning.
				if(!isFinishing()) makeDialog(); // not once the user has left the screen
			} else {

				showResult();
			}
				  
		}
		  
		
	}
	  
	  private void populateData(){
	    	
		  
		  	System.out.println("populate from server......");
		  	String url = "http://tvguide.7langit.com/c/l_1_n.php";
			// The tag names and the row tag "r" go to XmlParser; this class reads only "t", "nlu"
			// and "nlp" from each row.
			String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };
			String startRow = "r";
			XmlParser xp = new XmlParser(url,tags,startRow);
			xp.parseXML();
			
      	    Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();			
			v.clear();
			v=xp.getAllData();
			if(v!=null){
				final Vector<Hashtable<String, String>> fresh = v;
				// Posted before doInBackground returns, so it runs on the main thread ahead of
				// onPostExecute.
				runOnUiThread(new Runnable() {
					public void run() {
						processRowData(fresh); // the shown list's data changes on the main thread only
					}
				});
				// flag follows the parser's own status rather than only the non-null data.
				setFlag(xp.getStatus());
				
				// cache the raw xml for the next start
				String xml = xp.getOriginalXml();
				// Saved on the background thread after the rows were posted.
				saveXMLToPreference(url,xml);
			} else {
				setFlag(false);
			}

	   }

	  private void populateOldData(String xml){
	    	
		  
		  	System.out.println("populate from preference......");
		  	String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms" };
			String startRow = "r";
			// The empty URL goes with parseStringXML, which takes the cached text instead.
			XmlParser xp = new XmlParser("",tags,startRow);
			xp.parseStringXML(xml);
			
      	    Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();			
			v.clear();
			v=xp.getAllData();
			processRowData(v);
			// Cached entries never count as success; only a completed download can set flag to
			// true.
			setFlag(false);

	   }
	  
	  private void saveXMLToPreference(String key,String text){
			SharedPreferences xmlPref =getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
			xmlPrefEditor.putString(key, text);
			xmlPrefEditor.commit();
	  }
	
	 private void setFlag(boolean boo){
		this.flag = boo;
	 }
	 
	 private void processRowData(Vector v){
			
			 Hashtable hash=new Hashtable();
			 hash.clear();
			 
			 listTitle.clear();
			 listNextUrl.clear();
			 listNextPath.clear();
			 for(int i=0;i<v.size();i++)
			 {   
				 hash=(Hashtable)v.elementAt(i);
				 // Each row must carry "t", "nlu" and "nlp"; a missing one makes get return null
				 // and toString throw.
				 String title = hash.get("t").toString();
				 listTitle.add(title);
					 
				 String nextUrl = hash.get("nlu").toString();
				 listNextUrl.add(nextUrl);

				 String nextPath = hash.get("nlp").toString();
				 listNextPath.add(nextPath);

			 } // for
			 
		}
	  
	    
	private void showResult(){
		
		ListView list=(ListView) findViewById(R.id.listWatchWin);
		// The adapter wraps listTitle itself, so each call shows the list's current contents.
		list.setAdapter(new ArrayAdapter<String>(this,R.layout.android_simple_list_item1, listTitle));
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			
			String nextUrl;
			String path;
			
			  private void processData(int selectedIndex){
				 nextUrl = listNextUrl.get(selectedIndex);
				 path = listNextPath.get(selectedIndex);
				 
			  }

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Loads this row's url and path into the listener's fields before they are put
				// into the extras.
				processData(position);
				// Routes by position only: 0 and 1 open screens, 2 shows a notice and any other
				// position does nothing.
				if(position==0){
					Toast.makeText(NowRevisionActivity.this,listTitle.get(position), Toast.LENGTH_SHORT).show();				
				   	Intent i = new Intent(NowRevisionActivity.this, NowActivity.class);
					Bundle b = new Bundle();
					b.putStringArrayList("genre", dataListGenre); 
					b.putStringArrayList("title", dataListTitle); 
					b.putStringArrayList("id", dataListIDchannel); 
					b.putString("url", nextUrl); 
					b.putString("path", path); 
					i.putExtras(b);
					animatedActivity(i);
					
				} else if(position==1){
					Toast.makeText(NowRevisionActivity.this,listTitle.get(position), Toast.LENGTH_SHORT).show();				
				   	Intent i = new Intent(NowRevisionActivity.this, TrailerGalleryActivity.class);
					Bundle b = new Bundle();
					b.putString("url", nextUrl); 
					b.putString("path", path); 
					i.putExtras(b);
					animatedActivity(i);
				} else if(position==2){
					showDialog("Available soon", "Yes");
				}
		
			}
			
		});
	}
	  
    private void showDialog(String messageDialog,String stringYes){
    	
    	// Title is fixed; only the message and button label vary per call.
    	String titleDialog="OnAir";
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(titleDialog);
	    builder.setMessage(messageDialog);
    	builder.setCancelable(false);
    	builder.setPositiveButton(stringYes, new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	       }
    	});
    	
		AlertDialog alert = builder.create();
		alert.show();
		
    }
	 
    private void makeDialog(){
    	
    	flag=true;
    	String titleDialog="Warning";
    	String messageDialog="Network problem.\nPlease check connection.";
    	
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
    
	/**
	 * Skips the animation on the first resume, plays it on later ones.
	 */
	@Override
	protected void onResume() {
		super.onResume(); 

		if(!resumeHasRun) {
			resumeHasRun = true;
			return;
		}
		//	Show animation when resume to this activity 
		ActivitySwitcher.animationIn(findViewById(R.id.container),getWindowManager());
	
	}
	
	private void animatedActivity(Intent i){
		
		// the window animation is replaced by the ActivitySwitcher animation
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				// Runs only once animationOut reports completion, so the new screen opens after
				// the container has animated out.
				startActivity(i);	
				
			}
		});
	}
    
}
