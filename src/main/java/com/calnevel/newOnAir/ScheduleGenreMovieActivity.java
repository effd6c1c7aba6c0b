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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.ListAdapterWithIcon;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists entries from the XML at the url extra, each with an image from its iu value. Tapping one
 * opens ScheduleGenreMovieTodayActivity with that row's nlu and nlp as url and path.
 */
public class ScheduleGenreMovieActivity extends Activity 
{
	private ProgressBar bar;
	private String url,path;
	private boolean flag=false;
	/**
	 * The four lists are only cleared and refilled together in processRowData. Index i in each
	 * belongs to the same row, and this is the index the adapter and the click handler rely on.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listUrlImage = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle b=getIntent().getExtras();
		if(b!=null)
		{
			url=b.getString("url");
			path= b.getString("path");
		}
		showView();
		new DownloadData().execute();
	}
	
	@Override
	public void onStart() 
	{
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
	public void onStop() 
	{
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	private void showView()
	{
		setContentView(R.layout.schedule_layout);
		//change header if needed
		TextView textHeaderSchedule = (TextView) findViewById(R.id.textHeaderSchedule);
		// The header text is always "Schedule", whatever path holds.
		if(path.length()>0){}
		textHeaderSchedule.setText("Schedule");
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// The layout is inflated anew here, so bar and the list must be fetched again. The list is
		// rebuilt from the data already held, without a new download.
		showView();
		//set variable to new view after 'resetting' screen.
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		
		//set list to new view after 'resetting' screen
		showResult();
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			//look for progressbar
			bar = (ProgressBar) findViewById(R.id.progress);
			bar.setVisibility(View.VISIBLE);
			
			/**
			 * check preference if exist from previous view
			 * */
			SharedPreferences xmlPref = getPreferences(Activity.MODE_PRIVATE);
			// The key is the url itself, in preferences private to this activity class. A stored
			// response is shown at once, before the download finishes.
			if(xmlPref.contains(url))
			{
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}
		//tasks that consume times
		@Override
		protected Void doInBackground(Void... arg) 
		{
			//populate data into ArrayList
			populateData();
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			System.out.println("parsing status: "+flag);
			//stop progressbar after process done
			bar.setVisibility(View.INVISIBLE);
			// flag is false when getAllData returned null or XmlParser reported a failed status.
			if(flag==false)
			{
				makeDialog();
			}
			else
			{
				//set ListArrayView to new view after done with process
				showResult();
			}
		}
	}
	/**
	 * method to get data from server.
	 * */
	private void populateData()
	{
		System.out.println("populate from server......");
		//sets output XML tags
		String tags[] = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt","nlu","nlid","nlp","nms"};
		
		//set rootNode/starting rowTag node of XML ie. ROW_TAG
		String rowTag = "r";
		
		//initialize XmlParser class
		XmlParser xp = new XmlParser(url,tags,rowTag);
		//method to parse XML
		xp.parseXML();
		//get parsed Data
		Vector<Hashtable<String,String>> v= new Vector<Hashtable<String,String>>();
		v.clear();
	    v= xp.getAllData();
	    if (v != null) 
	    {
	    	//process row data of XML
	    	final Vector<Hashtable<String,String>> fresh = v;
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			processRowData(fresh); // the shown list's data changes on the main thread only
	    		}
	    	});
	    	//get status of XML url
	    	setFlag(xp.getStatus());
	    	//populate Preference with XML
	    	String tempXml = xp.getOriginalXml();
	    	// Replaces the cached copy for this url, so the next visit first shows this response.
	    	saveXMLToPreference(url,tempXml);
	    } 
	    else 
	    {
	        setFlag(false);
	    }
	}
	
	/**
	 * method to retrieve data from Preference if exist.
	 * */
	private void populateOldData(String xml)
	{
		System.out.println("populate from preference......");
		//sets output XML tags
		String tags[] = {"l", "xs", "nr", "r", "ri", "lid", "iu", "t", "nlt","nlu","nlid","nlp","nms"};
		
		//set rootNode/starting rowTag node of XML ie. ROW_TAG
		String rowTag = "r";
		
		//initialize XmlParser class
		XmlParser xp = new XmlParser("",tags,rowTag);
		//method to parse XML
		xp.parseStringXML(xml);
		//get parsed Data
		Vector<Hashtable<String,String>> v= new Vector<Hashtable<String,String>>();
		v.clear();
	    v= xp.getAllData();
		// Unlike populateData, this leaves flag as it was. doInBackground sets flag afterwards in
		// every case.
		processRowData(v);
	}
	
	/**
	 * method to save data from server as Preference
	 * */
	private void saveXMLToPreference(String key, String text)
	{
		SharedPreferences xmlPref = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}
	
	/**
	 * method to populate data from freshly server/preference to variable/list
	 * */
	private void processRowData(Vector v)
	{
		Hashtable rowData = new Hashtable();
		rowData.clear();
		
		listUrlImage.clear();
		listTitle.clear();
		listNextUrl.clear();
		listNextPath.clear();
		
		//populate variable to ArrayList  
       for(int i=0;i<v.size();i++)
       {
			rowData=(Hashtable)v.elementAt(i);
            String title = (rowData.get("t")).toString();
	        listTitle.add(title);
	        
	        String urlImage = (rowData.get("iu")).toString();
	        listUrlImage.add(urlImage);
	        
	        String nextUrl = (rowData.get("nlu")).toString();
	        listNextUrl.add(nextUrl);
	        
	        String nextPath = (rowData.get("nlp")).toString();
	        listNextPath.add(nextPath);
       }
	}
	private void setFlag(boolean boo)
	{
		this.flag = boo;
	}
	
	/**
	 * method to set output as ListArrayView
	 * */
	private void showResult()
	{
		ListView list = (ListView) findViewById(R.id.listScheduleType);
		
		//with image
		ListAdapterWithIcon adapter = new ListAdapterWithIcon(this, listTitle, listUrlImage);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			String nextUrl;
			// This path shadows the activity's own path field. The value sent on is the clicked
			// row's nlp.
			String path;
			
			private void processData(int selectedIndex)
			{
				nextUrl=listNextUrl.get(selectedIndex);
				path=listNextPath.get(selectedIndex);
			}
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				// arg2 is the adapter position, and it is the same index into every list.
				Toast.makeText(ScheduleGenreMovieActivity.this,listTitle.get(arg2),Toast.LENGTH_SHORT).show();
				processData(arg2);
				
				Intent i = new Intent(ScheduleGenreMovieActivity.this,ScheduleGenreMovieTodayActivity.class);
				//send url,path to ScheduleGenreMovieTodayActivity for call XML file
				Bundle b=new Bundle();
				b.putString("url",nextUrl);
				b.putString("path",path);
				
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
			}
			
		});
	}
	
	/**
	 * method to build Dialog/AlertBox to warn user regarding network access.
	 * */
	private void makeDialog()
	{
		/**
		 * set flag to true.
		 * */
		setFlag(true);	
		
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleGenreMovieActivity.this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		// Back cannot close it. Only the Yes button closes it, since an AlertDialog button
		// dismisses by default.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int which) {
				
				}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
