/*
 * Collects registration details in a dialog, checks them on the device, posts them on a background
 * task and, once the server answers with status "1", saves the data and optionally continues to a
 * follow-up screen named by the next field. onClick validates every field and, only when no check
 * failed, builds userObj and starts SubmitRegister, whose onPostExecute hands the parsed response
 * to afterRegister. Callers set next and the context fields that action needs (from, ch, chid,
 * roomId and the rest) through the setters before the user submits, because launchSomething reads
 * them only after a successful registration. The chatroom action runs ChatForceLog, which logs in
 * and joins roomId, and afterPost then opens the room. Both tasks share the progress field,
 * showing it in onPreExecute and cancelling it in onPostExecute.
 */
package com.calnevel.newOnAir;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnevel.newOnAir.object.ResponseObject;
import com.calnevel.newOnAir.object.UserObject;

import java.io.InputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.xmlpull.v1.XmlPullParser;

public class RegisterDialog extends Dialog implements android.view.View.OnClickListener {

	private UserSingleton user;
	private ChatSingleton chat;
	private ProgressDialog progress;
	private Context context;
	private Button btnRegister;
	
	private String username;
	private String password;
	private String roomId;
	private String roomName;
	/**
	 * Built in onClick, sent by SubmitRegister and saved in afterRegister; the password is not
	 * part of it, so it travels beside it in the password field.
	 */
	private UserObject userObj;
	/**
	 * Written by processRegister on the background thread and read in afterRegister on the main
	 * thread to tell a missing network answer from an unusable one.
	 */
	private boolean networkSlow;
	
	/**
	 * An empty string means no follow-up after registering; afterRegister calls equalsIgnoreCase
	 * on it, so setNext must not be given null.
	 */
	private String next = "";
	private String from;
	private String message;
	private String ch;
	private String st;
	private String chid;
	private String sid;
	private String t;
	private String deviceId;
	
	private String nlu;
	private String nlp;
	private boolean my;
	
