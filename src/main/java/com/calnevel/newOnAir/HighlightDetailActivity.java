/*
 * Shows one highlight's details: title, channel, start date, description and an image. onCreate
 * sets up the shared image loader, reads the url and header path from the intent, builds the view
 * and starts DownloadData. That task first draws any JSON cached in private preferences under the
 * url. It then fetches the url over HTTP in the background, caches the body and parses it. On the
 * main thread the parsed values are copied into the activity's fields, and showResult draws them.
 * flag records whether the latest fetch succeeded and picks between redrawing and a network toast.
 */
package com.calnevel.newOnAir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// activity for highlight detail
public class HighlightDetailActivity extends Activity {
	
	private boolean flag = false;
	private String url, path;
	private ProgressBar bar;
	private Context context;
	/**
	 * Values from the last row read by processRowData. img stays null until a row is read, which
	 * onConfigurationChanged uses as its sign that data has loaded.
	 */
	private String t;
	private String date;
	private String g;
	private String ch;
	private String desc;
	private String img;
	private ImageLoader nostraLoader;
	private UserSingleton user;
	private DisplayImageOptions nostraOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			user = UserSingleton.getInstance();
			if(user.isLoggedIn(getApplicationContext())){}
			
			context = this;
			// Images are cached in memory and on disk. The view is cleared before each load, so
			// the previous image does not linger while a new one downloads.
			nostraOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.resetViewBeforeLoading()
			.build();
			nostraLoader = ImageLoader.getInstance(); 
			ImageLoaderConfiguration config =
			new ImageLoaderConfiguration.Builder(context)
			.build();
			nostraLoader.init(config);
			
