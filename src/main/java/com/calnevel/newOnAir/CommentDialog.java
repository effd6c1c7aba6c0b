/*
 * A dialog in which a logged-in user types and posts a comment for the programme set through its
 * setters. onClick starts SubmitComment, which posts the text with the user's name, sid and chid
 * through UserSingleton, parses the reply, and reports the outcome in a custom centred toast. When
 * a device id was set, onClick also sends a trace record on a separate task. The setters must run
 * before the user taps the button, since onClick and dismiss read the fields they fill. dismiss
 * casts the owning context according to the from value and calls its onResume, so the opening
 * activity reloads its comments.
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

import com.calnevel.newOnAir.object.Response_Object;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class CommentDialog extends Dialog implements android.view.View.OnClickListener{
	private Button buttonComment;
	private Context context;
	private ProgressDialog progress;
	private String stringComment;
	/**
	 * Written on the worker thread by prosessSubmitcomment and read in onPostExecute to tell a
	 * missing reply apart from a failed parse.
	 */
	private boolean networkSlow = false;
	/**
	 * from and deviceId start empty so the equalsIgnoreCase checks in dismiss and onClick work
	 * even when their setters are never called; the other fields stay null until set.
	 */
	private String sid, chid, from="", deviceId = "", t, st, ch;
	private UserSingleton user;

	public CommentDialog(Context context) {
		super(context);
		try{
			user = UserSingleton.getInstance();
			// This dismiss runs before any setter, so from is still empty, no activity is
			// reloaded, and only super.dismiss runs.
			if(user.isLoggedIn(context)==false){
				dismiss();
			}	
			setContentView(R.layout.comment_dialog);
			setTitle("Comment");
			this.context = context;
			buttonComment = (Button) findViewById(R.id.button_comment);
			buttonComment.setOnClickListener(this);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The dialog is dismissed right after the task starts, so the progress dialog and toast appear
	 * after it closes. On success onPostExecute calls dismiss again, which starts a second reload
	 * of the activity.
	 */
	@Override
	public void onClick(View v) {
		EditText txtComment = (EditText) findViewById(R.id.txtComment);
		stringComment = txtComment.getText().toString();
		if(user.notEmpty(stringComment)==true){
			new SubmitComment().execute();
			try{
				// The trace uses share id "4", with t, ch and st as title, channel and datetime.
				// CommentNotraceActivity never sets a device id, so its comments send no trace.
				if(!deviceId.equalsIgnoreCase("")){
				traceRecord(deviceId, "4", t, ch, st);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			dismiss();
		}else{
			makeToast("Comment is required");
		}
	}

	
	@Override
    public void dismiss() {
        // let the opening activity reload its comment list
        if(from.equalsIgnoreCase("watchnow")){
        	// from must name the activity that created the dialog, or this cast throws
        	// ClassCastException.
        	CommentActivity commentActivty = (CommentActivity) context;
        	commentActivty.onResume();
        }else if(from.equalsIgnoreCase("schedule")){
        	CommentNotraceActivity commentActivty = (CommentNotraceActivity) context;
        	commentActivty.onResume();
        }
        super.dismiss();
    }
	
	class SubmitComment extends AsyncTask<Void, Void, Response_Object>{
		@Override
    	protected void onPreExecute(){
			// An indeterminate progress dialog shown on the stored context; onPostExecute cancels
			// it before reporting.
			progress=  ProgressDialog.show(context, "ON-AIR", "Sending comment...", true);  
         }
        
    	@Override
        protected Response_Object doInBackground(Void... params) {
    		return prosessSubmitcomment();  
        } 
        
    	@Override
        protected void onPostExecute(Response_Object result) {
    		try{
           progress.cancel();
            if(networkSlow == true){
            	makeToast("Network problem.\nPlease check connection.");
            }else{            	
            	// A null result with networkSlow false, from a failed parse, counts as a failed
            	// submission.
            	if(result != null && result.getStatus().toString().equalsIgnoreCase("1")){
   				makeToast("Comment submitted succesfuly");
   				dismiss();
   			}else{
   				makeToast("Comment submission failed");
   			}
            }
    		}catch(Exception e){
    			
    		}
         }
	}
	
	/**
	 * Returns null in two cases: a missing stream, with networkSlow set true, or a parse or state
	 * failure, with networkSlow false. onPostExecute tells them apart by the flag.
	 */
	private Response_Object prosessSubmitcomment(){
		try{
			XmlPullParser parser = Xml.newPullParser();
			InputStream is = user.postComment(context, user.getUsername(), stringComment, sid, chid); 
			if (is == null){
				networkSlow = true;
				return null;
			}else{
				try{
					networkSlow = false;
					return user.parsingCommentResponse(parser, is);
				}catch(Exception e){
		    		return null;
				}
			}
		}catch(IllegalStateException e){
    		e.printStackTrace();
    		return null;
    	}
	}
	
	/**
	 * Inflates toast_layout using the dialog's own toast_layout_root as parent, then shows it
	 * centred for the long duration through the stored context.
	 */
	private void makeToast(String s){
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

	/**
	 * Only hands the five values to SendTrace, so the HTTP post runs off the UI thread.
	 */
	public void traceRecord(String deviceID, String shareID, String title, String channel, String datetime){
    	new SendTrace().execute(deviceID, shareID, title, channel, datetime);
    }
    
    
    /**
     * The arguments go under the form keys px, sid, title, channel and datetime. The field order
     * follows Hashtable iteration, not the order of the puts.
     */
    public void sendingTrace(String deviceID, String shareID, String title, String channel, String datetime){
    	Hashtable<String, String> hash = new Hashtable<String, String>();
    	hash.put("px", deviceID);
    	// Under the sid key this request sends shareID, which is "4" from onClick, not the
    	// programme's sid field.
    	hash.put("sid", shareID);
    	hash.put("title", title);
    	hash.put("channel", channel);
    	hash.put("datetime", datetime);
    	String urlTrace = "http://tvguide.example/insert_track_share.php";
    	
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(urlTrace);
    	try {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	        Iterator it; 
	        
	        Set set = hash.entrySet();
	        it = set.iterator();
	        while(it.hasNext()){
	        	Map.Entry entry = (Map.Entry) it.next();
	        	nameValuePairs.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
	        }
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	       
	        
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        response.getStatusLine().getStatusCode();

	        
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
    }
    
    /**
     * Expects exactly five strings, in the order traceRecord passes them.
     */
    class SendTrace extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {
        	sendingTrace(params[0], params[1], params[2], params[3], params[4]);
           return null;
        }
    }
}
