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
import com.calnevel.newOnAir.util.XmlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists genre entries parsed from the XML at the url extra. Tapping one opens
 * ScheduleGenreMovieActivity, passing that row's nlu and nlp values as its url and path.
 */
public class ScheduleGenreActivity extends Activity 
{
	private ProgressBar bar;
	private String url;
	private String path;
	private boolean flag = false;
	/**
	 * listTitle, listNextUrl and listNextPath are only cleared and refilled together in
	 * processRowData, so index i in each one belongs to the same XML row.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		if(b!=null)
		{
			url = b.getString("url");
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

	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// showView inflates the layout again, so the old bar and list views are gone. Both are
		// looked up afresh and the list is rebound to the data already held.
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
			// The cache key is the url itself, and getPreferences is private to this activity
			// class, so each url has its own entry here. Cached rows show at once while the fresh
			// download runs.
			if(xmlPref.contains(url))
			{
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg) 
		{
			// populate data into ArrayList
			populateData();
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			//stop progressbar after process done
			bar.setVisibility(View.INVISIBLE);
			// flag is false when getAllData returned null or XmlParser reported a failed status.
			// Any cached list shown in onPreExecute stays on screen under the dialog.
			if(flag==false)
			{
				makeDialog();
			}
			else
			{
				showResult();
			}
		}
	}
	private void showView()
	{
		setContentView(R.layout.schedule_layout);
		/**
		 * Change header if needed
		 * */
		TextView textHeaderSchedule = (TextView) findViewById(R.id.textHeaderSchedule);
		if(path.length()>0){}
		// The header text is always "Schedule", whatever path holds.
		textHeaderSchedule.setText("Schedule");
	}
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
		processRowData(v);
		setFlag(false);
	}
	
	private void saveXMLToPreference(String key, String text)
	{
		SharedPreferences xmlPref = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}
	
	private void setFlag(boolean boo)
	{
		this.flag = boo;
	}
	/**
	 * Every row must hold t, nlu and nlp. Each value goes through toString, so a row missing one
	 * of them throws rather than leaving the lists out of step.
	 */
	private void processRowData(Vector v)
	{
		Hashtable rowData = new Hashtable();
		rowData.clear();
		
		listTitle.clear();
		listNextUrl.clear();
		listNextPath.clear();
		
		// populate variable to ArrayList  
       for(int i=0;i<v.size();i++)
       {
			rowData=(Hashtable)v.elementAt(i);
            String title = (rowData.get("t")).toString();
	        listTitle.add(title);
	        
	        String nextUrl = (rowData.get("nlu")).toString();
	        listNextUrl.add(nextUrl);
	        
	        String nextPath = (rowData.get("nlp")).toString();
	        listNextPath.add(nextPath);
       }
	}
	
	/**
	 * method to set output as ListArrayView
	 * */
	private void showResult()
	{
		ListView list = (ListView) findViewById(R.id.listScheduleType);
		list.setAdapter(new ArrayAdapter<String>(ScheduleGenreActivity.this,R.layout.android_simple_list_item1,listTitle));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			String nextUrl;
			// This path shadows the activity's own path field. The value sent on is the clicked
			// row's nlp.
			String path;
			
			private void processData(int selectedIndex)
			{
				nextUrl = listNextUrl.get(selectedIndex);
				path = listNextPath.get(selectedIndex);
			}
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the adapter position, and it is the same index into listTitle,
				// listNextUrl and listNextPath.
				Toast.makeText(ScheduleGenreActivity.this,listTitle.get(arg2),Toast.LENGTH_SHORT).show();
				processData(arg2);
				
				Intent i = new Intent(ScheduleGenreActivity.this,ScheduleGenreMovieActivity.class);
				//send url,path to ScheduleGenreMovieActivity for call XML file
				Bundle b = new Bundle();
				b.putString("url", nextUrl);
				b.putString("path", path);
				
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
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleGenreActivity.this);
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
