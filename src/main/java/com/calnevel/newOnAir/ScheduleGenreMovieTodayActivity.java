/*
 * Shows a list of scheduled programmes fetched as JSON from a URL given in the launching intent,
 * and opens ScheduleMovieActivity for a tapped row. onCreate builds the layout and starts a
 * DownloadData task. Before that task's background step runs, JSON cached earlier in the
 * activity's private preferences under the same URL is parsed and shown at once. The background
 * step downloads fresh JSON, caches it, and parses its "d" array into hashtables, which
 * processRowData turns into three parallel lists on the main thread. The flag field carries
 * download success or failure to onPostExecute, which then shows a warning dialog, a no-data
 * message or the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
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

public class ScheduleGenreMovieTodayActivity extends Activity {
	
	/**
	 * Set false by a failed download and read in onPostExecute; makeDialog and each parsed JSON
	 * element set it back to true.
	 */
	private boolean flag = true;
	private ListView list;
	private ProgressBar bar;
	private TextView noResult;
	private ArrayAdapter listAdapter;
	/**
	 * Holds "start-end#title" strings that the list adapter splits on '#'; listNextUrl and
	 * dataListChoosed hold the url and tab-separated text for the same index.
	 */
	private ArrayList<String> dataListProgramme = new ArrayList<String>();
	private String url;
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private String path;
	private ArrayList<String> dataListChoosed = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	Bundle b = getIntent().getExtras();
	    if(b !=null){
	    	url = b.getString("url");
	    	path = b.getString("path");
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
	
	private void showView(){
    	setContentView(R.layout.schedule_layout);
	    noResult = (TextView)findViewById(R.id.noSchedule);
        list = (ListView)findViewById(R.id.listScheduleType);
        // Drops the last six characters of path, so a 10-character path keeps its first 4; a path
        // shorter than six characters throws StringIndexOutOfBoundsException.
        String channel = path.substring(0, path.length()-6);
        //setting up header
    	TextView screenName = (TextView)findViewById(R.id.textHeaderSchedule);
    	if(channel.length() > 0){
    		
    	}
    	screenName.setText("Schedule");
        
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout replaces every view, so the progress bar is looked up again and
        // the list is rebuilt from the data already held.
        showView();
        bar = (ProgressBar)findViewById(R.id.progress);
    	bar.setVisibility(View.INVISIBLE);
    	showResult();
    }
	
	class DownloadData extends AsyncTask<Void, Void, Void>{
    	
    	/**
    	 * Replaced by populateData's result, which is null after a failed download; onPostExecute
    	 * checks flag before size(), so a null vector is never sized.
    	 */
    	Vector rowData = new Vector();
		//run before background task start
    	protected void onPreExecute(){
    		bar = (ProgressBar)findViewById(R.id.progress);
    		bar.setVisibility(View.VISIBLE);
    		// The cache key is the request URL itself, so cached JSON is reused only when the same
    		// URL is opened again.
    		SharedPreferences xmlPref = getPreferences(Activity.MODE_PRIVATE);
    		if(xmlPref.contains(url)){
    			String tempJson = xmlPref.getString(url, "");
    			populateOldData(tempJson);
    			showResult();
    		}
    	}
    	
		@Override
		protected Void doInBackground(Void... param) {
			rowData.clear();
			rowData = populateData();
			return null;
		}
		
		//return after back ground task
		protected void onPostExecute(Void result){
			bar.setVisibility(View.INVISIBLE);
			// A failed download shows the dialog even when cached data is already on screen.
			if(!flag){
				makeDialog();
			}else{
				if(rowData.size() == 0){
					//show no data message if item size == 0
					noDataResult();
				}else{
					//show result
					showResult();
				}
			}
		}
    	
    }
	
	/**
	 * Runs on the background thread; returns the parsed rows, or null with flag cleared when the
	 * request or parsing failed.
	 */
	private Vector populateData(){
    	System.out.println("populate from server......");
    	Vector<Hashtable<String, String>> rowData= new Vector<Hashtable<String, String>>();
    	rowData.clear();
    	rowData = populateJson(url);
    	if(rowData != null){
    		final Vector<Hashtable<String, String>> fresh = rowData;
    		runOnUiThread(new Runnable() {
    			public void run() {
    				processRowData(fresh); // the shown list's data changes on the main thread only
    			}
    		});
    	}else{
    		setFlag(false);
    	}
    	
    	return rowData;
    }
    
    /**
     * If the cached text fails to parse, v stays empty and processRowData just clears the lists.
     */
    private void populateOldData(String json){
    	System.out.println("populate from preference......");
    	Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
    	v.clear();
		try {
			v = parseJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		processRowData(v);
    }
        
    //show no data found when result number is empty 
    private void noDataResult(){
    	// listAdapter is still null until showResult has run once.
    	if(listAdapter != null){
    		listAdapter.clear();
    	}
    	noResult.setText("No data found.");
    }
    
    /**
     * Each row needs the keys st, en, t and url; parseJson stores "" for absent fields, and st and
     * en must be numeric or setTime throws NumberFormatException.
     */
    private void processRowData(Vector v){
    	Hashtable hash = new Hashtable();
		hash.clear();
		dataListProgramme.clear();
		listNextUrl.clear();
		dataListChoosed.clear();
		for(int i=0; i<v.size();i++){
			hash = (Hashtable)v.elementAt(i);
			//get Strat time
			String st = hash.get("st").toString();
			//get End time
			String en = hash.get("en").toString();
			//get Title
			String t = hash.get("t").toString();
			//get time
			String str = setTime(st, en) + "#" + t;
			// For st=0, en=3600000 and t="News" in a UTC zone, str is "00:00-01:00#News" and value
			// is "00:00-01:00\tNews".
			String value = setTime(st, en) + "\t" + t;
			dataListProgramme.add(str);
			dataListChoosed.add(value);
			String url = hash.get("url").toString();
			listNextUrl.add(url);
		}
    }
    
    /**
     * st and en are epoch milliseconds, formatted in the device's default time zone.
     */
    private String setTime(String st, String en){
    	//processing start time
		long unixTime = Long.parseLong(st);
		long unixTime2 = Long.parseLong(en);
		String formatTime = "HH:mm Z";
		SimpleDateFormat formatterTime = new SimpleDateFormat(formatTime);
		String startTime = formatterTime.format(new java.sql.Date(unixTime));
		String endTime = formatterTime.format(new java.sql.Date(unixTime2));
		// "HH:mm Z" yields text such as "18:00 +0700", and the first five characters keep only
		// "18:00".
		return startTime.substring(0,5)+"-"+endTime.substring(0, 5);
    }
    
    class ListAdapterCostumize extends ArrayAdapter{
    	private Context context;
    	private ArrayList list;
    	
		public ListAdapterCostumize(Context context, ArrayList list) {
			super(context, R.layout.schedulelist_layout, list);
			this.context = context;
			this.list = list;
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		String st, t;
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.schedulelist_layout, parent, false);
			//split string into time and title
			String delimiter = "#";
			String value = list.get(position).toString();
			// The limit of 2 keeps a title that contains '#' whole; the time part never holds '#',
			// and every entry from processRowData has one, so temp[1] exists.
			String[] temp = value.split(delimiter, 2);
			st = temp[0];
			t = temp[1];
			TextView str1 = (TextView)rowView.findViewById(R.id.textTime);
			str1.setText(st);
			TextView str3 = (TextView)rowView.findViewById(R.id.textTitle);
			str3.setText(t);
			return rowView;
		}
    	
    }
    
    private void showResult(){
    	noResult.setText("");
    	// A new adapter is built over dataListProgramme on every call, so it shows whatever
    	// processRowData last stored.
    	listAdapter = new ListAdapterCostumize(this, dataListProgramme);
    	list.setAdapter(listAdapter);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			String nextUrl;
			private void processData(int selectedIndex){
    			// The clicked position indexes listNextUrl directly because all three lists are
    			// filled in the same order.
    			nextUrl = listNextUrl.get(selectedIndex);
    		}
			
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3){
				Toast.makeText(getApplicationContext(), dataListChoosed.get(arg2), Toast.LENGTH_SHORT).show();
				int selectedIndex = arg2;
				processData(selectedIndex);
				// Hands the row's url and "class"="schedule" to ScheduleMovieActivity.
				Intent i = new Intent(getApplicationContext(), ScheduleMovieActivity.class);
				Bundle b = new Bundle();
    			b.putString("url", nextUrl);
    			b.putString("class", "schedule");
    			i.putExtras(b);
    			startActivity(i);
    			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
			
		});
    }
    
    //show a warning dialog when the data connection fails
    private void makeDialog(){
    	// Resets flag so the next download result is handled normally.
    	flag = true;
    	String titleDialog = "Warning";
    	String messageDialog = "Network problem.\nPlease check connection.";
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(titleDialog);
    	builder.setMessage(messageDialog);
    	// Not cancelable, so the user must press the button to close it.
    	builder.setCancelable(false);
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    	
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private Vector<Hashtable<String, String>> parseJson(String json) throws JSONException{
    	Vector<Hashtable<String, String>> vec = new Vector<Hashtable<String, String>>();
    	vec.clear();
    	// The body must be a JSON object holding an array "d"; otherwise JSONException propagates
    	// to the caller.
    	JSONObject jsonRes = new JSONObject(json);
	    JSONArray jsonArr = jsonRes.getJSONArray("d");
	    
	    JSONObject jsonObj;
	    for(int i=0;i<jsonArr.length();i++){
	    	jsonObj = jsonArr.getJSONObject(i);
	    	Hashtable<String, String> hash = new Hashtable<String, String>();
	    	// optString returns "" for absent fields, so every hashtable has all six keys.
	    	hash.put("sid", jsonObj.optString("sid"));
	    	hash.put("ch", jsonObj.optString("ch"));
	    	hash.put("st", jsonObj.optString("st"));
	    	hash.put("en", jsonObj.optString("en"));
	    	hash.put("t", jsonObj.optString("t"));
	    	hash.put("url", jsonObj.optString("url"));
	    	vec.add(hash);
	    	flag = true;
	    }
    	return vec;
    }
    
    private Vector<Hashtable<String, String>> populateJson(String finalUrl){
		HttpClient httpClient = new DefaultHttpClient();
	    Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String,String>>();
	    vector.clear();
	    HttpGet httpGet = new HttpGet(finalUrl);
	    try {
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        	String result = EntityUtils.toString(httpResponse.getEntity());
	        	// The raw body is cached before it is parsed, so the cache holds the latest
	        	// successful (status 200) response.
	        	saveJsonToPreference(finalUrl, result);
		        vector = parseJson(result);
		        setFlag(true);
	        }else{
	        	// Any status other than 200 returns null with flag cleared.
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
	    // Every exception is caught above, so the connection manager is shut down on each path
	    // before returning.
	    httpClient.getConnectionManager().shutdown();
	    return vector;
	}
    
    private void saveJsonToPreference(String key, String text){
    	SharedPreferences xmlPref = getPreferences(Activity.MODE_PRIVATE);
    	SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
    	xmlPrefEditor.putString(key, text);
    	// commit writes synchronously, which is acceptable here because populateJson runs on the
    	// background thread.
    	xmlPrefEditor.commit();
    }
	
	private void setFlag(boolean boo){
		flag = boo;
	}

}
