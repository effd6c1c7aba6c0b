/*
 * Shows one rule text downloaded as XML from the "url" extra, with the "path" extra as the header.
 * On start, DownloadData parses and shows any XML cached in the activity's preferences under that
 * URL, then refetches it in the background through XmlParser and saves the raw XML again. The flag
 * field records whether the fetch parsed; onPostExecute then either shows the rule or opens a
 * network warning dialog. showResult turns literal backslash-n pairs in the rule into line breaks
 * before display.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.util.XmlParser;

import java.util.Hashtable;
import java.util.Vector;

public class BadgeRuleActivity extends Activity {
	private ProgressBar bar;
	private String url;
	/**
	 * True only after a successful server parse, or while the warning dialog is up.
	 */
	private boolean flag = false;
	/**
	 * Shown as is when no row with a "val" has been parsed yet.
	 */
	private String rule = "available soon.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//instantiate
		this.showView();
		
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
		setContentView(R.layout.rules);
		
		String path=null;
		Bundle b = getIntent().getExtras();
		if(b!=null){
			this.url = b.getString("url");
			path = b.getString("path");
		}
		
		TextView screenName = (TextView) findViewById(R.id.textHeaderWatchWin);
		screenName.setText(path);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//if want to different layout for landscape setLayout() here
		this.showView();
		
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);
		
		this.showResult();		
	}
	
	/**
	 * Parses cached XML from a string, so the parser gets an empty URL; the flag is reset because
	 * a cached copy does not count as a successful fetch.
	 */
	private void populateOldData(String xml){
		System.out.println("populate from preference .....");
		// Tags the parser collects, with each "l" element starting a new row.
		String[] tags = {"l","xs","nr","r","ri","lid","iu","t","nlt","nlu","nlid","nlp","nms","val"};
		String startRow = "l";
		XmlParser xp = new XmlParser("",tags,startRow);
		xp.parseStringXML(xml);
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		
		this.processRowData(v);		
		this.setFlag(false);
	}
	
	private void populateData(){
		System.out.println("populate from server .....");
		
		String[] tags = {"l","xs","nr","r","ri","lid","iu","t","nlt","nlu","nlid","nlp","nms","val"};
		String startRow = "l";
		XmlParser xp = new XmlParser(url,tags,startRow);
		xp.parseXML();
		Vector<Hashtable<String, String>> v = new Vector<Hashtable<String, String>>();
		v.clear();
		v = xp.getAllData();
		
		// A null result means the fetch or parse failed, so only the flag is cleared and the old
		// rule stays.
		if(v!=null){
			this.processRowData(v);
			String xml = xp.getOriginalXml();
			Log.e("RULE", xml);
			this.saveXMLToPreference(url, xml);
			// The parser's own status decides success even when rows were returned.
			this.setFlag(xp.getStatus());
		}else{
			this.setFlag(false);
		}
	}
	
	private void saveXMLToPreference(String key,String text){
		SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor xmlPrefEditor = xmlPref.edit();
		xmlPrefEditor.putString(key, text);
		xmlPrefEditor.commit();
	}
	
	private void setFlag(boolean value){
		this.flag = value;
	}
	
	/**
	 * Keeps the "val" of the last row only; with rows A then B the rule ends as B's value, and an
	 * empty vector leaves the rule unchanged.
	 */
	private void processRowData(Vector rows){
		Hashtable rowData = new Hashtable();
		rowData.clear();

		for(int i=0;i<rows.size();i++){
			// A row without a "val" entry makes get return null, and toString then throws.
			rule = ((Hashtable)rows.elementAt(i)).get("val").toString();
		}
	}
	
	/**
	 * Each pass searches again from the start, so "a\\nb\\nc" becomes three lines after two
	 * passes.
	 */
	private void showResult(){
		// replace escaped "\n" sequences with real line breaks
		int enterPos = rule.indexOf("\\n");
		while(enterPos!=-1){
			rule = rule.substring(0, enterPos)+"\n"+rule.substring(enterPos+2);
			enterPos = rule.indexOf("\\n");
		}
		
		TextView textViewRule = (TextView) findViewById(R.id.textRule);
		textViewRule.setText(rule);
	}
	
	private void makeDialog(){
		// Set first so that a later onPostExecute reads true and shows the rule.
		flag = true;
		String titleDialog = "Warning";
		String messageDialog = "You have network problem.\n Please check your network setting";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog); 
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		// The button has no action of its own; pressing it only closes the dialog.
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
			       }
		});
		AlertDialog alert = builder.create();
		if (!isFinishing()) alert.show(); // not once the user has left the screen
	}
	
	class DownloadData extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute(){
			
			BadgeRuleActivity.this.bar=(ProgressBar)findViewById(R.id.progress);
			BadgeRuleActivity.this.bar.setVisibility(View.VISIBLE);
			
			SharedPreferences xmlPref = getPreferences(MODE_PRIVATE);
			// The cached XML is keyed by the URL itself, the same key saveXMLToPreference uses.
			if(xmlPref.contains(url)){
				String tempXml = xmlPref.getString(url, "");
				populateOldData(tempXml);
				showResult();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			populateData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			System.out.println("parsing status: " + flag);
			BadgeRuleActivity.this.bar.setVisibility(View.INVISIBLE);
			// A false flag after the background parse means no usable server data.
			if(!flag){
				makeDialog();
			}else{
				showResult();
			}
		}
	}
}
