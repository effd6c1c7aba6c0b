/*
 * Lists the distinct genres found in three parallel lists passed in the intent. Tapping a genre
 * opens NowGenreActivity with the ids of the channels in that genre, filtered by Channel's list.
 * The manage button opens ChannelActivity with the titles. showView builds the whole screen and
 * runs again on each configuration change, and start and stop are reported to EasyTracker.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.animation.ActivitySwitcher;

import java.util.ArrayList;

public class NowActivity extends Activity {
	/**
	 * dataListGenre, dataListTitle and dataListIDchannel are parallel: index i in each describes
	 * the same channel. processData depends on this, indexing all three up to the size of the id
	 * list.
	 */
	private ArrayList<String> dataListGenre = new ArrayList<String>();
	/**
	 * Holds each genre once, in first-seen order. It is built from dataListGenre and kept across
	 * showView calls.
	 */
	private ArrayList<String> listGenre = new ArrayList<String>();
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private ArrayList<String> dataListIDchannel = new ArrayList<String>();
	
	private String URL;
	private ProgressBar bar;
	private boolean resumeHasRun = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataListGenre.clear();
		dataListTitle.clear();
		dataListIDchannel.clear();
		listGenre.clear();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			dataListGenre = b.getStringArrayList("genre");
			dataListTitle = b.getStringArrayList("title");
			dataListIDchannel = b.getStringArrayList("id");
			URL = b.getString("url");
		}
		showView();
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
        showView();
    }
	
	private void showView() {
		setContentView(R.layout.watchingnow_layout);
		bar = (ProgressBar) findViewById(R.id.progress);
		bar.setVisibility(View.INVISIBLE);

		String genre;
		for (int i = 0; i < dataListGenre.size(); i++) {
			genre = dataListGenre.get(i);

			// The indexOf check stops showView from adding a genre twice when it runs again. For
			// example, genres [News, Sport, News] give [News, Sport].
			if (listGenre.indexOf(genre) == -1) {
				listGenre.add(genre);
			}
		}
		
		Button buttonManageChannel = (Button) findViewById(R.id.buttonManageChannel);
		buttonManageChannel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "Manage Channel",
				Toast.LENGTH_SHORT).show();
				
				// launching manage channel layout
				Intent i = new Intent(getApplicationContext(), ChannelActivity.class);

				// passing array list
				Bundle b = new Bundle();
				b.putStringArrayList("title", dataListTitle);
				b.putString("class", "WatchingNowActivity");

				// putting array list and show manage channel layout
				i.putExtras(b);
				startActivity(i);	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		ArrayAdapter<String> adapterListGenre;
		ListView listViewChannelByGenre = (ListView) findViewById(R.id.listWatchingNowGenre);
		adapterListGenre = new ArrayAdapter<String>(this, R.layout.android_simple_list_item1, listGenre);
		listViewChannelByGenre.setAdapter(adapterListGenre);
		listViewChannelByGenre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// Owned by the listener and reused: it is cleared on each tap before processData
			// refills it.
			ArrayList<String> idChannel = new ArrayList<String>();
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(getApplicationContext(),
						listGenre.get(position), Toast.LENGTH_SHORT).show();

				idChannel.clear();
				
				processData(listGenre.get(position));
				
				// launching show genre (or category) layout
				Intent i = new Intent(NowActivity.this, NowGenreActivity.class);
				Bundle b = new Bundle();
				b.putStringArrayList("id", idChannel);
				b.putStringArrayList("title", dataListTitle);
				b.putString("genre", listGenre.get(position));

				// putting array list and show genre layout
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}

			// Adds each id whose genre equals param and whose title passes checkChannel, skipping
			// repeated ids. Example: ids [1,2,3], genres [News,Sport,News], titles [A,B,C], param
			// News and a channel list of [C] give [3].
			private void processData(String param) {
				String channel, genre, id;
				for (int i = 0; i < dataListIDchannel.size(); i++) {
					id = dataListIDchannel.get(i);
					genre = dataListGenre.get(i);
					channel = dataListTitle.get(i);

					if (idChannel.indexOf(id) == -1 && genre.equals(param)
							&& checkChannel(channel)) {
						idChannel.add(id);
					}
				}
			}

			// An empty list from Channel applies no filter, so every title passes. Otherwise only
			// an exact title match passes.
			private boolean checkChannel(String title) {
				ArrayList<String> listChannel = Channel.getListChannel();
				if (!listChannel.isEmpty()) {
					for (int i = 0; i < listChannel.size(); i++) {
						String channel = listChannel.get(i).toString();
						if (title.equals(channel)) {
							return true;
						}
					}
				} else {
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onResume() {
	  super.onResume(); 
	}

	
	/**
	 * FLAG_ACTIVITY_NO_ANIMATION suppresses the platform transition, leaving only
	 * ActivitySwitcher's animation on the container. The intent is started only once that
	 * animation finishes.
	 */
	private void animatedActivity(final Intent i) {
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationOut(findViewById(R.id.container),
				getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
					@Override
					public void onAnimationFinished() {
						startActivity(i);
					}
				});
	}
}
