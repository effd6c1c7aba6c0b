/*
 * Dialog that takes a user name and password, logs in to the chat server and joins the room given
 * through setRoomId and setRoomName. Pressing the login button checks the two fields and starts
 * ChatLogin, which logs in and joins in the background. It then either closes the dialog and opens
 * ChatRoomActivity or shows an error.
 */
package com.calnevel.newOnAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class ChatLoginDialog extends Dialog implements android.view.View.OnClickListener {
	private Context chatActivity;
	private ProgressBar bar;
	/**
	 * Set these through the setters before the login button is pressed; both go to joinRoom and to
	 * ChatRoomActivity as extras.
	 */
	public String roomId,roomName;
	private ChatSingleton chat;
	
	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public ChatLoginDialog(Context context) {
		super(context);
		
		chatActivity = context;
		
		chat  = ChatSingleton.getInstance();
    	// The singleton's connection is prepared when the dialog is built, ahead of any login.
    	chat.setConnection();
	}

	@Override
    protected void onStart() {
        super.onStart();
        // The layout is set in onStart, so it is set again and the button wired again each time
        // the dialog starts.
        setContentView(R.layout.chat_login_dialog);
        setTitle("Chat Login");
      
        Button b = (Button) findViewById(R.id.button_login);
        b.setOnClickListener(this);
    }

    public void onClick(View arg0) {
    	try {
    		String userName=getText(R.id.username);
    		String pass=getText(R.id.password);
    		
    		// Input made only of spaces counts as empty, and then no login task is started.
    		if(userName==null||userName.trim().equals("")||pass==null||pass.trim().equals("")){
    			showError(chatActivity, "Error", "Empty user or password"); 	
    		}else{
    			new ChatLogin(chatActivity).execute();
    		}
    		 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private String getText(int id) {
    	EditText x = (EditText) findViewById(id);
		return x.getText().toString();
    }
    
    private class ChatLogin extends AsyncTask<Void, Void, Integer>{
    	private Context cx;
   	    
   	    public Context getCx() {
			return cx;
		}
		public void setCx(Context cx) {
			this.cx = cx;
		}
		
		public ChatLogin(Context cx){
			setCx(cx);
		}

		@Override
        protected void onPreExecute() {
			bar = (ProgressBar)findViewById(R.id.progressBar);
			bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
        	String userName=getText(R.id.username);
    		String pass=getText(R.id.password);
    		
    		boolean logOk = false;
    		
    		try {
    			// A thrown exception leaves logOk false, so the task returns 0 and no join is
    			// tried.
    			logOk = chat.login(userName, pass);
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.v("LOG","LOGIN");
    		}
			
			if (!logOk) {
				return 0;
			} else {
				String joinRoom="";
				try{
					joinRoom = chat.joinRoom(userName, roomId, roomName);
				}catch(Exception e){
					e.printStackTrace();
					Log.v("LOG","JOIN");
					
				}
			
				// Only a join result of "success", in any letter case, gives 1; an exception
				// during the join leaves the empty string and so gives 0.
				if(!joinRoom.equalsIgnoreCase("success")){
					return 0;
				}else{
					return 1;
				}
			}
        }

        @Override
        protected void onPostExecute(Integer result) {
        	bar.setVisibility(View.INVISIBLE);
        	
    		if(result==1){
    			// The dialog is dismissed only on success; on failure it stays open so the user
    			// can try again.
    			dismiss();
    			
    			Intent intent = new Intent(cx,ChatRoomActivity.class);
    			intent.putExtra("url",roomId);
    			intent.putExtra("path",roomName);
    			cx.startActivity(intent);
    		} else {
    			showError(cx, "Error", "Cannot Connect XMPP");
    		}
        }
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
