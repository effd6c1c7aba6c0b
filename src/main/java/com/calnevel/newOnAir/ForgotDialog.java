/*
 * Collects a username and email in a dialog, checks them, and sends a forgotten-password request
 * off the main thread. onClick copies both fields into the username and email fields, and the
 * background task reads them from there. SubmitForgot shows a progress dialog, runs processForgot
 * on a worker thread, and hands the parsed reply to afterForgot on the main thread. processForgot
 * sets networkSlow, and afterForgot reads it to pick the failure message when no reply object
 * comes back. The dialog closes itself only when the reply status equals "1", ignoring case.
 */
package com.calnevel.newOnAir;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnevel.newOnAir.object.ResponseObject;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

// dialog for submit forgot password
public class ForgotDialog extends Dialog implements View.OnClickListener {
	
	private UserSingleton user;
	private boolean networkSlow;
	private ProgressDialog progress;
	private Context context;
	private Button btnForgot;
	private String username;
	private String email;

	public ForgotDialog(Context context) {
		super(context);
		// Exceptions during setup are printed and not rethrown, so the dialog is still returned to
		// the caller.
		try{
			this.context = context;
			user = UserSingleton.getInstance();
			// For a logged-in user dismiss is called here, but the constructor still goes on to
			// build the view.
			if(user.isLoggedIn(context)) {
				this.dismiss();
			}
			setContentView(R.layout.forgot_dialog);
			setTitle("Forgot Password");
			btnForgot = (Button) findViewById(R.id.button_forgot);
			btnForgot.setOnClickListener(this);
			networkSlow = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// click listener
	@Override
	public void onClick(View v) {
		boolean error = false;
		EditText textUsername = (EditText) findViewById(R.id.username);
		EditText textEmail = (EditText) findViewById(R.id.email);
		// Kept in fields rather than passed to the task, because processForgot reads them later on
		// the worker thread.
		this.username = textUsername.getText().toString();
		this.email = textEmail.getText().toString();
		// Both values must pass user.notEmpty, and the email must also pass user.validEmail;
		// otherwise a toast explains the problem and error stops the request.
		if(user.notEmpty(username) && user.notEmpty(email)) {
			if(!user.validEmail(email)) {
				makeToast("Invalid email");
				error = true;
			} 
		} else {
			makeToast("Username and email are required");
			error = true;
		}
		
		// submit data
		if(!error) new SubmitForgot().execute();
	}
	
	// process after send forgot
	private void afterForgot(ResponseObject r) {
		// A null result comes from getting no stream or from a reply that cannot be parsed. It
		// is told as a failure and leaves the dialog open.
		if(r != null) {
			makeToast(r.getMessage());
			// Status is compared as a string, and only "1" counts as success. Any other status
			// still shows the server's message but keeps the dialog open for another try.
			if(r.getStatus().equalsIgnoreCase("1")) {
				// successfull remind forgot
				this.dismiss();
			}
		} else
			makeToast(networkSlow ? "Network problem.\nPlease check connection." : "Sending credential failed");
	}
	
	// make toast message
	private void makeToast(String s) {
		// Inflates a custom toast layout so the message shows centred, with a long duration,
		// instead of the platform's default toast.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(s);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	//  process forgot asynchronously
	class SubmitForgot extends AsyncTask<Void, Void, ResponseObject> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and kept in the outer field, so onPostExecute can cancel it once the
			// reply is handled.
			progress = ProgressDialog.show(context, "ON-AIR", "Sending credential...", true);
		}
		
		@Override
		protected ResponseObject doInBackground(Void... params) {
			return processForgot();
		}
	
		@Override
		protected void onPostExecute(ResponseObject result) {
			// An IllegalStateException from cancelling the progress dialog or showing the result
			// is printed and ignored, so the task ends without crashing.
			try {
				progress.cancel();
				afterForgot(result);
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null in two cases that afterForgot tells apart through networkSlow. When
		 * postForgot gives no stream, networkSlow is set true. When the reply fails to parse,
		 * networkSlow stays false.
		 */
		public ResponseObject processForgot() {
			ResponseObject ob = null;
			try {
				XmlPullParser parser = Xml.newPullParser();
				InputStream is = user.postForgot(context, username, email);
				if(is == null) {
					networkSlow = true;
				} else {
					networkSlow= false;
					try {
						// The forgot-password reply is read with the same parser used for the
						// register reply.
						ob = user.parsingRegisterResponse(parser, is);
					} catch (Exception e) {
						// unparsable response is treated as no response
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return ob;
		}
	}
}
