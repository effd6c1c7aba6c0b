/*
 * Shows the logged-in user's stored profile in editable fields, checks the edits, and sends them
 * to the server off the main thread. onCreate fills the form from UserSingleton. The update button
 * makes onClick read the fields back, validate them, build a UserObject and start SubmitUpdate;
 * the logout control logs the user out and closes the screen. SubmitUpdate shares userObj,
 * password and networkSlow with the activity: processRegister posts the update and sets
 * networkSlow, and onPostExecute hands the parsed reply to afterRegister, which saves it locally
 * on success and shows a message through makeToast.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ResponseObject;
import com.calnevel.newOnAir.object.UserObject;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ProfileActivity extends Activity implements View.OnClickListener {
	private Context context;
	private UserSingleton user;
	private Button btnUpdate;
	private TextView btnLogout;
	private UserObject userObj;
	private ProgressDialog progress;
	/**
	 * Set by processRegister on the background thread and read by afterRegister afterwards, so a
	 * null reply can be told apart: true means no stream came back, false means a stream came back
	 * but could not be parsed.
	 */
	private boolean networkSlow;
	/**
	 * password is set from the form in onClick before SubmitUpdate starts, then sent by
	 * processRegister and saved by afterRegister; it has to be set before the task runs.
	 */
	String username, password, fullname, email, phone, sex, idcard, indovision;
	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	try {  
		context = this;
		user = UserSingleton.getInstance();
		// finish() only asks for the activity to close, so the rest of this block still runs and
		// fills the form.
		if (!user.isLoggedIn(getApplicationContext())) {
			finish();
		}
		
		setContentView(R.layout.profile_layout); 	
		
		EditText textUsername = (EditText)findViewById(R.id.username);
		EditText textPassword = (EditText)findViewById(R.id.password);
		EditText textFullname = (EditText)findViewById(R.id.fullname);
		EditText textEmail = (EditText)findViewById(R.id.email);
		EditText textPhone = (EditText)findViewById(R.id.phone);
		EditText textIdcard = (EditText)findViewById(R.id.idcard);
		EditText textIndovision = (EditText)findViewById(R.id.indovision);
		RadioGroup radioSex = (RadioGroup) findViewById(R.id.sex);
		
		textUsername.setText(user.getUsername());
		textPassword.setText(user.getPassword());
		textFullname.setText(user.getFullname());
		textEmail.setText(user.getEmail());
		textPhone.setText(user.getPhone());
		textIdcard.setText(user.getIdcard());
		textIndovision.setText(user.getIndovision());
		// Any gender other than "female", compared ignoring case, selects the male button.
		if (user.getGender().equalsIgnoreCase("female")){
			radioSex.check(R.id.sex_female);
		}else{
			radioSex.check(R.id.sex_male);
		}
		// The username is shown but cannot be edited, yet onClick still reads it back and requires
		// it to be non-empty.
		textUsername.setFocusable(false);
		textUsername.setClickable(false);
		
		btnUpdate = (Button) findViewById(R.id.button_update);
		btnLogout = (TextView) findViewById(R.id.button_logout);
		
	    btnUpdate.setOnClickListener(this);
	    btnLogout.setOnClickListener(this);
	    
	}catch (Exception e) {		  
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

	public void onClick(View v) {
		// Compares references against the two views stored in onCreate, so only those exact
		// controls trigger an action.
		if (v == btnUpdate) {
			boolean error = false;
			EditText textUsername = (EditText)findViewById(R.id.username);
			EditText textPassword = (EditText)findViewById(R.id.password);
			EditText textFullname = (EditText)findViewById(R.id.fullname);
			EditText textEmail = (EditText)findViewById(R.id.email);
			EditText textPhone = (EditText)findViewById(R.id.phone);
			EditText textIdcard = (EditText)findViewById(R.id.idcard);
			EditText textIndovision = (EditText)findViewById(R.id.indovision);
			RadioGroup radioSex = (RadioGroup) findViewById(R.id.sex);
			
			String username = textUsername.getText().toString();
			password = textPassword.getText().toString();
			String fullname = textFullname.getText().toString();
			String email = textEmail.getText().toString();
			String phone =  textPhone.getText().toString();
			String idcard = textIdcard.getText().toString();
			String indovision = textIndovision.getText().toString();
			String sex = "";
			
			// Each failing check shows its own toast and sets error, so several messages can queue
			// up; the request is sent only if none fail. For example, an empty email shows "All
			// required" and skips the format checks.
			if (user.notEmpty(username) 
					&& user.notEmpty(password) 
					&& user.notEmpty(fullname) 
					&& user.notEmpty(email)
					&& user.notEmpty(phone) 
					&& user.notEmpty(idcard)){
						if (!user.validEmail(email)){
							makeToast("Invalid Email format");
							error = true;
						}
						if (!user.validNumber(phone)){
							makeToast("Invalid Phone number");
							error = true;
						}
						if (!user.validNumber(idcard)){
							makeToast("Invalid Id Card number");
							error = true;
						}
			} else {
				makeToast("All required");
				error = true;
			}
			// The last number field is optional: it is checked only when non-empty.
			if (user.notEmpty(indovision) && !user.validNumber(indovision)){
				makeToast("Invalid Indovision number");
				error = true;
			}
			// getCheckedRadioButtonId returns -1 when no button is checked, which falls to
			// "Invalid Gender".
			int radio = radioSex.getCheckedRadioButtonId();
			if (radio == R.id.sex_male) {
				sex = "male"; 
			}else if (radio == R.id.sex_female){
				sex = "female";
			}else{
				makeToast("Invalid Gender");
				error = true;
			}
			
			if (!error){
				// The password is not part of userObj; it travels separately in the field to
				// postUpdate and saveRegisterData.
				userObj = new UserObject(username, fullname, email, phone, sex, idcard, indovision);
				new SubmitUpdate().execute();
			}
			
			
		}else if (v == btnLogout){
			user.logout(context);
			finish();
		}
	}
	

    class SubmitUpdate extends AsyncTask<Void, Void, ResponseObject> {
    	@Override
		protected void onPreExecute() {
			// Indeterminate dialog, kept in a field so onPostExecute can cancel it.
			progress  = ProgressDialog.show(context, "ON-AIR", "Updating...", true);
		}
    	@Override
		protected ResponseObject doInBackground(Void... params) {
			return processRegister();
		}
    	@Override
		protected void onPostExecute(ResponseObject result) {
			try {
				// The dialog is cancelled before afterRegister so its message is not hidden behind
				// the progress dialog.
				progress.cancel();
				afterRegister(result);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

    	/**
    	 * Returns null in three cases: no stream (networkSlow true), a parse failure (networkSlow
    	 * false), or an IllegalStateException (networkSlow keeps its earlier value).
    	 */
    	public ResponseObject processRegister() {
			try {
					XmlPullParser parser = Xml.newPullParser();
					InputStream is = user.postUpdate(context, userObj, password);
					if (is == null) {
						networkSlow = true;
					} else {
						networkSlow = false;
						try{
							return user.parsingRegisterResponse(parser, is);
						} catch (Exception e2){
							
						}					
					}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return null;
		}
	}   
    
    
    private void afterRegister(ResponseObject response){
    	// A null response, from no stream or a reply that cannot be parsed, is told as a failed
    	// update. Local data is saved only for status "1", but the server's message is shown for
    	// any status.
    	if (response != null){
			if(response.getStatus().equalsIgnoreCase("1")){
				user.saveRegisterData(context, userObj, password);
			} 
			makeToast(response.getMessage());
		} else {
			makeToast(networkSlow ? "Network problem.\nPlease check connection." : "Update failed");
		}
	}
        
    private void makeToast(String message) {
    	LayoutInflater inflater = getLayoutInflater();
    	// A new view is inflated for each message, so every toast carries its own text.
    	View layout = inflater.inflate(R.layout.toast_layout,
    	(ViewGroup) findViewById(R.id.toast_layout_root));

    	TextView text = (TextView) layout.findViewById(R.id.text);
    	text.setText(message);

		// The toast uses the custom layout, is shown centred with no offset, and uses the long
		// duration.
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
    }
	
}
