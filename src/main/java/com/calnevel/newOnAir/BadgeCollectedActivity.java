/*
 * Fetches this device's collected badges and shows their images in a grid. onCreate sets up the
 * shared image loader and the layout, then init reads the "url" and "path" extras, gets the device
 * ID and starts GetMyBadges. Its background step, postGetBadges, posts the ID as form field "px"
 * to url. parseCallback then collects the text of "iu" and "t" elements into two lists and sets
 * flag. On the main thread, onPostExecute either fills the grid through GridAdapter, which reads
 * only listUrlBadges, or shows a dialog whose button closes the screen. onConfigurationChanged
 * re-inflates the layout and rebuilds the grid from the lists already held.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.DeviceID;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeCollectedActivity extends Activity{

	private Context context;
	
	/**
	 * Text of "t" elements, collected by parseCallback; it counts toward flag but is never shown
	 * in the grid.
	 */
	private ArrayList<String> listTitle;
	private ArrayList<String> listUrlBadges;
	private String url;
	private String deviceID;
	
	/**
	 * Read by onPostExecute to choose between the grid and the dialog; it stays false when the
	 * request fails or the status is not 200, because parseCallback is then never reached.
	 */
	private boolean flag = false;
	
	private DisplayImageOptions nostraOptions;
	private ImageLoader nostraLoader;
	private ProgressBar bar;
	
	DeviceID idDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;
			// The default badge drawable shows while loading and for an empty URI, images are
			// cached in memory and on disk, and each view is reset before loading so a reused cell
			// does not keep the previous badge.
			nostraOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.bg_badges_default)
			.showImageForEmptyUri(R.drawable.bg_badges_default).cacheInMemory()
			.cacheOnDisc().resetViewBeforeLoading().build();
			nostraLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
			nostraLoader.init(config);
			// showView must come before init, because init looks up the header TextView inside
			// this layout.
			showView();
			init();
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

	/**Creates and show a view.*/
	private void showView(){
		// Replaces the whole content view, so views found before this call no longer belong to the
		// screen; this is why onConfigurationChanged looks up the progress bar again.
		super.setContentView(R.layout.collected_badges);
	}

	/**Initiates variables and objects.*/
	private void init(){
		TextView screenName;
		String path=null;
		Bundle b= getIntent().getExtras();
		// Without extras, url and path stay null and the header is given null text.
		if (b!=null){
			this.url=b.getString("url");
			path=b.getString("path");
		}
		
		screenName = (TextView)this.findViewById(R.id.textHeaderWatchWin);
        screenName.setText(path);
        
		listTitle = new ArrayList<String>();
		listUrlBadges = new ArrayList<String>();
		listTitle.clear();
		listUrlBadges.clear();
		
		idDevice = new DeviceID(this);
		deviceID = idDevice.getDeviceID();
		Log.e("UUID" , deviceID);
		// postGetBadges runs off the main thread; the lists reach the grid only after
		// onPostExecute.
		new GetMyBadges().execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is kept across this change, so the lists survive; only the layout is
		// inflated again for the new configuration and then refilled.
		showView();
		
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		
		showResult();
	}
	
	/**
	 * Runs on the background thread and sends the hash entries as a URL-encoded form body. Only a
	 * 200 status leads to parsing; other statuses and protocol, I/O or XML errors are printed and
	 * leave the lists and flag as they were. The connection manager is shut down on every path.
	 */
	private void postGetBadges(){
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("px", deviceID);
		
		String urlTrace = url;
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlTrace);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			Set set = hash.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				Map.Entry me = (Map.Entry)i.next();
				nameValuePairs.add(new BasicNameValuePair(me.getKey().toString(), me.getValue().toString()));
			}
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			
			if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				InputStream is = response.getEntity().getContent();
				try {
					parseCallback(is);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} finally {
					// Closes the response stream even when parsing throws.
					is.close();
				}
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * For each start tag named "iu" or "t", the next event is read, and if it is text, that text
	 * is appended. An element with no text, such as an empty "iu" element, adds nothing, so the
	 * two lists can differ in length. For example, three "iu" texts and no "t" text leave flag
	 * false, and the dialog appears.
	 */
	private void parseCallback(InputStream is) throws XmlPullParserException, IOException{
		
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(is));
        int eventType = parser.getEventType();
               
	        // Starting with next() skips the START_DOCUMENT event returned by getEventType.
	        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

	            String tag = null;  
	                
	            switch (eventType) {
	            	case XmlPullParser.START_TAG:
	                    tag = parser.getName();
	                    	
	                    // Because && short-circuits, parser.next() advances only for a matching
	                    // tag; other tags consume no extra event.
	                    if ("iu".equals(tag) && parser.next() == XmlPullParser.TEXT) {
	                    	listUrlBadges.add(parser.getText());
	                    }
	                    
	                    if ("t".equals(tag) && parser.next() == XmlPullParser.TEXT){
	                    	listTitle.add(parser.getText());
	                    }
	                    break;
	            }
	        }
	        
	        if(listUrlBadges.size() != 0 && listTitle.size() != 0){
	        	setFlagSend(true);
			}else{
				setFlagSend(false);
			}
	        
	}
	
	
	private void setFlagSend(boolean boo){
		this.flag = boo;
	}
	
	/**Creates and shows a message dialog.*/
	private void makeDialog(){
		flag = true;
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
        builder.setMessage(messageDialog);
        // Not cancelable, so the back key does not dismiss it; the only way out is the button,
        // which finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {              
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        
        AlertDialog alert = builder.create();
        if (!isFinishing()) alert.show(); // not once the user has left the screen
	}
	
	private void showResult() {
		GridView gridBadges = (GridView) findViewById(R.id.gridviewstickers);
		// A new adapter on each call picks up the current contents of listUrlBadges.
		gridBadges.setAdapter(new GridAdapter(this));
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
	 * so the progress bar is only touched from the main thread.
	 */
	class GetMyBadges extends AsyncTask<Void, Void, Void>{
		
		protected void onPreExecute() {
			super.onPreExecute();
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			postGetBadges();
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			bar.setVisibility(View.INVISIBLE);
			if (!flag) {
				makeDialog();
			}else{
				showResult();
			}
			
		}
		
	}
	
	class GridAdapter extends BaseAdapter {
		Context mContext;

		public GridAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return listUrlBadges.size();
		}

		/**
		 * No item object or stable id is offered; getView works only from the position.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled cell is reused as is; only a new one gets wrap-content size, center
			// cropping and 10-pixel padding.
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(10, 10, 10, 10);
			} else {
				imageView = (ImageView) convertView;
			}
			// The loader fills the view asynchronously, showing the stub image until the URL at
			// this position has loaded.
			nostraLoader.displayImage(
					listUrlBadges.get(position),
					imageView, nostraOptions);
			return imageView;
		}
	}

}
