/*
 * Shows a horizontal image gallery of highlights for one genre, whose feed url and path arrive as
 * intent extras. DownloadData first renders any XML cached under that url in this activity's
 * private preferences. It then parses the live feed on a worker thread, caches the raw XML and
 * renders again. Parsed rows fill four parallel lists (image url, title, next url, next path) that
 * share one index, and showResult builds the gallery from them. Selecting an item shows its title
 * only while flag is true, and tapping one opens HighlightDetailActivity with that row's next url
 * and path.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.GalleryAdapter;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class HighlightGenreActivity extends Activity  {
	
	/**
	 * Set true when a fresh download returned a vector, and also by the warning dialog. Set false
	 * after cached data is loaded or when a download returns null. onItemSelected reads it to
	 * decide whether to show titles, and onPostExecute reads it to choose between the dialog and
	 * showResult.
	 */
	private boolean flag = false;
	private GalleryAdapter galleryAdapter;
	/**
	 * The four lists are parallel: index i of each comes from the same feed row, and gallery
	 * position i reads from all of them, so they are filled and cleared together.
	 */
	private ArrayList<String> listImageUrl = new ArrayList<String>();
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	private Gallery gallery;
	private int width_image;
	private int height_image;
	private ProgressBar bar;
	/**
	 * Feed url from the intent extras; it is also the preference key under which the raw XML is
	 * cached.
	 */
	private String url;
	private String path;
	private String tag="DEBUG";
	private int heightScreen;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        // Without extras, url stays null and the download task still runs.
	        Bundle b = getIntent().getExtras();
	        if(b != null){
	        	url = b.getString("url");
	        	path = b.getString("path");
	        	if(path.length() > 0){
	        	}
	        }
	        // The layout is set before the task starts because onPreExecute looks up the progress
	        // bar in it.
	        showView();
			new DownloadData().execute();
	    }
        catch(Exception e){
        	Log.v(tag, "onCreate: "+e.getMessage());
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
    
	
    private void showView(){
        setContentView(R.layout.highlightgallery_layout2);
		((TextView)findViewById(R.id.textHeaderHighlightGallery)).setText("Highlights");
	}
    
    @Override
	public void onConfigurationChanged(Configuration conf)
	{ 
       super.onConfigurationChanged(conf);
       showView();
       // setContentView replaced every view, so the progress bar is found again and hidden, and
       // showResult rebuilds the gallery from the lists already held in fields.
       bar = (ProgressBar)findViewById(R.id.progress);
       bar.setVisibility(View.INVISIBLE);
       showResult();
	} 
	 
    /**
     * Runs on the worker thread from doInBackground. The flag ends true whenever getAllData
     * returned a non-null vector, even an empty one, and false otherwise, so the parser status
     * read first is overwritten either way.
     */
    private void populateData(){
    	String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms", "title"};
        String startRow = "r";

        XmlParser xp = new XmlParser(url, tags, startRow);
        xp.parseXML();

        flag = xp.getStatus();
        
        Vector<Hashtable<String, String>> v = new Vector<Hashtable<String,String>>();
        v.clear();
        v = xp.getAllData();

        if(v != null){
        	final Vector<Hashtable<String, String>> fresh = v;
        	// Posted from the worker thread before doInBackground returns, so the list update is
        	// queued on the main thread ahead of onPostExecute's showResult.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			processRowData(fresh); // the shown gallery's data changes on the main thread only
        		}
        	});

        	// The raw XML is cached under the feed url so that a later visit can render it in
        	// onPreExecute before the network answers.
        	String xml = xp.getOriginalXml();
        	saveXMLToPreference(url, xml);
            setFlag(true);
        }
        else{
        	setFlag(false);
        }
    }
    
    /**
     * Runs on the main thread from onPreExecute. The empty url means the parser works only from
     * the cached string. Setting flag false means item titles stay unchanged until a fresh
     * download or the warning dialog sets it true.
     */
    private void populateOldData(String xml)
    {
    	System.out.println("populate from preference......");
    	String[] tags = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt", "nlu", "nlid", "nlp", "nms", "title"};
        String startRow = "r";

        XmlParser xp = new XmlParser("", tags, startRow);
    	xp.parseStringXML(xml);
    	
    	Vector<Hashtable<String, String>> v = xp.getAllData();
    	processRowData(v);
    	setFlag(false);
    }

    private void saveXMLToPreference(String key, String text)
    {
    	// getPreferences uses a file private to this activity. Each genre url keeps its own
    	// cached copy.
    	SharedPreferences xmlPref=getPreferences(MODE_PRIVATE);
   	    SharedPreferences.Editor xmlPrefEditor=xmlPref.edit();

   	    xmlPrefEditor.putString(key, text);
   	    xmlPrefEditor.commit();
    }
    
    /**
     * Copies the iu, title, nlu and nlp values of each row into the parallel lists. A null or
     * empty vector leaves the previous lists untouched. If a row lacks one of those keys, get
     * returns null and toString throws; the exception is logged and the lists keep the values
     * added before it.
     */
    private void processRowData(Vector v){
    	try{
    		Hashtable hash = new Hashtable();
            hash.clear();

            if(v != null && (v.size() > 0)){
            	listImageUrl.clear();
                listTitle.clear();
                listNextUrl.clear();
                listNextPath.clear();

                for(int i = 0; i < v.size(); i++){
                	hash = (Hashtable)v.elementAt(i);
                	
            		String urlimage = hash.get("iu").toString();
            		listImageUrl.add(urlimage);
            		
            		String datatitle =  hash.get("title").toString();
            		listTitle.add(datatitle);

            		String nlu = hash.get("nlu").toString();
                	listNextUrl.add(nlu);

                	String nlp = hash.get("nlp").toString();
                	listNextPath.add(nlp);                	
                }
            }
    		
    	}
    	
    	catch(Exception e){
    		Log.v(tag, "processRowData: "+e.getMessage());
    	}
    }
    
    private void setFlag(boolean boo){
    	flag = boo;
    }
    
    /**
     * Builds the gallery only when there is at least one image url; otherwise the view is left as
     * the layout set it.
     */
    private void showResult(){
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        heightScreen = dm.heightPixels;
        int widthScreen = dm.widthPixels;
        
        if(listImageUrl.size() > 0){
        	
        	
        	// Sizes scale with the screen width against a 480-pixel base: on a 720-pixel-wide
        	// screen dens is 1.5, so each item box is 450 by 300 pixels.
        	float dens = (float)(widthScreen/480.0);
        	float baseWidth = (float)300.0;
        	float baseHeight = (float)200.0;
        	int wadah_x = Math.round(baseWidth*dens);
        	int wadah_y = Math.round(baseHeight*dens);
        	
        	gallery = (Gallery)findViewById(R.id.gallery);
        	galleryAdapter = new GalleryAdapter(this,listImageUrl, wadah_x, wadah_y, dens);
        	
        	gallery.setAdapter(galleryAdapter);
        	
        	// The adapter reports the item size it uses, and the selection listener below adds 30
        	// pixels to each dimension of the selected view.
        	width_image = galleryAdapter.getItemWidth();
        	height_image = galleryAdapter.getItemHeight();

	        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        	          
	        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        		view.setLayoutParams(new Gallery.LayoutParams(width_image+30, height_image+30));                        
	        	
	        		TextView title = (TextView)findViewById(R.id.imageTitle);
	        		
	        		// Titles update only while flag is true, so after a load from the cache alone
	        		// the title view keeps its previous text.
	        		if(flag){
		        		title.setText(listTitle.get(position));
		        		title.setTextColor(Color.WHITE);
	        		}
	        	}

	        	public void onNothingSelected(AdapterView<?> parent){
	        		parent.setLayoutParams(new Gallery.LayoutParams(width_image, height_image));
	        	}
	        }); 
	        	        
	        //development on 320x480
	        if(heightScreen==320){
	        	// Only when the screen height is exactly 320 pixels does the gallery get a fixed
	        	// 50-pixel top margin; other heights keep the layout's own parameters.
	        	RelativeLayout.LayoutParams galleryLayout=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        	galleryLayout.setMargins(0,50,0,0);
	        	gallery.setLayoutParams(galleryLayout);
	        }
	        
	        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	String nextUrl;
	        	String nextPath;
	        	
	        	// Stores the row's next url and next path in fields so that onItemClick can put
	        	// them in the extras; position indexes the same parallel lists the gallery was
	        	// built from.
	        	private void processData(int selectedIndex){
	        		nextUrl = listNextUrl.get(selectedIndex);
	            	nextPath = listNextPath.get(selectedIndex);	    	        
	            }
	        	
	        	@Override
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    			processData(position);
	    			
	    			Intent i = new Intent(HighlightGenreActivity.this, HighlightDetailActivity.class);
	    			Bundle b = new Bundle();
	            	
	            	b.putString("url", nextUrl);
	            	b.putString("path", nextPath);
	            	i.putExtras(b);
	            	startActivity(i);
	            	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	    		}
	    	});
        	              
        }
        
    } 
    
    /**
     * Shown when a download ends with no vector. It sets flag true first, so titles appear on
     * later selections from whatever the lists still hold, and its only button just closes the
     * dialog.
     */
    private void makeDialog()
	{
    	setFlag(true);
		
		String titleDialog = "Warning";
    	String messageDialog = "Network problem.\nPlease check connection.";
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
     * onPreExecute runs on the main thread, shows the progress bar and renders any cached copy.
     * doInBackground fetches and parses the live feed, and onPostExecute hides the bar and then
     * either warns or redraws.
     */
    class DownloadData extends AsyncTask<Void, Void, Void>{
    	@Override
		protected void onPreExecute(){
    		try{
    			bar = (ProgressBar)findViewById(R.id.progress);
	        	bar.setVisibility(View.VISIBLE);

                SharedPreferences xmlPref=getPreferences(MODE_PRIVATE);

	        	// Only a url that is already cached is rendered early; on a first visit the
	        	// gallery stays empty until the download ends.
	        	if(xmlPref.contains(url)){
	        		String tempXml = xmlPref.getString(url, "");
	        		
	        		populateOldData(tempXml);
	        		showResult();
	        	}
	    	}
	    	catch(Exception e){
	    		Log.v(tag, "onPreExecute"+e.getMessage());
	    	}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				populateData();
			}
			catch (Exception e){
				Log.v(tag, "doInBackground"+e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				System.out.println("parsing status: "+flag);
				bar.setVisibility(View.INVISIBLE);				
				// flag normally holds what populateData set; if doInBackground threw before that,
				// it keeps whatever value was last assigned, such as false from a cached load.
				if((flag==false)){
					makeDialog();
				}
				else{
					showResult();
				}
			}
			catch (Exception e){
				Log.v(tag, "onPostExecute"+e.getMessage());
			}
		}
    }    
}
