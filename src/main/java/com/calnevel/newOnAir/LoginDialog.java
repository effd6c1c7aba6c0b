/*
 * Collects a username and password, posts them off the main thread, and on success saves the user
 * and carries on to the step named by next. SubmitLogin runs processLogin in the background and
 * hands its result to afterLogin, which may call launchSomething. For a "chatroom" step,
 * ChatForceLog connects or logs in to chat and joins the room, and afterPost then opens it. Each
 * setter copies its value into this dialog and into registerDialog, so switching to registration
 * keeps the same follow-up step and parameters. The progress field holds whichever progress dialog
 * is currently showing.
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
import android.widget.TextView;
import android.widget.Toast;

import com.calnevel.newOnAir.object.UserObject;

import java.io.InputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.xmlpull.v1.XmlPullParser;

public class LoginDialog extends Dialog implements android.view.View.OnClickListener {
	
	private UserSingleton user;
	private ChatSingleton chat;
	
	/**
	 * An empty next means a successful login only dismisses the dialog. It must not be null,
	 * because afterLogin calls equalsIgnoreCase on it.
	 */
	private String next = "";
	private String t, st, ch, sid, chid, deviceId, from, message, nlu, nlp, roomId, roomName;
	private boolean my;
	
	private RegisterDialog registerDialog;
	private ForgotDialog forgotDialog;
	private Context context;
	
	private String username, password;
	private Button btnLogin;
	private TextView btnRegister, btnForgot;
	
	/**
	 * Written by the background task and read in afterLogin to choose the failure message. It is
	 * true only when postLogin returned no stream.
	 */
	private boolean networkSlow;
	private ProgressDialog progress;
	
	public LoginDialog(Context context_) {
		super(context_);
		try {
			user = UserSingleton.getInstance();
			chat = ChatSingleton.getInstance();
			
			if(user.isLoggedIn(context_))
				this.dismiss();
			
			setContentView(R.layout.login_dialog);
			setTitle("Login");
			context = context_;
			
			registerDialog = new RegisterDialog(context);
			forgotDialog = new ForgotDialog(context);
			
			btnLogin = (Button) findViewById(R.id.button_login);
			btnRegister = (TextView) findViewById(R.id.button_register);
			btnForgot = (TextView) findViewById(R.id.button_forgot);

			btnLogin.setOnClickListener(this);
			btnRegister.setOnClickListener(this);
			btnForgot.setOnClickListener(this);
			
			networkSlow = false;
		} catch(Exception ex) {
		}
	}
	
	public String getNext() {
		return next;
	}
	
	/**
	 * Each setter below follows this pattern: store the value, then forward it to registerDialog.
	 */
	public void setNext(String next_) {
		next = next_;
		registerDialog.setNext(next_);
	}
	
	public String getT() {
		return t;
	}
	
	public void setT(String t_) {
		t = t_;
		registerDialog.setT(t_);
	}
	
	public String getSt() {
		return st;
	}
	
	public void setSt(String st_) {
		st = st_;
		registerDialog.setSt(st_);
	}
	
	public String getCh() {
		return ch;
	}
	
	public void setCh(String ch_) {
		ch = ch_;
		registerDialog.setCh(ch_);
	}
	
	public String getSid() {
		return sid;
	}
	
	public void setSid(String sid_) {
		sid = sid_;
		registerDialog.setSid(sid_);
	}
	
	public String getChid() {
		return chid;
	}
	
	public void setChid(String chid_) {
		chid = chid_;
		registerDialog.setChid(chid_);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId_) {
		deviceId = deviceId_;
		registerDialog.setDeviceId(deviceId_);
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from_) {
		from = from_;
		registerDialog.setFrom(from_);
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message_) {
		message = message_;
		registerDialog.setMessage(message_);
	}
	
	public String getNlu() {
		return nlu;
	}
	
	public void setNlu(String nlu_) {
		nlu = nlu_;
		registerDialog.setNlu(nlu_);
	}
	
	public String getNlp() {
		return nlp;
	}
	
	public void setNlp(String nlp_) {
		nlp = nlp_;
		registerDialog.setNlp(nlp_);
	}
	
	public boolean isMy() {
		return my;
	}
	
	public void setMy(boolean my_) {
		my = my_;
		registerDialog.setMy(my_);
	}
	
	public String getRoomId() {
		return roomId;
	}
	
	public void setRoomId(String roomId_) {
		roomId = roomId_;
		registerDialog.setRoomId(roomId_);
	}
	
	public String getRoomName() {
		return roomName;
	}
	
	public void setRoomName(String roomName_) {
		roomName = roomName_;
		registerDialog.setRoomName(roomName_);
	}
	
	@Override
	public void onClick(View v) {
		if(v == btnLogin) {
			
			EditText textUsername = (EditText) findViewById(R.id.username);
			EditText textPassword = (EditText) findViewById(R.id.password);

			username = textUsername.getText().toString();
			password = textPassword.getText().toString();
			
			boolean wrong = false;

			// What counts as filled is decided by user.notEmpty. If either field fails, one toast
			// is shown and no request is sent.
			if (!user.notEmpty(username) || !user.notEmpty(password)) {
				makeToast("Username and password are required");
				wrong = true;
			}
			
			if (!wrong) {
				SubmitLogin loginTask = new SubmitLogin();
				loginTask.execute();
			}
		} else if(v == btnRegister) {
			this.dismiss();
			registerDialog.show();
		} else if(v == btnForgot) {
			this.dismiss();
			forgotDialog.show();
		}
	}
	
	class SubmitLogin extends AsyncTask<Void, Void, UserObject> {

		@Override
		protected void onPreExecute() {
			// The progress dialog is indeterminate and is cancelled in onPostExecute before the
			// result is handled.
			progress = ProgressDialog.show(context, "ON-AIR","Logging in...", true);
		}
		
		@Override
		protected UserObject doInBackground(Void... arg0) {
			return processLogin();
		}

		@Override
		protected void onPostExecute(UserObject result) {
			try {
				progress.cancel();
				afterLogin(result);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
		
		/**
		 * Returns null in two cases: when no stream comes back, which also sets networkSlow, or
		 * when parsing throws. Otherwise it returns whatever parsingLoginResponse produced.
		 */
		private UserObject processLogin() {
			UserObject response = null;
			try {
				XmlPullParser parser = Xml.newPullParser();
				InputStream in = user.postLogin(context, username, password);
				if (in == null) {
					networkSlow = true;
				} else {
					networkSlow = false;
					try {
						response = user.parsingLoginResponse(parser, in);
					} catch (Exception e) {
					}
				}

			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}		
			return response;
		}
	}
	
	private void afterLogin(UserObject result) {
		// A null result, from no stream or a reply that cannot be parsed, is told as a failed login.
		if(result != null) {			
			// A parsed reply with an empty username counts as wrong credentials. A non-empty one
			// is saved together with the typed password before any next step; for example, next
			// "profile" then opens ProfileActivity.
			if(!result.getUsername().equalsIgnoreCase(""))  {
				user.saveRegisterData(context, result, password);
				makeToast("Login successful");
				LoginDialog.this.dismiss();
				if(!next.equalsIgnoreCase("")) {
					launchSomething(next);
				}
			}
			else makeToast("Wrong username or password");
		} else
			makeToast(networkSlow ? "Network problem.\nPlease check connection." : "Login failed");
	}
	
	/**
	 * Matches next without regard to case, and any other value does nothing. "comment" passes the
	 * full set, including t, st and deviceId, while "commentnotrace" passes only from, chid and
	 * sid. "collect_win" and "my_badges" both open BadgeMyActivity with nlu, nlp and my.
	 */
	private void launchSomething(String next) {
		if(next.equalsIgnoreCase("profile")) {
			Intent intent = new Intent(context, ProfileActivity.class);
			context.startActivity(intent);
		} else if(next.equalsIgnoreCase("comment")) {
			CommentDialog comment = new CommentDialog(context);
			comment.setFrom(from);
			comment.setCh(ch);
			comment.setT(t);
			comment.setSt(st);
			comment.setChid(chid);
			comment.setSid(sid);
			comment.setDeviceId(deviceId);
			comment.show();
		} else if(next.equalsIgnoreCase("commentnotrace")) {
			CommentDialog comment = new CommentDialog(context);
			comment.setFrom(from);
			comment.setChid(chid);
			comment.setSid(sid);
			comment.show();
		} else if(next.equalsIgnoreCase("collect_win")) {
			Intent intent = new Intent(context, BadgeMyActivity.class);
			intent.putExtra("nlu", nlu);
			intent.putExtra("nlp", nlp);
			intent.putExtra("my", my);
			context.startActivity(intent);
		} else if(next.equalsIgnoreCase("my_badges")) {
			Intent intent = new Intent(context, BadgeMyActivity.class);
			intent.putExtra("nlu", nlu);
			intent.putExtra("nlp", nlp);
			intent.putExtra("my", my);
			context.startActivity(intent);
		} else if(next.equalsIgnoreCase("chatroom")) {
			ChatForceLog cfl = new ChatForceLog();
			cfl.execute();
		}
	}
	
	class ChatForceLog extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {			
			progress = ProgressDialog.show(context, "ON-AIR","Logging in...", true);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// An already connected connection skips chat.login. In either case joinRoom must
			// answer "success" in any letter case for true. Example: the connection is null, login
			// returns true, and joinRoom returns "SUCCESS", so the result is true. Any exception
			// yields false.
			Boolean result = null;
			try {
				chat.setConnection();
				XMPPConnection connection = chat.getConnection();
				boolean flag = false;

				if (connection != null
						&& connection.isConnected()) {
					flag = true;
				} else {
					flag = chat.login(username);
				}
				if (flag) {
					String ok = chat.joinRoom(username,
							roomId, roomName);
					if (ok.equalsIgnoreCase("success")) {
						flag = true;
					} else {
						flag = false;
					}
				}
				result = flag;
			} catch(final Exception ex) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						makeToast(ex.getMessage()); // a toast is made on the main thread only
					}
				});
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				progress.cancel();
				afterPost(result);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}
	
	/**
	 * On false the room name is shown in a toast. On true, ChatRoomActivity receives roomId as
	 * "url" and roomName as "path".
	 */
	private void afterPost(boolean result) {
		if (!result) {
			makeToast("Cannot join room: " + roomName);
		} else {
			Intent i = new Intent(context, ChatRoomActivity.class);
			i.putExtra("url", roomId);
			i.putExtra("path", roomName);
			context.startActivity(i);
		}
	}
	
	/**
	 * Shows msg in the custom toast layout, centred, for the long duration.
	 */
	private void makeToast(String msg) {
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(msg);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

}
