/*
 * Lets the user pick channels from the "title" list in the intent through a multiple-choice list.
 * When the screen is shown, rows saved earlier in Channel are checked, or every row when nothing
 * has been saved. Save stores the checked positions and titles in Channel's shared map, then
 * returns to NowRevisionActivity or NowActivity depending on the "class" extra, clearing the
 * activities above it. The check-all and uncheck-all buttons set every row, and a configuration
 * change rebuilds the whole view from the same title list.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ChannelActivity extends Activity 
{
	private ListView list;
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private String classPrevious = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//instantiate
		Bundle	b = getIntent().getExtras();
		if(b!=null){	
			dataListTitle.clear();
			// Replaces the empty list with the titles passed in; the adapter and the save step
			// both index into this list by position.
			dataListTitle = b.getStringArrayList("title");
			classPrevious = b.getString("class");
		}
		this.showView();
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
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//if want to different layout for landscape setLayout() here
		this.showView();
	}
	
	private void showView(){
		setContentView(R.layout.managechannel_layout);// set layout

		TextView screenName = (TextView) findViewById(R.id.textHeaderManageChannel);
		screenName.setText("Manage Channel");
	
		Hashtable<Integer, String> hashChannel = new Hashtable<Integer, String>();
		hashChannel.clear();

		list = (ListView) findViewById(R.id.listChannel);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.android_simple_list_item_multiple_choice, dataListTitle));
		// Multiple choice mode must be set before setListChecked, so that several rows can stay
		// checked.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListChecked(list);
		//button save
		Button buttonSave = (Button)findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The item ids are treated as list positions in setChannelSubscribe, which
						// casts them to int.
						long[] id = list.getCheckItemIds();
						if(id.length>0){
							setChannelSubscribe(id, dataListTitle);
							Toast.makeText(getApplicationContext(),"Channel Saved!", Toast.LENGTH_SHORT).show();
							// "WatchingNowActivity" sends the user to NowRevisionActivity; any
							// other caller goes to NowActivity.
							if (classPrevious.equals("WatchingNowActivity")){
								Intent i = new Intent (getApplicationContext(), NowRevisionActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(i);
								overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);					
							}else{
								Intent i = new Intent (getApplicationContext(), NowActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(i);
								overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
							}
						}
						else{
							makeToast("Please select a channel");
						}
					}
				});
		//button check all
		Button checkAll = (Button)findViewById(R.id.btn_check_all);
		checkAll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Row 0 is unchecked first so that check is always false, which makes the loop
				// check every row; for example, with row 0 checked it is cleared and then the loop
				// sets rows 0 to n-1 to true.
				if(list.isItemChecked(0)){
					list.setItemChecked(0, false);
				}
				boolean check = list.isItemChecked(0);
				Log.e("item", ""+check);
			if(!check){
				for(int i=0;i<dataListTitle.size();i++){
					list.setItemChecked(i, !check);
					
				}
			}
				
			}
		});
		
		//button uncheck all
		Button unCheckAll = (Button)findViewById(R.id.btn_uncheck_all);
		unCheckAll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				// Mirror of check-all: row 0 is forced on so check is true, and the loop then
				// clears every row.
				if(!list.isItemChecked(0)){
					list.setItemChecked(0, true);
				}
				boolean check = list.isItemChecked(0);
				if(check){
					for (int i =0;i<dataListTitle.size(); i++){
					list.setItemChecked(i, !check);
				}
			}
			}
		});
	}
	
	/**
	 * Stored positions from Channel are checked one by one, and the saved choice is kept across
	 * visits because Channel's map is static.
	 */
	private void setListChecked(ListView list){
		ArrayList<?> channelNumber = Channel.getChannelNumber();
		if(!channelNumber.isEmpty()){
			for(int i=0;i<channelNumber.size();i++){	
				int selected = (Integer)(channelNumber.get(i));
				list.setItemChecked(selected,true);
			}
		}else{
			// With nothing saved yet, every row starts checked.
			for(int i=0;i<list.getCount();i++){	
				list.setItemChecked(i, true);
			}
		}
	}
	
	private void setChannelSubscribe(long[] id,ArrayList<String> listChannel){
		try{
			Vector<Long> index = new Vector<Long>();
			index.clear();

			Hashtable<Integer, String> channelChoosed = new Hashtable<Integer, String>();
			channelChoosed.clear();
			if(id.length > 0){

				for(int i=0;i<id.length;i++){
					int position = (int) id[i];
					// Each position maps to its title, so a position outside listChannel throws
					// and is caught below, and nothing is saved.
					channelChoosed.put(position,listChannel.get(position));
				}
			}
			// The constructor first resets the shared map, then setHash puts the new choice in its
			// place.
			Channel channel = new Channel();
			channel.setHash(channelChoosed);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates the custom toast layout and shows the message centred on the screen for the long
	 * duration.
	 */
	private void makeToast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		Toast toast = new Toast(ChannelActivity.this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
}