			Bundle b = this.getIntent().getExtras();
			if(b != null) {
				url = b.getString("url");
				path = b.getString("path");
			}
			// path must be read before this call, because showView writes it into the header.
			showView();
			new DownloadData().execute();
		}catch (Exception e) {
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
	
	private void showView() {
		setContentView(R.layout.detailhighlight_layout);
//		passing to title
		TextView screenName = (TextView) findViewById(R.id.textHeaderDetailHighlight);
		screenName.setText(path);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showView();
        // The layout is rebuilt, so the progress bar is looked up again and the fields, once
        // loaded, are redrawn without refetching.
        bar = (ProgressBar) findViewById(R.id.progress);
        bar.setVisibility(View.INVISIBLE);
        // showResult calls equals on desc, so the redraw waits until the fields have been filled.
        if(img != null) {
        	showResult();
        }
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void> {  

        @Override
        protected void onPreExecute() {
        	bar = (ProgressBar) findViewById(R.id.progress);
        	bar.setVisibility(View.VISIBLE);
        	
        	//	preference -----------------------
        	SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
        	// JSON cached under this url is parsed and drawn straight away, before the network
        	// request.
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
        	bar.setVisibility(View.INVISIBLE);
        	// On failure only a toast appears, and any details already drawn from the cache stay
        	// in place.
        	if(!flag){
				Toast.makeText(getApplicationContext(), "Network problem." + '\n' + "Please check connection.", Toast.LENGTH_LONG).show();
			}else {
				showResult();
			}
        }
    }
	
	@SuppressWarnings("unchecked")	
	private void populateData() {
		Vector<Hashtable<String, String>> rowData = new Vector<Hashtable<String,String>>();
		rowData.clear();
		// populateJson returns null on any HTTP or parse failure. An OK reply yields a one-row
		// vector.
		rowData = populateJson(url);
		if(rowData!=null){
			final Vector<Hashtable<String, String>> fresh = rowData;
			runOnUiThread(new Runnable() {
				public void run() {
					processRowData(fresh); // the shown fields change on the main thread only
				}
			});
			setFlag(true);
		}else {
			setFlag(false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void populateOldData(String json){
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String,String>>();
		v.clear();
		try {
			// A cached string that fails to parse leaves v as the empty vector, so processRowData
			// reads nothing and the fields keep their values.
			v = parseJson(json);
		} catch (JSONException e) {
				e.printStackTrace();
		}
		processRowData(v);
	}
	
	@SuppressWarnings("rawtypes")
	private void processRowData(Vector v) {
		Hashtable hash = new Hashtable();
		hash.clear();
    	
		// Each row overwrites the same fields, so with several rows the last one wins. parseJson
		// always gives exactly one row.
		for (int i = 0; i < v.size(); i++) {
			Hashtable hash1 = (Hashtable) v.elementAt(i);
			
			t = hash1.get("t").toString();
			date = hash1.get("date").toString();
			g = hash1.get("g").toString();
			ch = hash1.get("ch").toString();
			desc = hash1.get("desc").toString();
			img = hash1.get("img").toString();
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("FloatMath")
	private void setImage(String url) {
		// optString turns a missing "img" key into an empty string, which skips image loading
		// here.
		if (!url.equals("")) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// On a 720-pixel-wide screen the loader fetches the stored url followed by "&w=720".
			// The appended "&" expects the url to already carry a query string.
			int widthScreen = dm.widthPixels;
			float dens = (float) (widthScreen / 480.0);
			float baseWidth = 316;
			float baseHeight = 230;
			int wadah_x = Math.round(baseWidth * dens);
			int wadah_y = Math.round(baseHeight * dens);

			// image is requested at the screen width
			String s = url + "&w=" + widthScreen;

			ImageView frame = (ImageView) findViewById(R.id.frame);
			nostraLoader.displayImage(s, frame, nostraOptions);
		}
	}
	
	private void setFlag(boolean boo){
		flag = boo;
	}
	
	
	@SuppressLint("FloatMath")
	private void showResult(){
		TextView titleProgramme = (TextView) findViewById(R.id.titleProgramme);
		titleProgramme.setText(t);
		
		TextView channel = (TextView) findViewById(R.id.titleChannel);
		channel.setText(ch);
		
		TextView startDate = (TextView) findViewById(R.id.startDate);
		startDate.setText(date);
		Log.v("DEBUG", "img: " + img);
		setImage(img);
		
		TextView description = (TextView) findViewById(R.id.description);
		// A missing "desc" key becomes an empty string through optString and shows as placeholder
		// text.
		if(desc.equals("")) {
			description.setText("*no description*");
		} else {
			description.setText(desc);
		}
		
	}
	
	/**
	 * Reads a single JSON object, not an array, into a one-row vector. optString gives an empty
	 * string for absent keys, so all six keys are always present in the row.
	 */
	private Vector<Hashtable<String,String>> parseJson(String json) throws JSONException {
		Vector<Hashtable<String,String>> vector = new Vector<Hashtable<String,String>>();
		JSONObject jsonObj = new JSONObject(json);
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("t", jsonObj.optString("t"));
		hash.put("date", jsonObj.optString("date"));
		hash.put("g", jsonObj.optString("g"));
		hash.put("ch", jsonObj.optString("ch"));
		hash.put("desc", jsonObj.optString("desc"));
		hash.put("img", jsonObj.optString("img"));
		vector.add(hash);
		return vector;
	}
	
	@SuppressWarnings({ "deprecation" })
	private Vector<Hashtable<String,String>> populateJson(String finalUrl){
		// Each fetch makes its own client, and the finally block shuts its connection manager down
		// whether the request succeeded or threw.
		HttpClient httpClient = new DefaultHttpClient();
		Vector<Hashtable<String, String>> vector = new Vector<Hashtable<String,String>>();
		vector.clear();
		HttpGet httpGet = new HttpGet(finalUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
			// Only status 200 counts as success. The body is cached under the url before parsing,
			// so a body that then fails to parse is still stored and is read again at the next
			// start.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				System.out.println("ok, hitted url: "+finalUrl);
				String result = EntityUtils.toString(httpResponse.getEntity());
				saveJsonToPreference(finalUrl, result);
				vector = parseJson(result);
				setFlag(true);
			}else{
				System.out.println(">>>>>>>>connection status: "+httpResponse.getStatusLine().getStatusCode());
				setFlag(false);
				// A non-200 status or any caught exception clears flag and returns null, and
				// populateData then clears flag as well.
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
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return vector;
	}
	
	private void saveJsonToPreference(String key, String text){
		// commit writes synchronously, on the worker thread that called it.
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
	    xmlPrefEditor.commit();
	}
	
}
