/*
 * Shows a horizontal gallery of trailer thumbnails for a feed url passed in the launching intent,
 * with the intent's path as the header text. On creation a DownloadData task first renders any XML
 * cached in activity preferences under that url. It then fetches and parses the feed off the UI
 * thread, refills the five parallel lists on the main thread and caches the raw XML again. The
 * shared flag records whether parsing succeeded and also decides whether selection updates the
 * title. Tapping the large thumbnail opens TrailerActivity directly when a local .mp4 exists, or
 * after a confirmation dialog otherwise.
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
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.GalleryAdapter;
import com.calnevel.newOnAir.util.VideoDownloaderManager;
import com.calnevel.newOnAir.util.XmlParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TrailerGalleryActivity extends Activity {

	private DisplayImageOptions options;
	private ImageLoader nostraLoader;
	private ProgressBar bar;
	/**
	 * Set from the parser's status after a fetch and cleared by a cached parse or a null result;
	 * every dialog method sets it true. onPostExecute shows the network dialog when it is false,
	 * and item selection only updates imageTitle when it is true.
	 */
	private boolean flag = false;
	private String path = "";
	/**
	 * wadah_x and wadah_y are the 150-pixel base cell scaled by screen width in showResult;
	 * width_image and height_image are read from the adapter after it is built.
	 */
	private int heightScreen, wadah_x, wadah_y, width_image, height_image;
	/**
	 * These five lists are parallel: index i in each holds one field of row i, and processRowData
	 * fills them together, so a gallery position indexes all of them.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>(); 
	private ArrayList<String> listNextUrl = new ArrayList<String>(); 
	private ArrayList<String> listNextPath = new ArrayList<String>(); 
	private ArrayList<String> listImageUrl = new ArrayList<String>();
	private ArrayList<String> listNlid = new ArrayList<String>(); 
	private GalleryAdapter galleryAdapter;
	private Gallery gallery;
	private String url;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both the stub and the empty-uri fallback use the app icon; images are cached in memory
		// and on disc, so repeated loads of the same url can be served from cache.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.iconapp)
				.showImageForEmptyUri(R.drawable.iconapp)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		nostraLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		// The shared ImageLoader singleton gets default settings here, before any displayImage
		// call in this class.
		nostraLoader.init(config);

		 
		Bundle b = getIntent().getExtras();
		// Without extras, url stays null and path stays empty, so the header text is blank.
		if (b != null){
			url = b.getString("url");
			path = b.getString("path");
			Log.e("URLL", url);
		}

		// The layout must be set before the task starts, because onPreExecute looks up the
		// progress bar and may call showResult.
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
	
	/**
	 * Re-inflates the whole layout, so any view reference taken earlier (bar, gallery, thumbnail)
	 * belongs to the old views until it is looked up again.
	 */
	private void showView(){
		//Show View
		setContentView(R.layout.highlightgallery_layout);
		TextView screenName = (TextView) findViewById(R.id.textHeaderHighlightGallery);
		screenName.setText(path);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Rebuilds the screen from the lists already held instead of refetching; the new progress
	    // bar is hidden even if a download is still running.
	    super.onConfigurationChanged(newConfig);
	    showView();
	    bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
	    showResult();
   
	}
	
	/**
	 * Parses a cached XML string rather than a url, so the parser gets an empty url, then refills
	 * the lists. flag is cleared, so cached rows never count as a successful fetch.
	 */
	private void populateOldData(String xml) {
		// Tag names the parser collects, with each row starting at an r element; processRowData
		// reads back only iu, t, nlu, nlp and nlid.
		String [] tags    = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms"};
		String startRow = "r";
	
		XmlParser xp = new XmlParser("", tags, startRow);
		xp.parseStringXML(xml);
		
		Vector<?> v = xp.getAllData();
		processRowData(v);
		setFlag(false);
		}
	
	/**
	 * Runs on the background thread. It fetches and parses the url, sets flag from the parser's
	 * status, posts the list refill to the main thread and then caches the raw XML. A null result
	 * leaves flag false and the lists untouched.
	 */
	private void populateData() {
		 String [] tags    = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms"};
		 String startRow = "r";
		
		 XmlParser xp = new XmlParser(url, tags, startRow);
		 xp.parseXML();
		 
		 Vector<?> v = xp.getAllData();
		 
		if(v!=null){ 
			if(v.size()>0) xp.setData(); // it reads the first row, so a list with no rows skips it
			setFlag(xp.getStatus());
			// Copied to a final local so that the anonymous Runnable can capture it.
			final Vector<?> fresh = v;
			runOnUiThread(new Runnable() {
				public void run() {
					processRowData(fresh); // the shown gallery's data changes on the main thread only
				}
			});
			String xml = xp.getOriginalXml();
			// The cache is written even when the row list is empty, so the next launch shows that
			// empty result from preferences.
			saveXMLToPreference(url, xml);
		}
		else {
			setFlag(false);
		}
	}
	
	/**
	 * Uses activity-private preferences keyed by feed url, so each url keeps only its latest XML;
	 * commit writes synchronously on the calling thread, which here is the background one.
	 */
	private void saveXMLToPreference(String key, String text){
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}
	
	/**
	 * Clears all five lists and refills them in row order. Every row must hold all five keys: a
	 * missing key makes get return null and toString throw, which leaves the lists partly filled.
	 */
	private void processRowData(Vector<?> v){
		Hashtable<?, ?> hash = new Hashtable<Object, Object>();
		hash.clear();
		listImageUrl.clear();
		listTitle.clear();
		listNextUrl.clear();
		listNextPath.clear();
		listNlid.clear();
		
		Hashtable<?, ?> hash1;
		for(int i =0; i<v.size(); i++){
			hash1= (Hashtable<?, ?>) v.elementAt(i);
			String iu=hash1.get("iu").toString();
			listImageUrl.add(iu);
			
			String title = hash1.get("t").toString();
			listTitle.add(title);
			
			String nextUrl = hash1.get("nlu").toString();
			listNextUrl.add(nextUrl);
			
			String nextPath = hash1.get("nlp").toString();
			listNextPath.add(nextPath);
			
			String nlid = hash1.get("nlid").toString();
			listNlid.add(nlid);
			
			}
	}
	
	private void setFlag(boolean boo){
		flag = boo;
	}
	
	/**
	 * Builds a new adapter over listImageUrl on each call and wires selection to the large
	 * thumbnail. It runs after the cached parse, after a successful fetch and on every
	 * configuration change.
	 */
	private void showResult(){

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		heightScreen = dm.heightPixels;
		int widthScreen = dm.widthPixels;
		// Scale factor relative to a 480-pixel-wide screen. At 720 pixels wide dens is 1.5, so the
		// 150-pixel base cell becomes round(225.0) = 225 on both axes.
		float dens=(float)(widthScreen/480.0); 
		float baseWidth = 150.0f;
		float baseHeight = 150.0f;
		wadah_x = Math.round(baseWidth*dens);
		wadah_y = Math.round(baseHeight*dens);
			
		gallery = (Gallery) findViewById(R.id.gallery);
		
		galleryAdapter = new GalleryAdapter(this, listImageUrl, wadah_x, wadah_y, dens);
		
		gallery.setAdapter(galleryAdapter);
        gallery.setSpacing(10);
        // Item size comes from the adapter, which was created with the scaled cell size; selection
        // grows the selected view by 30 pixels on each axis.
        width_image = galleryAdapter.getItemWidth();
        height_image = galleryAdapter.getItemHeight();
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> adapter, View view, final int position, long id) {
            	 
            	 // The large thumbnail is three cells wide and two high. With 225-pixel cells, h
            	 // is 450 and w is 675, and the same values are sent in the image url as w and h.
            	 int h = wadah_x * 2;
            	 int w = wadah_y * 3;

            	 String url = listImageUrl.get(position) + "&w=" + w + "&h=" + h + "&s=small";
            	 view.setLayoutParams(new Gallery.LayoutParams( width_image +30,  height_image +30));
                 TextView title = (TextView)findViewById(R.id.imageTitle);
                 // The title text changes only while flag is true, that is, after a successful
                 // fetch or after any dialog has set it.
                 if(flag){
					title.setText(listTitle.get(position));
                 }

                 ImageView imageThumbnail = (ImageView)findViewById(R.id.image_thumbnail);
                 imageThumbnail.getLayoutParams().height = h;
                 imageThumbnail.getLayoutParams().width = w;
                 
                 nostraLoader.displayImage(url, imageThumbnail, options);
                 // A new click listener replaces the previous one on every selection, so a tap
                 // always acts on the position selected last.
                 imageThumbnail.setOnClickListener(new View.OnClickListener() {
         			
         			@Override
         			public void onClick(View v) {
         				
         				 // Storage is checked first because the existence test reads from external
         				 // storage.
         				 if(!VideoDownloaderManager.isStorageAvailable()){
       						  warningDialog();
       					  }
         				 else{
         					 Toast.makeText(getApplicationContext(), ""+listTitle.get(position),
         							 Toast.LENGTH_SHORT).show();
         					 if(isVideoExist(position)){
         						jumpActivity(position);
         					}
         					else{
         						messageDialog(position);  
         					}
         				 }
         			}
         			// Looks for <nlid>.mp4 in the app's video folder on external storage; for nlid
         			// 42 that is .../Android/data/com.calnevel.newOnAir/video/42.mp4.
         			private boolean isVideoExist(int selectedIndex){
         				boolean isExist = false;
         				String fileName = listNlid.get(selectedIndex) + ".mp4";
         				
         				
         				String videoDir = "/Android/data/com.calnevel.newOnAir/video/";
         				String RootDir = Environment.getExternalStorageDirectory()+videoDir;
         				
         				File fileTarget = new File(RootDir, fileName);
         				isExist=fileTarget.exists();
         				
         				return isExist;
         			}

         		  });
            	 
                 TextView titleThumbnail = (TextView)findViewById(R.id.title_thumbnail);
                 titleThumbnail.setText(listTitle.get(position));
                 
             }
             @Override
             public void onNothingSelected(AdapterView<?> arg0) {
             }
        });   
        
        // Screens exactly 320 pixels high get the gallery pushed down by a 50-pixel top margin;
        // other heights keep the layout's own placement.
        if(heightScreen==320){
        	RelativeLayout.LayoutParams galleryLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  	        galleryLayout.setMargins(0, 50, 0, 0);
  	        gallery.setLayoutParams(galleryLayout);
        } 
		
	}
	
	/**
	 * Passes the row's next url, nlid and title to TrailerActivity under the keys url, nlid and
	 * title; the index must be valid in all three lists.
	 */
	private void jumpActivity(int selectedIndex){
		String nextUrl = listNextUrl.get(selectedIndex);
		String nlid = listNlid.get(selectedIndex);
		String title = listTitle.get(selectedIndex);

		Intent i = new Intent(getApplicationContext(), TrailerActivity.class);
		Bundle b=new Bundle();
		b.putString("url", nextUrl);
		b.putString("nlid", nlid);
		b.putString("title", title);
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	
	/**
	 * Shown by onPostExecute when the fetch did not succeed; it sets flag true first, so later
	 * selections still update the title.
	 */
	private void makeDialog(){
		flag=true;
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection."; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleDialog);
        builder.setMessage(messageDialog);
        builder.setCancelable(false);  
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//do nothing
		        }
		    });
        AlertDialog alert = builder.create();  
        alert.show();
	}

	
	/**
	 * List adapter over a text list and an image-url list. Its count comes from the url list, so
	 * both lists must be the same size or getView reads past the end of the text list.
	 */
	class ListAdapterWithIcon  extends ArrayAdapter{
		private Context context;
		private ArrayList _listText;
		private ArrayList _listUrlImage;
		
		public ListAdapterWithIcon(Context context, ArrayList listText, ArrayList listUrlImage) {
	      super(context, R.layout.list_icon, listText);
	      this.context = context;
	      this._listText = listText;
	      this._listUrlImage = listUrlImage;
	    }
		
		@Override
		public int getCount() {
			return _listUrlImage.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem returns null for every position, so callers must use the position to reach
			// the lists.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row icons are one cell in size (w from wadah_y, h from wadah_x), not the
			// three-by-two size of the gallery thumbnail.
			int w = wadah_y;
			int h = wadah_x;

			final String url = _listUrlImage.get(position) + "&w=" + w + "&h=" + h + "&s=small";
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_icon, parent, false);
			
			// Touching a row loads its image into the activity's large thumbnail and rebinds that
			// thumbnail's click to this row. Returning false leaves the touch unconsumed, so
			// normal list handling still runs.
			rowView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					ImageView imageThumbnail = (ImageView)findViewById(R.id.image_thumbnail);
					
					nostraLoader.displayImage(url, imageThumbnail, options);
		                 
		                imageThumbnail.setOnClickListener(new View.OnClickListener() {

		         			@Override
		         			public void onClick(View v) {
		         				 
		         				if(!VideoDownloaderManager.isStorageAvailable()){
		          					  warningDialog();
		          				  }
		         				 else{
		         					 Toast.makeText(getApplicationContext(), String.valueOf(_listText.get(position)),
		         							 Toast.LENGTH_SHORT).show();
		         					 if(isVideoExist(position)){
		         						 jumpActivity(position);
		         					}
		         					else{
		         						 messageDialog(position);  
		         					}
		         				 }
		         			}
		         			private boolean isVideoExist(int selectedIndex){
		         				boolean isExist = false;
		         				String fileName = listNlid.get(selectedIndex)+ ".mp4";
		         				String videoDir = "/Android/data/com.calnevel.newOnAir/video/";
		         				String RootDir = Environment.getExternalStorageDirectory()+videoDir;
		         				
		         				File fileTarget = new File(RootDir, fileName);
		         				isExist=fileTarget.exists();
		         				
		         				return isExist;
		         			}

		         		  });

		                 TextView titleThumbnail = (TextView)findViewById(R.id.title_thumbnail);
		                 // The title comes from the activity's listTitle, not _listText, so the
		                 // two lists must line up by position.
		                 titleThumbnail.setText(listTitle.get(position));
		                 
		               return false;
				}
			});
			
			
			String value = _listText.get(position).toString();
			TextView tv = (TextView) rowView.findViewById(R.id.label);
			tv.setText(value);
		
			
			ImageView iv = (ImageView) rowView.findViewById(R.id.icon);
			nostraLoader.displayImage(url, iv, options);
			
			return rowView;
		}
		
	}
	
	
	/**
	 * Runs the load in three phases: the cached XML on the UI thread before the fetch, the fetch
	 * on a worker thread, then the dialog or redraw back on the UI thread.
	 */
	class DownloadData extends  AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected void onPreExecute()
		{
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			// Show the cached XML for this url while fresh data is loading
			SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
			// showResult runs here only when a cached entry exists; otherwise the gallery stays
			// empty until the fetch ends.
			if(xmlPref.contains(url)){
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Runs off the UI thread; it hands the refill of the lists the gallery adapter reads to
			// the main thread and sets flag for onPostExecute.
			populateData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			System.out.println("parsing status: "+flag);
			bar.setVisibility(View.INVISIBLE);
			
			// A false flag, whether from the parser status or from a null result, brings up the
			// network dialog instead of a redraw; any cached gallery stays on screen.
			if(flag==false){
				if(!isFinishing()) makeDialog(); // not once the user has left the screen
			}
			else{
				showResult();
			}
		}
	}
	
	/**
	 * Asks before opening TrailerActivity for a row whose video file is not stored locally; Yes
	 * proceeds with the same index, and No only closes the dialog.
	 */
	private void messageDialog(final int selectedIndex){
		flag=true;
		String titleDialog = "Warning";
		String messageDialog = "File is not exist, are you sure want to download it?"; 
		AlertDialog.Builder builder = new AlertDialog.Builder(TrailerGalleryActivity.this);
        builder.setTitle(titleDialog);
        builder.setMessage(messageDialog);
        builder.setCancelable(false);  
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	jumpActivity(selectedIndex);
		    }
		    });
        
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
              //do nothing
		    	}
		    });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Shown when external storage is unavailable; its single button only closes the dialog, and
	 * nothing is opened.
	 */
	private void warningDialog(){
		flag=true;
		String titleDialog = "Warning";
		String messageDialog = "No media card detected, unable to play video"; 
		AlertDialog.Builder builder = new AlertDialog.Builder(TrailerGalleryActivity.this);
        builder.setTitle(titleDialog);
        builder.setMessage(messageDialog);
        builder.setCancelable(false);  
        
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
              //do nothing
		    	}
		    });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
}
