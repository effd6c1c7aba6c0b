/*
 * Loads a list of special promos from a remote XML feed and shows it as a list with thumbnails;
 * tapping a row opens PromoDetailActivity with that promo's fields. onCreate sets up the image
 * loader, then init prepares the URL, preferences, views and device id, and OpenData runs
 * detectNetwork in the background. detectNetwork and fetchDataFromInternet record the outcome in
 * status, and parsing saves the raw reply to preferences before turning it into listArray.
 * onPostExecute reads status on the main thread and either shows an error toast or calls
 * setDataToView. NewsAdapter builds each row and sizes timthumb thumbnails to the screen width.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.animation.ActivitySwitcher;
import com.calnevel.newOnAir.object.SpecialPromo_Object;
import com.calnevel.newOnAir.parse.ParsingSpecialPromo;
import com.calnevel.newOnAir.util.ConnectionDetector;
import com.calnevel.newOnAir.util.DeviceID;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromoActivity extends Activity {

	
	
	/* define android object */
	Boolean isInternetPresent = false;
	/**
	 * Lets the anonymous item-click listener name the activity as the Intent's context.
	 */
	final PromoActivity this_class = this;
	
	ConnectionDetector connection;
	ProgressBar bar;
	
	/* store data */
	String old_data;
	ArrayList<SpecialPromo_Object> listArray;
	String url;   								//store url
	/**
	 * Written on the background thread and read in onPostExecute. It holds IS_EXCEPTION,
	 * CONNECTION_ERROR or SET_VIEW. If it is never set it stays 0, which matches no branch, so
	 * onPostExecute changes nothing and the progress bar stays visible.
	 */
	int status;   								//store value of status current operation
	String KEY_DATA;							//store key data of sharepreference
	SharedPreferences prefData;					//store shared preference
	ListView list_place;
	String uid;
	String type;
	private Context context;
	
	/* value of variabel status */
	private static final int IS_EXCEPTION = 100;
	private static final int CONNECTION_ERROR = 200;
	private static final int SET_VIEW = 300;
	
	boolean networkSlow;
	private ImageLoader nostraLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;
			
			// The iconlist drawable is shown while an image loads and when its URI is empty;
			// loaded images are cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.iconlist)          	// Display Stub Image
            .showImageForEmptyUri(R.drawable.iconlist)  	// If Empty image found
            .cacheInMemory()                                	// Cache image in MEMORY?
            .cacheOnDisc()                                  // Cache image on DISC?
            .build();
			nostraLoader = ImageLoader.getInstance();     	// Get singleton instance
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
  	        	.build();
			// The loader must be initialised before NewsAdapter calls displayImage.
			nostraLoader.init(config);
			setContentView(R.layout.promomain_layout);
			init();												//initializing
			// Started only after init, because the task uses connection, url, bar and listArray
			// set up there.
			new OpenData().execute();
		}
		catch(Exception e) {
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
	
	
	/* defining initializing */
	private void init() {
		url = "http://tvguide.example/c/l_5.php";
        connection = new ConnectionDetector(getApplicationContext());
		// getPreferences keeps one file per activity.
		prefData = getPreferences(MODE_PRIVATE);						//preparing shared preference
		// The raw feed text is saved under this key in the same per-activity preferences that
		// saveInputStreamToPreference opens.
		KEY_DATA = "special_promo";				//key shared preference
		listArray = new ArrayList<SpecialPromo_Object>();
		list_place = (ListView) findViewById(R.id.listMenuType);
     	bar = (ProgressBar) findViewById(R.id.progress);
     	
     	DeviceID d_id = new DeviceID(this);
        // The device id is passed as the "uid" extra to the detail screen.
        uid = d_id.getDeviceID();
        
	}
	
	/* defining fetching data from internet */
	public void fetchDataFromInternet() {
		// Runs on the OpenData background thread. It sets status to IS_EXCEPTION when no stream
		// arrives or parsing throws, and to SET_VIEW only after a successful parse.
		try {
			XmlPullParser parser = Xml.newPullParser();
			InputStream is = getData(url);
			if(is == null){
				status = IS_EXCEPTION;
			}
			else{
				try {
					parsing(parser, is);					//call own parsing method
					status = SET_VIEW;
				} catch (Exception e2) {
					status = IS_EXCEPTION;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	private void detectNetwork() {
		// Without a connection no request is made and status becomes CONNECTION_ERROR.
		isInternetPresent = connection.isConnectingToInternet();
        if (isInternetPresent) {
        	fetchDataFromInternet(); 
        	Log.d("Internet", "Internet Connection");
        } else {
        	// Internet connection is not present
        	status = CONNECTION_ERROR;
            Log.d("Internet", "No Internet Connection");
        }
	}
	
	/* defining method for retrieve data from inputstream */
	private InputStream getData(String dataUrl) {
		GetInputStream getIS = new GetInputStream(this);
		return getIS.getInputStream(dataUrl);
	}
	
	/* define set view to list view */
	public void setDataToView() {
		
		// An empty result shows a single placeholder row with no click listener.
		if(listArray.size()==0){
			ArrayList<String> list= new ArrayList<String>();
			list.add(" < No Data > ");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.android_simple_list_item2, list);
			list_place.setAdapter(adapter);
		}
		else{
			
			list_place.setAdapter(new NewsAdapter(this, R.layout.list_icon, listArray));
			list_place.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View clickedView, 
						final int position, long id) {
					setIntent(getIntent());
					Intent intent = new Intent(this_class,PromoDetailActivity.class);
					// Every extra is copied from the clicked promo, plus the device uid from init,
					// under the keys the detail screen reads.
					intent.putExtra("lid", listArray.get(position).getLid());   // NEXT AKTIVITAS MENERIMA PARAMETER INI
					intent.putExtra("tid", listArray.get(position).getTid());
					intent.putExtra("pid", listArray.get(position).getPid());
					intent.putExtra("t",listArray.get(position).getT());
					intent.putExtra("iu",listArray.get(position).getIu());
					intent.putExtra("desc",listArray.get(position).getDesc());
					intent.putExtra("nlu",listArray.get(position).getNlu());
					intent.putExtra("nlid", listArray.get(position).getNlid());
					intent.putExtra("nms", listArray.get(position).getNms());
					intent.putExtra("phone", listArray.get(position).getPhone());
					intent.putExtra("redeem", listArray.get(position).getRedeem());
					intent.putExtra("uid", uid);
					animatedActivity(intent, 0);
				}	
			});
		}
	}
	
	private void parsing(XmlPullParser parser, InputStream is)
			throws XmlPullParserException, IOException {
		// The whole stream is read into a string so it can be both saved and parsed. The parser
		// gets a new ByteArrayInputStream built with String.getBytes, which uses the platform
		// default charset. Saving happens first, so a reply that fails to parse is still stored.
		String insStr = GetStringFromInputStream.parsingInputStreamToString(is);
		saveInputStreamToPreference(insStr);
		ParsingSpecialPromo parsingObject = new ParsingSpecialPromo();
		listArray = parsingObject.getArrayListObject(parser, new ByteArrayInputStream(insStr.getBytes()));
	}
	
	/* define storing datastream to preference */
	private void saveInputStreamToPreference(String insStr) {
		SharedPreferences prefData = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefDataEditor = prefData.edit();
		prefDataEditor.putString(KEY_DATA, insStr);
		// commit writes synchronously; here it runs on the background thread.
		prefDataEditor.commit();
	}
	
	private boolean resumeHasRun=false;
	
	 @Override
	  protected void onResume() {
	    super.onResume();
	    // The first onResume, just after creation, skips the animation; later resumes, such as
	    // returning from the detail screen, play animationIn on the container.
	    if (resumeHasRun==false) {
	      resumeHasRun=true;
	    }
	    else {
	      ActivitySwitcher.animationIn(findViewById(R.id.container),
	                                   getWindowManager());
	    }
	  }
	 private void animatedActivity(Intent intent, int requestCode) {
		    // The system transition is turned off so that only the ActivitySwitcher animation
		    // plays, and the activity starts only once animationOut finishes.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 
		    ActivitySwitcher.animationOut(findViewById(R.id.container),
		                                  getWindowManager(),
		                                  new ActivitySwitcher.AnimationFinishedListener() {
		                                    public void onAnimationFinished() {
		                                      startActivityForResult(intent, requestCode);
		                                    }
		                                  });
		  }
	 
	 class NewsAdapter extends ArrayAdapter<SpecialPromo_Object> {

		 	ArrayList<SpecialPromo_Object> listData;
		 	private int width;
			private int height;

	        public NewsAdapter(Context context, int textViewResourceId, List<SpecialPromo_Object> objects) {
	            super(context, textViewResourceId, objects);
	            // The cast requires an ArrayList; setDataToView passes listArray.
	            listData = (ArrayList<SpecialPromo_Object>) objects;
	            
	            // Mendapatkan lebar device screen
	    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    		int widthScreen = metrics.widthPixels;
	    		
	    		// Scale a 64x64 thumbnail to the screen width
	    		float dens=widthScreen/480f;
	    		width = Math.round( 64f*dens);
	    		height=Math.round( 64f*dens);
	        }
	        


	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    		String url = listData.get(position).getThumbnail(); 
	    		
	    		// Any URL containing "timthumb" gets the size appended, for example "&w=96&h=96";
	    		// other URLs are used unchanged.
	    		Pattern p = Pattern.compile("(.*)(timthumb)(.*)");
	    		Matcher m = p.matcher(url);
	    		boolean found = m.find();

	    		if(found)
	    		{
	    			
	    			url+="&w="+width+"&h="+height;
	    			
	    		}
	    		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// Each call inflates a fresh row and ignores convertView.
	    		View view = inflater.inflate(R.layout.list_icon, null,false);
	    		ImageView iv = (ImageView)view.findViewById(R.id.icon);
	    		// The image loads asynchronously, shows the stub image until it is ready, and uses
	    		// the cache settings from onCreate.
	    		nostraLoader.displayImage(url, iv, options);
	    		String list_desc = listData.get(position).getT();
	    		TextView descView = (TextView)view.findViewById(R.id.label);
	    		descView.setText(list_desc);
	    		return view;
	    	}
	    }

	class OpenData extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			bar.setVisibility(ProgressBar.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			XmlPullParser parser =Xml.newPullParser();
			detectNetwork();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread; each handled status hides the progress bar.
			if(status == IS_EXCEPTION) {
				Toast.makeText(getApplicationContext(), 
						"Sorry, no data can be retrieved.", Toast.LENGTH_LONG).show();
				bar.setVisibility(ProgressBar.GONE);
			}
			else if(status == CONNECTION_ERROR) {
				Toast.makeText(getApplicationContext(), 
						"Connection error", Toast.LENGTH_LONG).show();
				bar.setVisibility(ProgressBar.GONE);
			}
			else if(status == SET_VIEW) {
				setDataToView();
				bar.setVisibility(ProgressBar.GONE);
			}
		}
		
	}
}
