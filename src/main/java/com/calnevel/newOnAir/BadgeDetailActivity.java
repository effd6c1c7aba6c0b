/*
 * Shows a grid of badge images for one item and pops up a badge's description when a cell is
 * tapped. onCreate measures the screen and configures the image loader, then init reads the "nlu",
 * "nlp" and "tid" extras, the device ID and preferences. DownloadData then posts the username and
 * tid to url through OnairApi. The reply is parsed by ParsingBagdesDetails into listArray, and a
 * status is set that onPostExecute turns into a toast or a grid refresh. showResult builds a fresh
 * ImageAdapter over listArray, and showBadgeDetail toggles one shared PopupWindow placed by the
 * tapped cell's column.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ObjectBagdesDetails;
import com.calnevel.newOnAir.parse.ParsingBagdesDetails;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.DeviceID;
import com.calnevel.newOnAir.util.GetStringFromInputStream;
import com.calnevel.newOnAir.util.OnairApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeDetailActivity extends Activity {
	
	final BadgeDetailActivity this_class=this;
	
	/**
	 * Status codes are written by fetchDataFromInternet and read by onPostExecute. If an
	 * IllegalStateException or IOException escapes before status is set, it keeps its previous
	 * value (0 on the first run), which matches no branch, so nothing is shown.
	 */
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;
	
	private String uid;
	private String url;
	private String tid;
	private String screenTitle;
	/**
	 * Set in init to url, tid and username joined by underscores, for example "u_7_name".
	 */
	private String KEY_DATA;
	
	private Context context;
	private PopupWindow pw;
	
	private GridView gridView;
	private ArrayList<ObjectBagdesDetails> listArray;
	private UserSingleton user;
	private ListView list_place;
	private ProgressBar bar;
	private SharedPreferences prefData;
	private ImageAdapter iAdapter;
	private int status;
	private int widthScreen;
	private int heightScreen;
	/**
	 * touch_badge is the position of the last tapped cell, -1 before any tap; touch_state records
	 * whether the popup is currently open for that cell.
	 */
	private int touch_badge;
	private boolean touch_state;
	
	private DisplayImageOptions nostraOptions;
	private ImageLoader nostraLoader;
	
	ConnectionDetector connection;
	
	Point touchPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			touch_badge = -1;
			touch_state = false;
			context = this;
			// A single popup is reused for every tap, so showing a new description first dismisses
			// the old one.
			pw = new PopupWindow(context);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			setWidthScreen(dm.widthPixels);
			setHeightScreen(dm.heightPixels);
			nostraOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.bg_badges_default)
			.showImageForEmptyUri(R.drawable.bg_badges_default).cacheInMemory()
			.cacheOnDisc().resetViewBeforeLoading().build();
			nostraLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
			nostraLoader.init(config);
			// init must run before DownloadData, because the fetch reads user, url and tid set
			// there.
			init();
			new DownloadData().execute();
		} catch (Exception e) {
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
		try {
			TextView screenName;
			user = UserSingleton.getInstance();
			// The login state is only logged; getUsername is used for the key and the request
			// either way.
			if (!user.isLoggedIn(getApplicationContext())) {
				Log.v("API", "not login");
			} else {
				Log.v("API", "login");
			}
			
			DeviceID d_id = new DeviceID(this);
			setUid(d_id.getDeviceID());
			
			// Inflating here means each call to init, including from onConfigurationChanged,
			// replaces the layout before the views below are looked up.
			super.setContentView(R.layout.collected_badges);
			
			Intent intent = getIntent();
			url = intent.getStringExtra("nlu");
			Log.v("ICON", "Badge URL: "+url);
			screenTitle = intent.getStringExtra("nlp");
			tid = intent.getStringExtra("tid");

			setPrefData(this.getPreferences(Context.MODE_PRIVATE));
			if (listArray == null) listArray = new ArrayList<ObjectBagdesDetails>(); // a turn keeps the loaded list
			setList_place((ListView) findViewById(R.id.listWatchWin));
			
			setKEY_DATA(url+"_"+tid+"_"+user.getUsername());
			
			screenName = (TextView)this.findViewById(R.id.textHeaderWatchWin);
            screenName.setText(screenTitle);
		} catch (Exception e) {
			Log.v("API", "init: "+e.getMessage());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-inflates the layout and rereads the extras; the list already loaded is kept by the
		// null check in init.
		init();
		
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);

		showResult();
	}

	class DownloadData extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			// Builds the grid before downloading; on the first load listArray is still empty, so
			// no cells appear.
			showResult();
		}

		@Override
		protected Void doInBackground(Void... params) {
			fetchDataFromInternet();
			return null;
		}

		protected void onPostExecute(Void arg) {
			bar.setVisibility(View.INVISIBLE);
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

	/**
	 * Runs on the background thread. A null content stream or any exception from parsing sets
	 * IS_EXCEPTION, and a completed parse sets SET_VIEW.
	 */
	public void fetchDataFromInternet() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			OnairApi mApi = new OnairApi();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("username", user
					.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("tid", tid));

			HttpResponse r = mApi.postData(url, nameValuePairs);

			InputStream is = r.getEntity().getContent();

			if (is == null)
				status = IS_EXCEPTION;
			else {
				try {
					parsing(parser, is);
					status = SET_VIEW;
				} catch (Exception e) {
					status = IS_EXCEPTION;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showResult() {
		gridView = (GridView) findViewById(R.id.gridviewstickers);
		iAdapter = new ImageAdapter(this);
		gridView.setAdapter(iAdapter);
		// The on-screen top-left corner of the tapped cell becomes the popup's anchor.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				touchPoint = new Point();
				touchPoint.x = location[0];
				touchPoint.y = location[1];
				showBadgeDetail( touchPoint, position);
			}
		});
	}
	
	/**
	 * Sizes scale from a 480-pixel-wide baseline. On a 720-pixel-wide screen, dens is 1.5, so the
	 * popup is 300 by 225 and sits 225 pixels below the cell's top. Tapping the same cell again
	 * toggles the popup; tapping another cell dismisses it and shows the new one. The x position
	 * follows b % 3: column 0 at the left edge, column 1 centred at (720-300)/2 = 210, column 2 at
	 * 720-300 = 420.
	 */
	private void showBadgeDetail(Point p, int b){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    
	    int widthScreen = metrics.widthPixels;
	    float dens = widthScreen / 480f;
		
		int w = Math.round(200f*dens);
	    int h = Math.round(150f*dens);
	    int OFFSET_X = Math.round(0f*dens);
	    int OFFSET_Y = Math.round(150f*dens);
	    int gravity = 0;
	    
	    boolean show = false;
	    if(touch_badge == b){
		    if(touch_state){
		    	pw.dismiss();
		    	touch_state = false;
		    } else {
		    	touch_state = true;
		    	show = true;		    	    	
		    }
	    } else {
	    	pw.dismiss();
	    	touch_state = true;
	    	show = true;
	    }
		
		
	    		    
	    if(b%3 == 0) p.x = 0;
	    if(b%3 == 1) p.x = (int)Math.floor((widthScreen - w)/2);
	    if(b%3 == 2) p.x = (int)Math.floor(widthScreen - w);
	    
	    touch_badge = b;
	    
	    if(show){
		    RelativeLayout vg = (RelativeLayout)((Activity) context).findViewById(R.id.popup);
		    View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_layout, vg);
		        
		    pw.setContentView(layout);
		    pw.setWidth(w);
		    pw.setHeight(h);
		    pw.setFocusable(true);   	    
			pw.showAtLocation(layout, gravity, p.x+OFFSET_X, p.y+OFFSET_Y);
			
			TextView text = (TextView) layout.findViewById(R.id.textView2);
	        // The description comes from the entry at the tapped position and is set after the
	        // popup is shown.
	        text.setText(listArray.get(b).getDesc());
	    }
		
    }

	/**
	 * The whole stream is read into a string so it can be logged, then parsed again from its
	 * bytes. The assignment runnable is queued on the main thread before doInBackground returns,
	 * so it runs before onPostExecute calls showResult.
	 */
	private void parsing(XmlPullParser parser, InputStream is)
			throws XmlPullParserException, IOException {
		String insStr = GetStringFromInputStream
				.parsingInputStreamToString(is);
		Log.d("insStr", insStr);
		ParsingBagdesDetails parsingObject = new ParsingBagdesDetails();
		final ArrayList<ObjectBagdesDetails> fresh = parsingObject.getArrayListObject(parser,
				new ByteArrayInputStream(insStr.getBytes()));
		runOnUiThread(new Runnable() {
			public void run() {
				listArray = fresh; // the shown grid's data changes on the main thread only
			}
		});
	}
	
	/**
	 * A URL containing "timthumb" anywhere gets width and height parameters sized from the 480
	 * baseline. For example, a 720-pixel-wide screen gives "&w=180&h=225". Any other URL is
	 * returned unchanged.
	 */
	private String getUrl(String url){
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        
        int widthScreen = metrics.widthPixels;
        float dens = widthScreen / 480f;
        
        int w = Math.round(120f*dens);
		int h = Math.round(150f*dens);
        
        String lurl;
        		
		Pattern p = Pattern.compile("(.*)(timthumb)(.*)");
		Matcher m = p.matcher(url);
		boolean b = m.find();
		
		if (b){
			// timthumb url
			lurl = url+"&w="+w+"&h="+h;
		} else {
			// not timthumb url
			lurl = url;
		}
		
		return lurl;
    }

	private class ImageAdapter extends BaseAdapter {
		
		Context context;
		
		public ImageAdapter(Context c) {
			context = c;
		}

		/**
		 * The count follows whichever list listArray holds when the adapter is asked, so a new
		 * adapter from showResult reflects the latest download.
		 */
		public int getCount() {
			return listArray.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is ignored; the icon is then
			// filled asynchronously by the shared loader.
			View v = ((LayoutInflater) context.getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.icongrid, null, false);
			
			Log.v("ICON", "Badge: "+getUrl(listArray.get(position).getIu()));
			
			if(v != null){
				ImageView imageView = (ImageView)v.findViewById(R.id.icon);
				nostraLoader.displayImage(
						getUrl(listArray.get(position).getIu()),
						imageView, nostraOptions);
				// CENTER_INSIDE scales the badge down to fit the cell without cropping.
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			
			return v;
			
		}

	}

	public String getKEY_DATA() {
		return KEY_DATA;
	}

	public void setKEY_DATA(String kEY_DATA) {
		KEY_DATA = kEY_DATA;
	}

	/**
	 * Holds this activity's private preferences, set in init.
	 */
	public SharedPreferences getPrefData() {
		return prefData;
	}

	public void setPrefData(SharedPreferences prefData) {
		this.prefData = prefData;
	}

	public ListView getList_place() {
		return list_place;
	}

	public void setList_place(ListView list_place) {
		this.list_place = list_place;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Filled once in onCreate from the display metrics; showBadgeDetail and getUrl read the
	 * current width again instead of using this field.
	 */
	public int getWidthScreen() {
		return widthScreen;
	}

	public void setWidthScreen(int widthScreen) {
		this.widthScreen = widthScreen;
	}

	public int getHeightScreen() {
		return heightScreen;
	}

	public void setHeightScreen(int heightScreen) {
		this.heightScreen = heightScreen;
	}

}
