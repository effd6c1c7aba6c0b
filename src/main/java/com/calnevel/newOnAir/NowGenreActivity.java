/*
 * Shows the programmes now airing on the channels whose ids arrive in the launching intent, each
 * row with an icon, and opens a detail screen for a tapped row. On start a DownloadData task first
 * fills the list from a JSON reply cached in the activity's preferences under the request URL. It
 * then fetches fresh JSON on a background thread, saves it under the same key and parses it into
 * rows. processRowData rebuilds three position-aligned lists that showResult binds to the adapter
 * and to item clicks. The flag field carries the download outcome from the background thread to
 * onPostExecute, which either rebinds the list or shows a network warning.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.ListAdapterWithIcon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowGenreActivity extends Activity {

	/**
	 * Stays null until showResult first runs.
	 */
	private ListView listIcon; 
	/**
	 * Channel ids from the intent, joined with commas into the request URL.
	 */
	private ArrayList<String> dataListID = new ArrayList<String>();
	/**
	 * Icon URLs, programme titles and detail URLs: processRowData adds to all three together, so
	 * one index addresses one row in each.
	 */
	private ArrayList<String> listUrlImage = new ArrayList<String>();
	private ArrayList<String> dataListProgramme = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> dataListTitle = new ArrayList<String>(); // for Manage Channel
	/**
	 * Copy of dataListTitle made in showView; this copy is the list handed to ChannelActivity.
	 */
	private ArrayList<String> dataListChannel = new ArrayList<String>();
	private String genre;
	/**
	 * Written on the background thread by populateData and populateJson and read in onPostExecute;
	 * true means fresh data was parsed.
	 */
	private boolean flag=false;
	private ProgressBar bar;
	private ListAdapterWithIcon myAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        	dataListChannel.clear();
        	dataListTitle.clear();
        	dataListID.clear();
        	Bundle b = getIntent().getExtras();
    		if(b != null)
    		{
    			// getStringArrayList replaces the cleared lists with the intent's own; with no
    			// extras they stay empty and the request URL ends with no ids.
    			dataListTitle=b.getStringArrayList("title");
    			dataListID=b.getStringArrayList("id");
    			genre=b.getString("genre");            
    			// A missing "genre" extra makes genre.length() throw, and the catch below then
    			// skips showView and the download.
    			if(genre.length()>0 ){
    			}
    		}
        	
        	// The layout must be set before the task starts, because onPreExecute looks up the
        	// progress bar in it.
        	showView();
        	new DownloadData().execute();

	    }  catch (Exception e) {
	    	e.printStackTrace();
	    }

    }   

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics sees only the period the screen is
		// started.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	private void showView(){
		// Re-inflating replaces every view, so callers must look views up again and rebind the
		// list, as onConfigurationChanged does.
		setContentView(R.layout.watchingnow_layout);
        
    	TextView label = (TextView) findViewById(R.id.textHeaderWatchingNow);
    	label.setText("Watching Now");
        
    	dataListChannel.clear();
    	// Refreshed on each call so the copy matches the titles received in onCreate.
    	dataListChannel.addAll(dataListTitle);
    	Button buttonManageChannel = (Button) findViewById(R.id.buttonManageChannel);
   		buttonManageChannel.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				Toast.makeText(getApplicationContext(), "Manage Channel", Toast.LENGTH_SHORT).show();	
   				Intent i = new Intent(NowGenreActivity.this, ChannelActivity.class);
   				Bundle b = new Bundle();
   				b.putStringArrayList("title", dataListChannel);
   				b.putString("class", "NowPlayingActivity");
   				i.putExtras(b);
   				startActivity(i);	
   				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left); 
   			}  
   		});
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout and rebinds the list from data already in memory, with no new
		// download, and hides the new layout's progress bar.
		showView();
        bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);	
		showResult();

	}
	
	@Override
	protected void onDestroy() {
		// release the adapter so the list items can be freed
		try {    
			// If showResult never ran, listIcon is still null and the resulting exception is
			// caught below.
			listIcon.setAdapter(null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	    super.onDestroy();
	}
	
	  private void populateData(){
		  
		  	System.out.println("populate from server......");
			Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
			v.clear();
			// Runs on the background thread; null means the request, the status check or the parse
			// failed.
			v = populateJson();
			if(v!=null){
				final Vector<Hashtable<String, String>> fresh = v;
				// The runnable is posted before doInBackground returns, so it runs on the main
				// thread ahead of onPostExecute, which then binds the filled lists.
				runOnUiThread(new Runnable() {
					public void run() {
						processRowData(fresh); // the shown list's data changes on the main thread only
					}
				});
				// Set here on the background thread, before onPostExecute reads it.
				setFlag(true);
			} else {
				setFlag(false);
			}

	   }
	  
	  private void populateOldData(String json){
		  
		  	System.out.println("populate from preference......");
			Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
			v.clear();
			try {
				// On a JSONException v keeps the empty vector, so the lists are cleared and the
				// cached view shows no rows.
				v = parseJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			processRowData(v);
			// Cached rows never count as success; only a completed download sets flag to true.
			setFlag(false);


	   }
	  
	  /**
	   * Rows whose title was already seen are dropped. Image and url are added with their title,
	   * so the three lists share positions even when images (e.g. empty ones) repeat.
	   */
	  private void processRowData(Vector v){
			
			 Hashtable hash=new Hashtable();
			 hash.clear();
			 
			 dataListProgramme.clear();
			 listUrlImage.clear();
			 listNextUrl.clear();
			 
			 for(int i=0;i<v.size();i++)
			 {   
				 hash=(Hashtable)v.elementAt(i);
				 // parseJson stores all these keys for every row, using empty strings for missing
				 // fields, so these lookups are not null for its rows.
				 String title = hash.get("t").toString();
				 String img = hash.get("img").toString();
				 String nextUrl = hash.get("url").toString();

				 // Example: rows titled A, B, A give titles [A, B] with the image and url of the
				 // first A; the second A is skipped whole.
				 int intPos = dataListProgramme.indexOf(title);
				 if(intPos==-1){
					 dataListProgramme.add(title);
					
						 
							 listUrlImage.add(img);
							 
								 listNextUrl.add(nextUrl);
						 
				
				 }

				 
			 } // for
			 

			 
		}
	  
	private void setFlag(boolean boo){
		this.flag = boo;
	}
	    
	private void showResult(){

		// Builds a new adapter over the current lists on every call, so it must run again after
		// each processRowData for new rows to show.
		listIcon=(ListView) findViewById(R.id.listWatchingNowGenre); 
		myAdapter = new ListAdapterWithIcon(this, dataListProgramme, listUrlImage);
		listIcon.setAdapter(myAdapter);			
		
		listIcon.setOnItemClickListener(new AdapterView.OnItemClickListener(){	
		
			String nextUrl;
			
			  private void processData(int selectedIndex){
				 // The adapter position matches listNextUrl because processRowData fills both
				 // lists in step.
				 nextUrl = listNextUrl.get(selectedIndex);
				 
				  
			  }

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Toast.makeText(NowGenreActivity.this,dataListProgramme.get(position), Toast.LENGTH_SHORT).show();
				processData(position);
				Intent i = new Intent(NowGenreActivity.this, NowDetailActivity.class);
				Bundle b = new Bundle();
				b.putString("url", nextUrl);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		
			}
			
		});
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
	 * so cached rows appear before the download begins.
	 */
	class DownloadData extends AsyncTask<Void, Void, Void> {
 		
		protected void onPreExecute(){
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			// Example: ids [12, 40] give the base URL followed by "12,40"; populateJson builds the
			// same string, so the key read here matches the one it writes.
			String url = "http://tvguide.7langit.com/new_nowplaying.php?c=";
			StringBuffer sbf = new StringBuffer();
			sbf.append(url);
			for(int i=0;i<dataListID.size();i++){
				sbf.append(dataListID.get(i));
				if(i!=dataListID.size()-1){
					sbf.append(",");
				}
			}
			String finalUrl = sbf.toString().trim();	
			
			// show cached data for this url while downloading
			SharedPreferences xmlPref =getPreferences(MODE_PRIVATE);
			// The stored reply is shown at once and replaced only if the download succeeds.
			if(xmlPref.contains(finalUrl)){
				String tempJson = xmlPref.getString(finalUrl, "");
				populateOldData(tempJson);
				showResult();
			}						

		  }
		
		@Override
		protected Void doInBackground(Void... params) {

	    	  populateData();
					
			return null;
		  }

		  
		  protected void onPostExecute(Void result) {
			  	  // bar holds the view found in onPreExecute or, after a configuration change, the
			  	  // one found in onConfigurationChanged.
			  	  bar.setVisibility(View.INVISIBLE);
				  // On failure the lists keep whatever the cache supplied, so cached rows stay
				  // listed beneath the warning.
				  if(flag==false){
							if(!isFinishing()) makeDialog(); // not once the user has left the screen
				  } else {
					  showResult();
				  }
				  
			  }
		  
		
	}
	
    /**
     * getJSONArray and getJSONObject throw JSONException when the reply lacks a "d" array of
     * objects, while optString turns a missing field into an empty string.
     */
    private Vector<Hashtable<String, String>> parseJson(String json) throws JSONException {
    	
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		   
		JSONObject json_wholeData = new JSONObject(json);  
		JSONArray jsonArr = json_wholeData.getJSONArray("d"); 	
		for (int i = 0; i < jsonArr.length(); i++) {  		
			JSONObject jsonObj = jsonArr.getJSONObject(i);  		
				Hashtable<String, String> hash = new Hashtable<String, String>();
				
				String img = jsonObj.optString("img");
				String title = jsonObj.optString("t");
				String nextUrl = jsonObj.optString("url");
				String sid = jsonObj.optString("sid");
				
				hash.put("sid", sid);
				hash.put("img", img);
				hash.put("t", title);
				hash.put("url", nextUrl);
				
				v.add(hash);
	  }
	  
	  return v;
	  
	}
	
	  private Vector<Hashtable<String, String>> populateJson(){
		  
			String url = "http://tvguide.7langit.com/new_nowplaying.php?c=";
			StringBuffer sbf = new StringBuffer();
			sbf.append(url);
						
						for(int i=0;i<dataListID.size();i++){
							sbf.append(dataListID.get(i));
							if(i!=dataListID.size()-1){
								sbf.append(",");
							}
						}
						String finalUrl = sbf.toString().trim();				
				    	    	
				    	DefaultHttpClient httpClient = new DefaultHttpClient();
						Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String, String>>();
						vector.clear();

			    	try {
			    		
			    		HttpGet httpGet = new HttpGet(finalUrl);
			    		HttpResponse httpResponse = httpClient.execute(httpGet);
			    		int status = httpResponse.getStatusLine().getStatusCode();
			    		// Only HTTP 200 counts; any other status returns null.
			    		if(status==HttpStatus.SC_OK){
			    			System.out.println("ok, hitted url: "+finalUrl);
				    		HttpEntity entity = httpResponse.getEntity();
				    		String result = EntityUtils.toString(entity);
				    		// The raw reply is saved before parsing, so a body that fails to parse
				    		// is still cached and is parsed again by populateOldData on the next
				    		// start.
				    		saveJsonToPreference(finalUrl,result);
				    		vector = parseJson(result);
			    			
			    		} else {
			    			System.out.println(">>>>>>>>connection status: "+httpResponse.getStatusLine().getStatusCode());
			    			setFlag(false);
			    			vector = null;
			    		}

			    		
			    	} catch (ParseException e) {
			    		e.printStackTrace();
			    		setFlag(false);
		    			vector = null;
			    	} catch (IOException e) {
			    		e.printStackTrace();
			    		setFlag(false);
		    			vector = null;
			    	} catch (JSONException e) {
						e.printStackTrace();
						setFlag(false);
		    			vector = null;
					}
			    		
			    	return vector;
		  
	  }
	  
	  private void saveJsonToPreference(String key,String text){
			SharedPreferences xmlPref =getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
			xmlPrefEditor.putString(key, text);
			// commit writes synchronously; in the download path this runs on the background
			// thread.
			xmlPrefEditor.commit();
	  }
	   
	    private void makeDialog(){
	    	
	    	flag=true;
	    	String titleDialog="Warning";
	    	String messageDialog="Network problem.\nPlease check connection.";
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(titleDialog);
		    builder.setMessage(messageDialog);
	    	// Not cancelable, so only the button closes the dialog; its handler does nothing
	    	// beyond that.
	    	builder.setCancelable(false);
	    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	       public void onClick(DialogInterface dialog, int id) {
	    	       }
	    	});
	    	
			AlertDialog alert = builder.create();
			alert.show();
			
	    }
	    
}