	public String getNext() {
		return next;
	}
	public void setNext(String next) {
		this.next = next;
	}
	public String getT() {
		return t;
	}
	public void setT(String t) {
		this.t = t;
	}
	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}
	public String getCh() {
		return ch;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getNlu() {
		return nlu;
	}
	public void setNlu(String nlu) {
		this.nlu = nlu;
	}
	public String getNlp() {
		return nlp;
	}
	public void setNlp(String nlp) {
		this.nlp = nlp;
	}
	public boolean isMy() {
		return my;
	}
	public void setMy(boolean my) {
		this.my = my;
	}
	
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	
	public RegisterDialog(Context context) {
		super(context);
		try {
			user = UserSingleton.getInstance();
			chat = ChatSingleton.getInstance();
			if ( user.isLoggedIn(context) ) {
				dismiss();
			}
			this.context = context;
			setContentView(R.layout.register_dialog);
			setTitle("Register");
			btnRegister = (Button) findViewById(R.id.button_register);
			// The dialog is its own listener and only the register button is wired, so onClick
			// treats every call as a submit.
			btnRegister.setOnClickListener(this);
		} catch(Exception e) {
		}		
	}
	
	@Override
	public void onClick(View v) {
		// Checks do not stop at the first failure: each failing check shows its own toast and sets
		// this flag, so one submit can queue several messages.
		boolean error = false;
		EditText textUsername = (EditText) findViewById(R.id.username);
		EditText textPassword = (EditText) findViewById(R.id.password);
		EditText textFullname = (EditText) findViewById(R.id.fullname);
		EditText textEmail = (EditText) findViewById(R.id.email);
		EditText textPhone = (EditText) findViewById(R.id.phone);
		EditText textIdcard = (EditText) findViewById(R.id.idcard);
		EditText textIndovision = (EditText) findViewById(R.id.indovision);
		RadioGroup radioSex = (RadioGroup)findViewById(R.id.sex);
		
		this.username = textUsername.getText().toString();
		this.password = textPassword.getText().toString();
		String fullname = textFullname.getText().toString();
		String email = textEmail.getText().toString();
		String phone = textPhone.getText().toString();
		String idcard = textIdcard.getText().toString();
		String indovision = textIndovision.getText().toString();
		String sex = "";

		// Username, password, full name, email, phone and id card are required; if any is empty,
		// only "All required" is shown and the format checks below are skipped.
		if ( user.notEmpty(this.username) && user.notEmpty(this.password) && user.notEmpty(fullname) && user.notEmpty(email)
				&& user.notEmpty(phone) && user.notEmpty(idcard) ) {
			if ( !user.validEmail(email) ) {
				this.makeToast("Invalid Email format");
				error = true;
			}
			if ( !user.validNumber(phone) ) {
				this.makeToast("Invalid Phone number");
				error = true;
			}
			if ( !user.validNumber(idcard) ) {
				this.makeToast("Invalid Id Card number");
				error = true;
			}
		} else {
			this.makeToast("All required");
			error = true;
		}
		// This number is optional and checked only when filled in, and the check runs even when
		// the required fields already failed.
		if ( user.notEmpty(indovision) ) {
			if ( !user.validNumber(indovision) ) {
				this.makeToast("Invalid Indovision number");
				error = true;
			}
		}
		// When no radio button is selected the id is -1, which matches neither option and reports
		// "Invalid Gender".
		int radio = radioSex.getCheckedRadioButtonId();
		if (radio == R.id.sex_male) {
			sex = "male";
		} else if (radio == R.id.sex_female) {
			sex = "female";
		} else {
			this.makeToast("Invalid Gender");
			error = true;
		}
		
		if ( !error ) {
			userObj = new UserObject(this.username, fullname, email, phone, sex, idcard, indovision);
			// The task reads username, password and userObj from the fields rather than taking
			// parameters.
			new SubmitRegister().execute();
		}
	}
	
	private void afterRegister(ResponseObject response) {
		if (response != null) {
			// Only the status "1" counts as success; any other status shows the server's own
			// message and keeps the dialog open for another try.
			if ( response.getStatus().equalsIgnoreCase("1") ) {
				user.saveRegisterData(context, userObj, password);
				this.makeToast("Register successful");
				// The dialog is closed before the follow-up starts; launchSomething works through
				// context, not through this dialog.
				this.dismiss();
				
				if ( !next.equalsIgnoreCase("") ) {
					launchSomething(next);
				}
			} else {
				this.makeToast(response.getMessage());
			}
		} else {
			this.makeToast(networkSlow ? "Network problem.\nPlease check connection." : "Register failed");
		}
	}

	/**
	 * Matches the action case-insensitively, and an unknown action does nothing. "comment" passes
	 * all the trace fields to CommentDialog, "commentnotrace" only from, chid and sid;
	 * "collect_win" and "my_badges" open the same activity with the same extras.
	 */
	private void launchSomething(String action) {
		if ( action.equalsIgnoreCase("profile") ) {
			Intent intent = new Intent(context, ProfileActivity.class);
			context.startActivity(intent);
		} else if ( action.equalsIgnoreCase("comment") ) {
			CommentDialog commentDialog = new CommentDialog(context);
			commentDialog.setFrom(from);
			commentDialog.setCh(ch);
			commentDialog.setT(t);
			commentDialog.setSt(st);
			commentDialog.setChid(chid);
			commentDialog.setSid(sid);
			commentDialog.setDeviceId(deviceId);
			commentDialog.show();
		} else if ( action.equalsIgnoreCase("commentnotrace") ) {
			CommentDialog commentDialog = new CommentDialog(context);
			commentDialog.setFrom(from);
			commentDialog.setChid(chid);
			commentDialog.setSid(sid);
			commentDialog.show();
		} else if ( action.equalsIgnoreCase("collect_win") ) {
			Intent intent = new Intent(context, BadgeMyActivity.class);
			intent.putExtra("nlu", nlu);
			intent.putExtra("nlp", nlp);
			intent.putExtra("my", my);
			context.startActivity(intent);
		} else if ( action.equalsIgnoreCase("my_badges") ) {
			Intent intent = new Intent(context, BadgeMyActivity.class);
			intent.putExtra("nlu", nlu);
			intent.putExtra("nlp", nlp);
			intent.putExtra("my", my);
			context.startActivity(intent);
		} else if ( action.equalsIgnoreCase("chatroom") ) {
			new ChatForceLog().execute();
		}
	}
	
	/**
	 * A false result comes from a failed login, a failed join or an exception in ChatForceLog.
	 */
	private void afterPost(boolean result) {
		if ( !result ) {
			this.makeToast("Cannot join room: " + roomName);
		} else {
			Intent intent = new Intent(context, ChatRoomActivity.class);
			intent.putExtra("url", roomId);
			intent.putExtra("path", roomName);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Reuses the chat connection when it is already connected, otherwise logs in with the
	 * registered username, and only then joins roomId under roomName.
	 */
	class ChatForceLog extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(context, "ON-AIR", "Logging in...", true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				boolean state;
				chat.setConnection();
				XMPPConnection con = chat.getConnection();
				if ( con != null && con.isConnected() ) {
					state = true;
				} else {
					state = chat.login(username);
				}
				
				if ( state ) {
					// The join counts as successful only when joinRoom returns the text "success"
					// in any letter case.
					state = chat.joinRoom(username, roomId, roomName).equalsIgnoreCase("success") ? true : false;
				}
				return state;
			} catch (final Exception e) {
				// After the toast is posted the task still returns false, so afterPost also shows
				// "Cannot join room".
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						makeToast(e.getMessage()); // a toast is made on the main thread only
					}
				});
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// An IllegalStateException from cancelling the progress dialog or from the
				// follow-up is only logged, and the result then goes unreported.
				progress.cancel();
				afterPost(result);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} 
		}
	}
	
	class SubmitRegister extends AsyncTask<Void, Void, ResponseObject> {

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(context, "ON-AIR", "Registering...", true);
		}

		@Override
		protected ResponseObject doInBackground(Void... params) {
			return processRegister();
		}

		@Override
		protected void onPostExecute(ResponseObject result) {
			try { 
				progress.cancel();
				afterRegister(result);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} 
	    }
		
		/**
		 * Returns null in two cases that afterRegister reports differently: no stream from
		 * postRegister sets networkSlow and gives the network message, while a stream that fails
		 * to parse leaves networkSlow false and gives "Register failed".
		 */
		public ResponseObject processRegister() {
			try {
				XmlPullParser parser = Xml.newPullParser();
				InputStream source = user.postRegister(context, userObj, password);
				if ( source == null ) {
					networkSlow = true;
				} else {
					networkSlow = false;
					try {
						return user.parsingRegisterResponse(parser, source);
					} catch(Exception e) {
					}	
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return null;
		}				
	}

	/**
	 * Inflates the custom toast layout, puts the text in it and shows it centred for the long
	 * duration; it touches views, so it is called on the main thread.
	 */
	private void makeToast(String msg) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
