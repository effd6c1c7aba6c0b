/*
 * Shows the list of chat rooms and moves the user into the room they pick. onCreate draws the
 * layout and shows any room array cached in preferences straight away. It then starts
 * DownloadData, which fetches the current array, caches it when it differs and redraws the list
 * through updateTheUi. populateData flattens the JSON array into four parallel lists, and a tapped
 * row reads the same position from them to get the room id and name. A tap either opens a login
 * dialog or runs ChatForceLog, which logs in and joins the room over XMPP before afterPost starts
 * ChatRoomActivity.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.ListAdapterWithIcon;
import com.calnevel.newOnAir.util.OnApi;
import com.calnevel.newOnAir.util.OnData;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	private Context context;
	private Context appContext;
	private String url;
	private String path;
	/**
	 * populateData fills these four lists together, so index i of each belongs to element i of
	 * rooms.
	 */
	private ArrayList<String> listTitle = new ArrayList<String>();
	private ArrayList<String> listUrlImage = new ArrayList<String>();
	private ArrayList<String> listNextUrl = new ArrayList<String>();
	private ArrayList<String> listNextPath = new ArrayList<String>();
	private ProgressBar progressBar;	
	/**
	 * The room array on screen. It is set from the cache in onCreate and replaced by DownloadData
	 * only when the fetched array differs from the cached one.
	 */
	private JSONArray rooms = null;
	private OnData mData = null;
	private OnApi mApi = new OnApi();
	private String KEY_ROOM = "OnAirRoomList";
    /**
     * Holds the running DownloadData task and is set back to null when it finishes, so onStart can
     * tell whether a download was interrupted.
     */
    private AsyncTask<?, ?, ?> mTask = null;
    
    private ChatSingleton chat;
    private UserSingleton user;
    //------------------------------------------------------------------------------
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			context = this;
			appContext=getApplicationContext();
			SmackAndroid.init(context);
			chat=ChatSingleton.getInstance();
			user=UserSingleton.getInstance();
			
			url = "http://tvguide.example/chatrooms.php";
			path="Group Discussion";
			
			mData = new OnData(context);
			
			// The layout must be set before the progress bar and the list views can be looked up.
			showView();
			
			// show loading indicator
    		progressBar = (ProgressBar) findViewById(R.id.progress);
    		progressBar.setVisibility(View.VISIBLE);
    		
    		if(rooms == null) {
	    		// A saved list lets the rooms appear before the network answers; an empty string
	    		// means nothing has been cached yet.
	    		String json_string = mData.getStringPref(KEY_ROOM);
	    		if (!json_string.equalsIgnoreCase("")) {
			        try {
						rooms = new JSONArray(json_string);
						updateTheUi();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
    		}
    		
    		// The download runs even when the cache was shown, so the list is checked against the
    		// server each time the activity is created.
    		apiGetRooms();
			
		} catch(Exception e){
			e.printStackTrace();
		}
    }
   
    public void onStart() {
        super.onStart();
        if (mTask != null && mTask.isCancelled()) apiGetRooms(); // the download cancelled at onStop starts again
        EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onStop() {
        // The download is handed to killAsync when the activity leaves the screen; onStart starts
        // a new one if it ended up cancelled.
        mApi.killAsync(mTask);
    	super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    //---------------------------------------------------------------------------
    private void updateTheUi() {
    	// Hides the spinner, rebuilds the lists from rooms and binds them to the list view, so
    	// rooms must be non-null by this point.
    	if(progressBar != null) progressBar.setVisibility(View.GONE);
    	populateData();
    	showResult();
    }
    //---------------------------------------------------------------------------
    private void apiGetRooms() {
    	try {
    		mTask = new DownloadData().execute(); 
    	}
		catch(Exception e){		
		      e.printStackTrace();
		}	
    }
    //---------------------------------------------------------------------------
    private void populateData() {
    	String title = "", titleUrlImage = "";
    	
    	String nextUrlParam="", nextPathParam="";
    	
    	// Clearing all four lists first stops them from growing across refreshes and keeps their
    	// lengths equal.
    	listUrlImage.clear();
    	listTitle.clear();
    	listNextUrl.clear();
    	listNextPath.clear();
    	
    	// Every element adds exactly one entry to each list, with an empty string for a missing
    	// key. For example, an element with only "t" and "nlu" gives a title, a room id and two
    	// empty strings.
    	if (rooms.length() > 0) {
	    	for(int i=0;i < rooms.length();i++){
				try {
				  JSONObject c = rooms.getJSONObject(i);
				  
				  if (c.has("t")) title = c.getString("t");
				  else title = "";
				  
				  if (c.has("iu")) titleUrlImage = c.getString("iu");
				  else titleUrlImage = "";
				  
				  if (c.has("nlu")) nextUrlParam = c.getString("nlu");
				  else nextUrlParam="";
				  
				  if (c.has("nlp")) nextPathParam = c.getString("nlp");
				  else nextPathParam="";
				  				  
				} catch (JSONException e) {
					  e.printStackTrace();
				}
				// These adds sit outside the try, so a row is still added when reading a field
				// throws; it then carries whatever values the variables already held.
				listTitle.add(title);
	    		listUrlImage.add(titleUrlImage);
	    		listNextUrl.add(nextUrlParam);
	    		listNextPath.add(nextPathParam);
	    	}	
    	}
    }
    //---------------------------------------------------------------------------
    private void showView() {
    	setContentView(R.layout.chat_layout);
    	
    	TextView screenName=null;
    	screenName=(TextView)findViewById(R.id.textHeaderGroupDiscussion);
    	screenName.setText(path);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new layout comes with empty views, so the header and the list adapter are rebuilt
        // from the lists already held.
        showView();
        showResult();
    }
    //---------------------------------------------------------------------------
    private void showResult() {
    	final ListView list = (ListView)findViewById(R.id.listRooms);
    	// The adapter gets only the titles and icon URLs; the room id and name stay in the
    	// activity's lists and are looked up by row position on a tap.
    	ListAdapterWithIcon mAdapterWithIcon = new ListAdapterWithIcon(ChatActivity.this, listTitle, listUrlImage);
    	list.setAdapter(mAdapterWithIcon);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		try{
        			String nextNlu=listNextUrl.get(arg2);
        			String nextNlp=listNextPath.get(arg2);
        			
        			checkUserLogged(nextNlu,nextNlp);
        			
        		}catch(Exception e){
        			e.printStackTrace();
        		}
         	}     	
    	});
    } 
    
    private void checkUserLogged(String roomId,String roomName){
    	// A user who is not logged in gets the login dialog, which is handed the room so it can go
    	// on to it. Otherwise the join starts straight away in the background.
    	if(!user.isLoggedIn(appContext)){
    		LoginDialog loginDialog = new LoginDialog(context);
    		loginDialog.setNext("chatroom");
    		loginDialog.setFrom("chat");
    		loginDialog.setRoomId(roomId);
    		loginDialog.setRoomName(roomName);
    		loginDialog.show();
    	}else{
    		new ChatForceLog().execute(roomId, roomName);	
    	}
    }
    //-------------------------------------------------------------------------    
    class ChatForceLog extends AsyncTask<String, Void, Boolean> {
    	private String roomId,roomName,errMsg;
    	private ProgressDialog progress;

        @Override
        protected void onPreExecute(){
            progress=ProgressDialog.show(context, "ON-AIR", "Logging in...", true);
        }
        
		@Override
		protected Boolean doInBackground(String... params) {
			roomId = params[0];
    		roomName = params[1];
    		errMsg="";
    		
			boolean logOk = false;
			
			try {
				// An existing connection is reused when it is already connected; otherwise the
				// singleton logs in with the stored user name.
				chat.setConnection();
				XMPPConnection con =chat.getConnection();
				String userName = user.getUsername();
		
				if(con==null||!con.isConnected()){
					logOk = chat.login(userName);
				} else {
					logOk = true;
				}
		
				if (logOk) {
					String joinRoom = chat.joinRoom(userName, roomId, roomName);
		
					// Only "success", in any letter case, counts as joined; any other text is kept
					// as the error shown to the user.
					if (!joinRoom.equalsIgnoreCase("success")) {
						logOk = false;
						errMsg=joinRoom;
					} else {
						logOk = true;
					}
				}
			} catch (Exception e) {
				// Any failure during connect, login or join gives false, with the exception
				// message as the error text.
				errMsg=e.getMessage();
				logOk = false;
			}
			
			return logOk;
		}

        @Override
        protected void onPostExecute(final Boolean result){
        	try{
	        	// An IllegalStateException from cancelling the dialog or from afterPost is caught
	        	// and only printed.
	        	progress.cancel();
	    		afterPost(result, roomId, roomName, errMsg);
        	}catch(IllegalStateException e){
        		e.printStackTrace();
        	}      	
        }	
    }    
    
    private void afterPost(boolean result,String roomId,String roomName,String error){
		if(!result) {
			showError(context, "Error", "Cannot join room: "+roomName+"\n"+error);
		}else{
			// ChatRoomActivity reads the room name from the "path" extra; the room id goes in
			// "url".
			Intent intent = new Intent(context,ChatRoomActivity.class);
			intent.putExtra("url",roomId);
			intent.putExtra("path",roomName);
			context.startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
    }
    
    // make dialog alert when network has some issue
  	private void makeDialog() {
  		String titleDialog = "Warning"; // -- Default dialog title --
  	    String messageDialog = "Network problem.\nPlease check connection."; // -- Default dialog message --
  	    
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
    //------------------DOWNLOAD DATA PROCESS--------------------
  	private class DownloadData extends AsyncTask<Void, Void, String> {
  		
        @Override
        protected void onPreExecute() {
        	progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(Void... arg0) {
            try {
            	// Any exception on the way, including a response without a "data" array, falls
            	// through to the empty-string result, and onPostExecute then shows the network
            	// warning.
            	HttpResponse output = mApi.getData(url);
            	JSONObject response = mApi.getJsonObject(output); 
            	JSONArray output_roomlist = response.getJSONArray("data");
            	if (output != null) {
            		String json_new = output_roomlist.toString(); 
                    String json_old = mData.getStringPref(KEY_ROOM);
                    // On the first run the cache is empty, so any list differs, gets stored and
                    // becomes rooms, giving "reload". An identical string gives "stay" and keeps
                    // the rooms loaded from the cache.
                    if(!json_new.equals(json_old)) {
                    	mData.updateStringPref(KEY_ROOM, json_new);
                    	rooms = output_roomlist;
                    	return "reload";
                    } else {
                    	return "stay";
                    }
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        	if(progressBar != null) progressBar.setVisibility(View.GONE);
        	if (result.equalsIgnoreCase("reload")) {
        		// Both outcomes redraw the list; with "stay" it is drawn from the rooms taken from
        		// the cache.
        		updateTheUi();
        	} else if (result.equalsIgnoreCase("stay")) {
        		updateTheUi();
        	} else {
        		makeDialog();
        	}
        	// Clearing the reference marks the download as finished, so onStart does not start it
        	// again.
        	mTask = null;
        }
    }
    
    @Override
    public void onBackPressed() {
		finish();
    }
      
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    private void showError(Context context,String title,String body){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setIcon(android.R.drawable.btn_dialog);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
    }
}
