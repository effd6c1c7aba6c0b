/*
 * Searches a remote schedule by programme title and lists the matches. Pressing Enter or the go
 * button stores the typed title and starts DownloadData, which fetches and parses JSON off the
 * main thread through populateJson. Then, on the main thread, it drops duplicate rows via
 * processRowData and copies the rows into nextV. onPostExecute then shows either a network warning
 * or the list through showData. The adapter renders keys from dataListProgramme, and a tapped
 * row's position indexes nextV to find the url opened in ScheduleMovieActivity, so both must keep
 * the same order.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSearchTitleActivity extends Activity{
	/**
	 * Rows of the latest search, null before any search and after a failed one; once deduplicated
	 * on the main thread it is the same Vector that showData checks for emptiness.
	 */
	private Vector rowData;
	/**
	 * Copy of the deduplicated rows; a list position is used directly as an index into it to find
	 * that row's url.
	 */
	private Vector nextV;

	/**
	 * Keys of the form title#channel#HH:mm, one per distinct row, backing the list adapter.
	 */
	private ArrayList<String>dataListProgramme = new ArrayList<String>();
	/**
	 * Tab-separated title, channel and time for each shown row, read by position for the toast on
	 * tap.
	 */
	private ArrayList<String>dataListChoosed = new ArrayList<String>();
	private String path;
	/**
	 * False after a failed download, telling onPostExecute to show the network warning; both
	 * dialogs set it back to true.
	 */
	private boolean flag = true;
	private EditText edittext;	
	/**
	 * Last submitted title, kept so onConfigurationChanged can put it back into the rebuilt text
	 * field.
	 */
	private String titleSearch = "";
	private ListView list;
	private TextView noResult;
	private ListAdapterCostumize myAdapter;
	
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The "path" extra is stored only when the launching intent carries extras.
	    Bundle b = getIntent().getExtras();
	    if(b!=null){
        	path = b.getString("path");
       	}
	    
	    showView();
	}
	
	public void onStart() {
	    super.onStart();
		EasyTracker.getInstance().activityStart(this);

	}
	
	public void onStop() {
	        super.onStop();
	    	EasyTracker.getInstance().activityStop(this);

	}
	
	/**
	 * Runs when the activity handles a configuration change itself: the layout is inflated again,
	 * so the typed title and any earlier results must be restored into the new views.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		showView();
		edittext.setText(titleSearch);
		if(rowData!= null)
			showData();
	}
	
	private void showView(){
		setContentView(R.layout.searchbytitle_layout);
			
		list = (ListView) findViewById(R.id.listProgramme);
        
		noResult = (TextView) findViewById(R.id.noResult);
		
		TextView screenName = (TextView) findViewById(R.id.textHeaderSearchByTitle);
        screenName.setText("Schedule");

        
		TextView textInput = (TextView) findViewById(R.id.textInput);
		textInput.setText("Title: ");
		
		
	    edittext = (EditText) findViewById(R.id.editText);
	    edittext.setOnKeyListener(new View.OnKeyListener()
	    {
	    	public boolean onKey(View v,int keyCode, KeyEvent event)
	    	{
	    		// Only the key-down of Enter submits; returning true consumes it, while every
	    		// other key falls through to the field.
	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
	            {
	    			Toast.makeText(ScheduleSearchTitleActivity.this, edittext.getText(), Toast.LENGTH_SHORT).show();
	    			if(isInputValid(edittext.getText().toString()))
	    			{

	    				setInput(edittext.getText().toString());
			  			new DownloadData().execute();
	    			}
	    			else
	    			{
						needInputDialog();
	    			}
	                return true;
	            }
	    		return false;
	    	}
	    });
	    
	    ImageButton buttonSerch = (ImageButton) findViewById(R.id.goButton);
	  
	    buttonSerch.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { 
	        	  Toast.makeText(ScheduleSearchTitleActivity.this, edittext.getText(), Toast.LENGTH_SHORT).show();
	      			// Same submit path as the Enter key.
	      			if(isInputValid(edittext.getText().toString()))
	      			{
	      				setInput(edittext.getText().toString());
		  			new DownloadData().execute();
	      			}
	      			else
	      			{
							needInputDialog();
	      			}
	          }
	        });
	}
	
	private void setInput(String input)
	{
		titleSearch = input;
	}
	
	/**
	 * Rejects only null and empty input; a title of spaces passes here and becomes an empty query
	 * once populateJson trims it.
	 */
	private boolean isInputValid(String input)
	{
		boolean result;
		
		if( (input != null) && (!input.equals("")) && (input.length() != 0) )
			result = true;
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Called only when rowData is non-null, after a successful download or on a configuration
	 * change.
	 */
	private void showData()
	{
		if (rowData.size()==0)
		{
			noDataResult();
		}
		else 
			showResult();
	}
	
	private void noDataResult()
	{
		// Clearing the adapter empties the list left from the previous search.
		if(myAdapter!=null)
			myAdapter.clear();
		noResult.setText("No schedule was found.");
	}
	
	private void showResult()
	{
		noResult.setText("");

		// A new adapter is built on every display, wrapping dataListProgramme itself.
		myAdapter = new ListAdapterCostumize(this,dataListProgramme);
		list.setAdapter(myAdapter );
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			String nextUrl;
			private void processData(int selectedIndex)
        	{
        		// position matches the index into nextV because processRowData removed duplicates
        		// from the same rows that nextV copies.
        		Hashtable row = (Hashtable) nextV.elementAt(selectedIndex);
        		nextUrl = row.get("url").toString();
        	}
			
			public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
				Toast.makeText(ScheduleSearchTitleActivity.this, dataListChoosed.get(position), Toast.LENGTH_SHORT).show();
				processData(position);

				Intent i = new Intent(ScheduleSearchTitleActivity.this, ScheduleMovieActivity.class);
				Bundle b =new Bundle();
				b.putString("url",nextUrl);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}	
		});
	}
	
	/**
	 * Fills both display lists from rows and removes duplicates from rows in place. Example: three
	 * rows where the second repeats the first's title, channel and time give two keys, and rows
	 * shrinks to two, its second element being the former third. The i-- keeps the loop on the
	 * element that slid into the removed slot.
	 */
	private void processRowData(Vector rows)
	{
		Hashtable row;
		Hashtable hash = new Hashtable();
		String ch;
		String st;
		String t;
		hash.clear();
		dataListProgramme.clear();
		dataListChoosed.clear();
		for (int i = 0; i < rows.size();i++)
		{
			row = (Hashtable) rows.elementAt(i);
			ch = row.get("ch").toString();
			st = row.get("st").toString();
			t = row.get("t").toString();

			String data =t+"\t"+ch+"\t"+setTime(st);
			String key =t+"#"+ch+"#"+setTime(st);
			
				// skip entries already listed with the same title, channel and time, and drop them
				// from rows, so that a shown row's position is its row's index
				final int index = dataListProgramme.indexOf(key);
				if (index==-1)
				{
					dataListProgramme.add(key);
					// A data string is added only along with a new key, so the two lists keep the
					// same order.
					if (dataListChoosed.indexOf(data) == -1)
					dataListChoosed.add(data);
				}
				else
					rows.removeElementAt(i--);
		}
	}
	
	
	/**
	 * Reads st as milliseconds since the epoch, as Date(long) expects, and formats it in the
	 * device's default time zone; Long.parseLong throws on a non-numeric value. "HH:mm Z" yields
	 * something like "21:05 +0700", and substring(0, 5) keeps "21:05".
	 */
	private String setTime(String st)
	{
		long unixTime = Long.parseLong(st);
		String formatTime = "HH:mm Z";
	    SimpleDateFormat formatterTime = new SimpleDateFormat(formatTime);
	    String scheduleTime = formatterTime.format(new Date(unixTime)).substring(0, 5);
	    return scheduleTime;
	}
	
	private void makeDialog()
	{
		flag = true;
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 
		     }
		   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void needInputDialog()
	{
		flag = true;
		String titleDialog = "Warning";
		String messageDialog = "Please type the title of programme";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) { 
		     }
		   });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	
	
	/**
	 * Renders each key in dataListProgramme as a three-field row.
	 */
	class ListAdapterCostumize extends ArrayAdapter
	{
		private Context context;
		private ArrayList list;
		
		public ListAdapterCostumize(Context context, ArrayList list)
		{
			super(context, R.layout.searchresult_layout,list );
			
			this.context=context;
			this.list=list;
		}

	    public int getCount(){

			return this.list.size();
	    }
		

	    public Object getItem(int position){
	    	return null;
	    }

	    
	    public long getItemId(int position){
			return position;
	    }
	    
	    String t,ch,st;
	    /**
	     * Inflates a fresh row on every call; the key must split on '#' into exactly title,
	     * channel and time, as processRowData builds it.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent){
	    	LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View rowView = inflater.inflate(R.layout.searchresult_layout, parent, false);
	    	
			String delimiter = "#";
	    	String value = list.get(position).toString();
			String[] temp;
			temp = value.split(delimiter);
			t= temp[0];
			ch= temp[1];
			st =temp[2];	    	
			
			TextView  text  = (TextView) rowView.findViewById(R.id.text1);
			text.setText(t);
			
			TextView text2 = (TextView) rowView.findViewById(R.id.text2);
			text2.setText(ch);
			
			TextView text3 = (TextView) rowView.findViewById(R.id.text3);
			text3.setText(st);
	    	return rowView;
	    }

	}
	
	
	
	private void setFlag(boolean value)
	{
		flag = value;
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void>
	{

		ProgressDialog progress;
		protected void onPreExecute() {
			progress = ProgressDialog.show(ScheduleSearchTitleActivity.this, "", "Searching schedule in progress...", true);
		}		
		
		/**
		 * Runs on a worker thread; rowData is replaced by the parse result, which is null on any
		 * failure.
		 */
		protected Void doInBackground(Void...params  ) {
			rowData = new Vector();			
			rowData.clear();
			rowData = populateJson();
		
			if (rowData!=null)
			{
				// fresh pins this search's Vector for the runnable, which is posted before this
				// method returns and so is queued on the main thread ahead of onPostExecute.
				final Vector fresh = rowData;
				// the shown list's data and the rows its clicks read change on the main thread only
				runOnUiThread(new Runnable() {
					public void run() {
						// Empty results need no deduplication; showData then takes the no-result
						// branch.
						if(fresh.size()>0)
						processRowData(fresh);
						
						nextV = new Vector();
						nextV.clear();
						nextV.addAll(fresh);
					}
				});
			}
			else
			{
				setFlag(false);
			}
			
			return null;
		}
		
		/**
		 * Runs on the main thread; flag was set for this download by populateJson or
		 * doInBackground.
		 */
		protected void onPostExecute(Void result) {
			if(flag == false)
			{
				progress.dismiss();
				makeDialog();
			}
			else
			{
				showData();
				progress.dismiss();
			}	
		}
	}
	
	/**
	 * Fetches matches for the trimmed titleSearch, URL-encoded with the platform's default
	 * charset, so "the news" is sent as t=the+news. The response must be a JSON object whose "d"
	 * array holds one object per match; missing fields become empty strings via optString. Returns
	 * null and clears flag on a non-200 status or any parse or I/O failure; an empty Vector means
	 * the search succeeded with no matches.
	 */
	private Vector<Hashtable<String, String>>  populateJson(){
		
		HttpClient httpClient = new DefaultHttpClient();
    	Vector<Hashtable<String, String>> result = new Vector<Hashtable<String, String>>();
    	
    	String title = titleSearch.trim();
    	String encodedTitle = URLEncoder.encode(title);
		String url = "http://schedule.example/new_searchtitle.php?t="+encodedTitle;
    	
	    HttpGet httpGet = new HttpGet(url);
	    HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		
			
			if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{	System.out.println("ok, hitted url: "+url);
		 
			    String responseString = EntityUtils.toString(httpResponse.getEntity());
			    JSONObject jsonResponse = new JSONObject(responseString);
			    JSONArray jsonArr = jsonResponse.getJSONArray("d");
			    for (int i=0; i < jsonArr.length(); i++) {
			        JSONObject jsonObj = jsonArr.getJSONObject(i);
			        
			        Hashtable<String, String> hash = new Hashtable<String, String>();
			        hash.put("sid", jsonObj.optString("sid"));
			        hash.put("ch", jsonObj.optString("ch"));
			        hash.put("st", jsonObj.optString("st"));
			        hash.put("t", jsonObj.optString("t"));
			        hash.put("url", jsonObj.optString("url"));
			        result.add(hash);
			    }
			    setFlag(true);
		    }
			else
			{
				setFlag(false);
				result = null;
				System.out.println(">>>>>>>>connection status: "+httpResponse.getStatusLine().getStatusCode());
			}

		} catch (ParseException e) {
			setFlag(false);
			result = null;
			e.printStackTrace();
		} catch (IOException e) {
			setFlag(false);
			result = null;
			e.printStackTrace();
		} 
		catch (JSONException e) {
			setFlag(false);
			result = null;
			e.printStackTrace();
		}
	    
	    return result;
	    }

}
