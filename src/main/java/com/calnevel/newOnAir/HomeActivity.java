/*
 * Runs the app's landing screen: it receives channel and highlight lists from the launching intent
 * and hands subsets of them to other screens through its buttons. On creation it sets up the
 * shared image loader, stores a device id, restarts TrailerNotificationService, wires the buttons
 * and starts a gallery of highlight images. A main-thread Handler advances the gallery selection
 * every five seconds, while two alpha animations restart each other in a loop. The back key and
 * the options menu open confirmation dialogs, one for leaving the app and one for switching the
 * notification service.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.GalleryHomeAdapter;
import com.calnevel.newOnAir.util.DeviceID;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class HomeActivity extends Activity {	
	
	/**
	 * Channel genre, title and id lists from the launching intent; they are forwarded to the
	 * watching-now and schedule screens.
	 */
	private ArrayList<String> dataListGenre = new ArrayList<String>();
	private ArrayList<String> dataListTitle = new ArrayList<String>();
	private ArrayList<String> dataListIDchannel = new ArrayList<String>();
	
	private ArrayList<String> highlightTitle = new ArrayList<String>();
	private ArrayList<String> highlightNextUrl = new ArrayList<String>();
	
	/**
	 * Highlight image urls; their count decides whether the gallery is built and where the
	 * slideshow wraps.
	 */
	private ArrayList<String> listUrlImage = new ArrayList<String>();
	private Gallery gallery;
	/**
	 * Created on the main thread when the activity is constructed, so the slideshow runnable
	 * posted to it touches the gallery on that thread.
	 */
	private final Handler handler = new Handler();
	private int numOfImages;
	/**
	 * Index that the slideshow computed on its last tick, derived from the gallery's current
	 * selection.
	 */
	protected int PicPosition;
	private int widthScreen;
	private Context context;
	TranslateAnimation right;
	TranslateAnimation left;
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the exit dialog for it and returns null for
	 * any other id.
	 */
	private static final int	EXIT_DIALOG_ID	= 0;
	private ImageLoader nostraLoader;
	@Override
    protected Dialog onCreateDialog(int id) {
           Dialog dialog;
           AlertDialog.Builder builder;
           switch(id)
           {
               case EXIT_DIALOG_ID:
                     builder = new AlertDialog.Builder(this);
                     builder.setMessage("Are you sure want to exit this apps?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                   	// Yes sends the user to the home screen as a new task and
                                   	// finishes this activity.
                                   	Intent intent = new Intent(Intent.ACTION_MAIN);
                                   	intent.addCategory(Intent.CATEGORY_HOME);
                                   	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                   	startActivity(intent);
                                   	HomeActivity.this.finish();
                                   	
                                   }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                   }
                            });
                     dialog = builder.create();
                     break;
               default:
                     dialog = null;
           }
           return dialog;
    }
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	context = HomeActivity.this;
			// The loader is a process-wide singleton, initialised here with a default
			// configuration built from this context before the gallery adapter is created.
			nostraLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
			nostraLoader.init(config);
	        saveDeviceId();
	        
	        Bundle b = getIntent().getExtras();
	        if(b != null){
	        	// Each key must match what the launching screen put in; a missing list key makes
	        	// getStringArrayList return null, replacing the empty list the field started with.
	        	numOfImages = b.getInt("numOfImages");
	        	dataListGenre = b.getStringArrayList("genre");
	        	dataListTitle = b.getStringArrayList("title");
	        	dataListIDchannel = b.getStringArrayList("idChannel");
	        	listUrlImage = b.getStringArrayList("urlImage");
	        	highlightTitle = b.getStringArrayList("highlighttitle");
	        	highlightNextUrl = b.getStringArrayList("nextUrl");
	        }
	        
	        // Stopping before starting restarts the notification service on every creation of this
	        // screen, whether or not it was already running.
	        stopService(new Intent(getApplicationContext(), TrailerNotificationService.class));
	        startService(new Intent(getApplicationContext(), TrailerNotificationService.class));
	
	        // showView runs first because it sets the layout whose gallery setChangeableImage
	        // looks up, and it fills widthScreen, which the sizing uses.
	        showView();
	        setChangeableImage();
		}
		catch(Exception e){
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
    
    @Override
    protected void onDestroy() {
         super.onDestroy();
         // ends the gallery slideshow with the screen
         handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Stores the id under UID in this activity's private preferences, overwriting any earlier
     * value on each creation.
     */
    private void saveDeviceId(){
    	DeviceID d_id = new DeviceID(this);
    	String uid = d_id.getDeviceID();
    	
    	SharedPreferences prefData = getPreferences(MODE_PRIVATE);
  		SharedPreferences.Editor prefDataEditor = prefData.edit();
  		prefDataEditor.putString("UID", uid);
  		prefDataEditor.commit();   	    
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menunotifoption, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuNotifOption:
			notificationSetting();
			break;
		}
		// The menu item is handled above, and the result of super is still what gets returned.
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Offers the opposite of the current state: if the service is found running, Yes stops it,
     * otherwise Yes starts it; No only closes the dialog.
     */
    private void notificationSetting(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
    	if(isNotifikasiRunning()){
    		builder.setMessage("Notification is running. Are you sure want to disable notification ?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int id) {
   	               	stopService(new Intent(getApplicationContext(), TrailerNotificationService.class));
   	               Toast.makeText(getApplicationContext(), "Notification is disable", Toast.LENGTH_SHORT).show();
   	               }
   	           });
    	}
    	else{
			builder.setMessage("Are you sure want to enable notification?");
	    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               	startService(new Intent(getApplicationContext(), TrailerNotificationService.class));
		               	Toast.makeText(getApplicationContext(), "Notification is enable", Toast.LENGTH_SHORT).show();
		               }
		           });
    	}
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
   	               public void onClick(DialogInterface dialog, int id) {
   	                    dialog.cancel();
   	               }
   	        });
    	builder.setCancelable(false);
   	    AlertDialog alert = builder.create();
   	    alert.show();
    }

    /**
     * Scans every running service, asking for up to Integer.MAX_VALUE entries, and matches on the
     * fully qualified class name.
     */
    private boolean isNotifikasiRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrailerNotificationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        System.out.print("aaa");
        return false;
    }
    
    /**
     * Back does not finish the activity directly; the exit dialog decides.
     */
    public void onBackPressed() {
    	showDialog(EXIT_DIALOG_ID);
    }
    
    @Override
	public void onConfigurationChanged(Configuration conf)
	{ 
       // Only the layout and buttons are rebuilt and widthScreen is refreshed; setChangeableImage
       // is not called here, so the gallery field and the running slideshow keep the view they had
       // before.
       super.onConfigurationChanged(conf);
       showView(); 
	} 
    
    private void showView() {
        setContentView(R.layout.home_landing);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel width in the current orientation, read later by setChangeableImage for all item
        // sizing.
        widthScreen = dm.widthPixels;     
        
        ImageButton buttonWatchingNow = (ImageButton) findViewById(R.id.buttonWatchingNow);
        buttonWatchingNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getApplicationContext(), "Watching Now", Toast.LENGTH_SHORT).show();
	        	Intent i = new Intent(getApplicationContext(), NowRevisionActivity.class);
	        	Bundle b = new Bundle();
	            
	            // The channel ids go out under the key id here, but under idChannel to the
	            // schedule screen.
	            b.putStringArrayList("genre", dataListGenre);
	            b.putStringArrayList("title", dataListTitle);
	            b.putStringArrayList("id", dataListIDchannel);
	            
	            i.putExtras(b);
	        	startActivity(i);
	        	overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				
			}
			
		});
        
        ImageButton buttonHighlight = (ImageButton) findViewById(R.id.buttonHighlight);
        buttonHighlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(getApplicationContext(), "Highlight", Toast.LENGTH_SHORT).show();
	        	Intent i = new Intent(getApplicationContext(), HighlightActivity.class);
	        	Bundle b = new Bundle();
	            
	        	// The highlight screen receives the image urls, titles and next urls as three
	        	// lists that share one index.
	        	b.putStringArrayList("urlImage", listUrlImage);
	        	b.putStringArrayList("title", highlightTitle);
	        	b.putStringArrayList("nextUrl", highlightNextUrl);
	            
	        	i.putExtras(b);
	        	startActivity(i);
	        	overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				
			}
			
		});
        
        ImageButton buttonSchedule = (ImageButton) findViewById(R.id.buttonSchedule);
        buttonSchedule.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(getApplicationContext(), "Schedule", Toast.LENGTH_SHORT).show();
			        	Intent i = new Intent(getApplicationContext(), ScheduleActivity.class);
			        	Bundle b = new Bundle();
		               
			        	b.putStringArrayList("title", dataListTitle);
			        	b.putStringArrayList("idChannel", dataListIDchannel);
		               
			        	i.putExtras(b);
			        	startActivity(i);
			        	overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
						
					}
					
				}
        );
        
        ImageButton buttonWatchWin = (ImageButton) findViewById(R.id.buttonWatchWin);
        buttonWatchWin.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(getApplicationContext(), "Watch & Win", Toast.LENGTH_SHORT).show();
			        	// Watch & Win, and Special Promo below, open their screens with no extras.
			        	Intent i = new Intent(getApplicationContext(), WatchActivity.class);
			        	
			        	startActivity(i);
			        	overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
						
					}
					
				}
        );
        
        ImageButton buttonGroupDiscussion = (ImageButton) findViewById(R.id.buttonGroupDiscussion);
    	buttonGroupDiscussion.setOnClickListener(
        		new View.OnClickListener() {
					// Only shows an alert; its button closes it and no screen is opened.
					@Override
					public void onClick(View view) {
						//bikin alert dan balik tanpa fasilitas ini.
						new AlertDialog.Builder(context)
						 .setTitle("Alert")
					        .setMessage("No Conversation Available")
					        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) { 
						            }
					         })
					        .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
						
					}
					
				}
        );
    	
    	ImageButton buttonSpecialPromo = (ImageButton) findViewById(R.id.buttonSpecialPromo);
    	buttonSpecialPromo.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(getApplicationContext(), "Special Promo", Toast.LENGTH_SHORT).show();
			        	Intent i = new Intent(getApplicationContext(), PromoActivity.class);
			        	
			        	startActivity(i);
			        	overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
						
					}
					
				}
        );
        
    }
    
    private void setChangeableImage(){
    	// density is only logged; the sizing below uses widthScreen against a 480-pixel base
    	// instead.
    	float density = getResources().getDisplayMetrics().density;
    	
    	Log.v("API", "fucking widthScreen: " + widthScreen);
    	Log.v("API", "fucking density: " + density);

    	// Worked example on a 480-pixel-wide screen: dens is 1.0, the item box is 330 by 190,
    	// itemWidth is 336, and unit is (480-336)/18 = 8. Left padding is then 136 and right
    	// padding 8, which leaves exactly 336 pixels, one item width, between them.
    	float dens = (float)(widthScreen/480.0);
    	int wadah_x = Math.round(330*dens);
    	int wadah_y = Math.round(190*dens);
    	float itemWidth = wadah_x + 6;
		float unit = (widthScreen - itemWidth)/18;
    	int paddingLeft = Math.round(17*unit);
		int paddingTop = 0;
		int paddingRight = Math.round(1*unit);
		int paddingBottom = 40;
		
    	// With no image urls, neither the gallery, the animations nor the slideshow is set up.
    	if(listUrlImage.size() > 0){
    		
    		gallery = (Gallery) findViewById(R.id.gallery);
    		GalleryHomeAdapter galleryAdapter = new GalleryHomeAdapter(this, listUrlImage, wadah_x, wadah_y, dens);
            gallery.setAdapter(galleryAdapter);
            gallery.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            
            // Both animations hold opacity at 1.0 for 2500 ms, and the end of each starts the
            // other, so the pair keeps looping on the gallery.
            AlphaAnimation animation1 = new AlphaAnimation(1.0f,1.0f);
            animation1.setDuration(2500);
            animation1.setStartOffset(0);
    	    
            AlphaAnimation animation2 = new AlphaAnimation(1.0f,1.0f);
            animation2.setDuration(2500);
            animation2.setStartOffset(0);
            
            animation1.setAnimationListener( new Animation.AnimationListener(){
            	@Override
                public void onAnimationEnd(Animation arg0) {
                    gallery.startAnimation(animation2);
            	}
            	@Override
                public void onAnimationRepeat(Animation arg0) {
                }
                @Override
                public void onAnimationStart(Animation arg0) {
            	}
            });
            
            animation2.setAnimationListener( new Animation.AnimationListener(){
            	@Override
                public void onAnimationEnd(Animation arg0) {
                    gallery.startAnimation(animation1);
            	}
            	@Override
                public void onAnimationRepeat(Animation arg0) {
                }
                @Override
                public void onAnimationStart(Animation arg0) {
            	}
            });
	        

            gallery.startAnimation(animation1);
            
            // advances the gallery selection every 5 seconds
            // Reposts itself every 5000 ms until onDestroy, and the first run is immediate. Each
            // call of setChangeableImage starts another such loop.
            final Runnable r = new Runnable() {
                public void run() 
                {
                	myslideshow();
                    handler.postDelayed(this, 5000);
                }
                
                private void myslideshow(){
                	PicPosition = gallery.getSelectedItemPosition()+1;
                	

                	// Passing the last index wraps to 0. With 4 images the selection runs 0, 1, 2,
                	// 3, 0.
                	if(PicPosition == listUrlImage.size()){PicPosition =0;}
                	// After the wrap above, this branch is taken only when the next index is past
                	// the size, and then the current selection is kept.
                	if(PicPosition >= listUrlImage.size()) {
                		PicPosition = gallery.getSelectedItemPosition();
                	}
                	else {gallery.setSelection(PicPosition);}                	
                	                	
                }
            };
            handler.postDelayed(r, 0);
            
    	}
    }
    
    /**
     * Each sleep call drops any pending message 0 and schedules a new one, so only the latest
     * delay counts; when it fires, handleMessage rebuilds the gallery through setChangeableImage.
     */
    class RefreshHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
        	setChangeableImage();
        }
     
        public void sleep(long delayMillis) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMillis);
        }
	};	
}
