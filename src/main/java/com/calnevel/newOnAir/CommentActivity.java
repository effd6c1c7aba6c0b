/*
 * Shows the comment list for one programme, chosen by the sid and chid intent extras, and lets the
 * user add a comment. onCreate builds the view and starts DownloadData. On a worker thread it
 * posts sid and chid to the read_comment endpoint, caches the raw reply through OnData and parses
 * it into listArrayComment. Its onPostExecute either shows a network warning or binds that list
 * through showResult, with the networkSlow flag carrying the outcome across threads. Every resume
 * after the first downloads again, and CommentDialog.dismiss calls onResume directly, so closing
 * the comment dialog refreshes the list.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.object.ObjectReadComment;
import com.calnevel.newOnAir.parse.ParsingReadComment;
import com.calnevel.newOnAir.util.DeviceID;
import com.calnevel.newOnAir.util.GetInputStream;
import com.calnevel.newOnAir.util.GetStringFromInputStream;
import com.calnevel.newOnAir.util.OnData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommentActivity extends Activity{
	/**
	 * Copied from the intent extras in onCreate. ch, t and st are only forwarded to the comment or
	 * login dialog, while sid and chid also form the download request and its cache key.
	 */
	private String chid, ch, sid, t, st;	
	private ListView list;
	private ProgressBar bar;
	private ListAdapterCostumize myAdapter;
	private ArrayList<ObjectReadComment> listArrayComment;
	/**
	 * Written on the worker thread by processsreadcomment and read in onPostExecute. It is true
	 * only when no stream came back, so a reply that fails to parse leaves it false.
	 */
	public boolean networkSlow;
	private UserSingleton user;
	private boolean resumed = false;
	
	 /**
	  * With no extras bundle all five ids stay null and the download still starts with them. Any
	  * exception is printed and the activity stays open.
	  */
	 public void onCreate(Bundle savedInstanceState) {
		    	super.onCreate(savedInstanceState);
		    	try{
		    		user = UserSingleton.getInstance();
		    		
		    		Bundle b = getIntent().getExtras(); 
			    	if (b != null){
			    		sid = b.getString("sid");
			    		chid = b.getString("chid");
			    		t = b.getString("t");
			    		ch = b.getString("ch");
			    		st = b.getString("st");
			    		
			    	}
			    	showView();
		        new DownloadData().execute();
		    	}catch(Exception e){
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

	 /**
	  * Inflating the layout replaces the ListView, so list is looked up again here. The new view
	  * has no adapter until showResult runs, which is why onConfigurationChanged calls it next.
	  */
	 private void showView(){
			try{
			setContentView(R.layout.comments_layout);
		    list = (ListView) findViewById(R.id.listComment);
		    TextView txtTitle = (TextView) findViewById(R.id.textHeaderViewComment);
			txtTitle.setText("Comments");
			ImageButton buttonAddComment = (ImageButton) findViewById(R.id.buttonGiveComment);
			buttonAddComment.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showCommentBox();
				}
			});
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
	 
	 /**
	  * Both branches give the dialog the same programme fields and a device id. The from value
	  * "watchnow" is what CommentDialog.dismiss uses to cast its context back to CommentActivity,
	  * so these dialogs must be opened from this activity.
	  */
	 private void showCommentBox(){
		 try{
				if(user.isLoggedIn(getApplicationContext()) == true){
					CommentDialog commentDialog = new CommentDialog	(CommentActivity.this);
					commentDialog.setFrom("watchnow");
					commentDialog.setCh(ch);
					commentDialog.setT(t);
					commentDialog.setSt(st);
					commentDialog.setChid(chid);
					commentDialog.setSid(sid);
					DeviceID deviceIDObj = new DeviceID(CommentActivity.this);
					commentDialog.setDeviceId(deviceIDObj.getDeviceID());
					commentDialog.show();
				}else{
					LoginDialog loginDialog = new LoginDialog(CommentActivity.this);
					loginDialog.setNext("comment");
					loginDialog.setFrom("watchnow");
					loginDialog.setCh(ch);
					loginDialog.setT(t);
					loginDialog.setSt(st);
					loginDialog.setChid(chid);
					loginDialog.setSid(sid);
					DeviceID deviceIDObj = new DeviceID(CommentActivity.this);
					loginDialog.setDeviceId(deviceIDObj.getDeviceID());
					loginDialog.show();
				}	
			}catch(Exception e){
				e.printStackTrace();
			}	
	 }
	  
	    @Override
	    protected void onResume() {  
	        super.onResume();  	
	        // the first resume follows onCreate, which already started a download
	        if (!resumed){
	        	resumed = true;
	        }
	        else{
	        	// Later resumes, including the direct call from CommentDialog.dismiss, start a
	        	// fresh download so the list shows newly posted comments.
	        	new DownloadData().execute();
	        }
	    }

	    @Override
	    public void onPause() {  
	        super.onPause();	
	    }

	    @Override 
	    public void onDestroy() {
	        super.onDestroy();	
	    }

	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        // The rebuilt layout has a new progress bar, and bar now points to it, so a
	        // DownloadData still running hides this bar when it finishes. showResult rebinds
	        // whatever listArrayComment holds; if that is still null, getCount gives zero rows.
	        super.onConfigurationChanged(newConfig);           
	        showView();
	        bar = (ProgressBar)findViewById(R.id.progress);
	        bar.setVisibility(View.INVISIBLE);
	        showResult();
	    }

	/**
	 * Runs on the DownloadData worker thread. A parse exception is dropped after networkSlow was
	 * set false, and listArrayComment keeps its previous value, so onPostExecute rebinds the old
	 * list.
	 */
	public void processsreadcomment(){
		String urlpostcomment = "http://tvguide.example/read_comment.php";
		
			
			try{
				XmlPullParser parser = Xml.newPullParser();
				InputStream is = getDataReadComment(urlpostcomment); 
					if (is == null){
						networkSlow = true;
					}else{
						try{
							networkSlow = false;
							parsingReadComment(parser, is);
						}
						catch(Exception e){
						}
					}
			}catch(IllegalStateException e){
	    		e.printStackTrace();
	    	}
		
	}

	/**
	 * Sends sid and chid as form pairs through GetInputStream. The caller reads a null stream as a
	 * network failure.
	 */
	private InputStream getDataReadComment(String url){
		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("sid",sid));
			Log.e("sid",String.valueOf(sid));
		nameValuePairs.add(new BasicNameValuePair("chid",chid));
			Log.e("chid",String.valueOf(chid));
		GetInputStream getIS = new GetInputStream(CommentActivity.this);
		return getIS.postInputStream(url, nameValuePairs);	
	}
	
	/**
	 * The whole reply is read into one string so it can both be cached and parsed again from a
	 * ByteArrayInputStream; the original stream can only be read once.
	 */
	private void parsingReadComment(XmlPullParser parser,InputStream is) throws XmlPullParserException, IOException{
		
		String insStr = GetStringFromInputStream.parsingInputStreamToString(is);
		// cache the raw response under a key built from the url and the request parameters
		OnData data = new OnData(this);
		// The key is the url followed by the two parameters, so sid 12 and chid 3 give the url
		// plus "sid12chid3". Each programme therefore keeps its own cached reply.
		data.updateStringPref(
				"http://tvguide.example/read_comment.php"+"sid"+sid+"chid"+chid, insStr);
		ParsingReadComment parsingObject = new ParsingReadComment();
		// listArrayComment is replaced only after parsing returns, so an exception here leaves the
		// old list in place.
		listArrayComment = parsingObject.getArrayListObject(parser, new ByteArrayInputStream(insStr.getBytes()));
				
		
	} 
	
	/**
	 * A new adapter is built on each call instead of updating the old one, so the ListView shows
	 * exactly the list referenced at this moment.
	 */
	private void showResult(){
	    myAdapter = new ListAdapterCostumize(CommentActivity.this, listArrayComment);
	    list.setAdapter(myAdapter);
	}
	
	/**
	 * Rows come from this.list, the list showResult passed, so a download that replaces
	 * listArrayComment leaves the shown rows whole until showResult binds the new list. A null list
	 * counts as zero rows.
	 */
	class ListAdapterCostumize extends ArrayAdapter{
	    private Context context;
	    private ArrayList list;
	    String time, name, content;
	       
	    @SuppressWarnings("unchecked")
		public ListAdapterCostumize(Context context, ArrayList list) {
	            super(context, R.layout.listcomment, list);
	            this.context = context;
	            this.list = list;
	        }
	        
	    @Override
	        public int getCount() {
	            return list == null ? 0 : list.size();
	        }
	 
	    @Override
	        public Object getItem(int position) {
	        	return null;
	        }
	 
	    @Override
	        public long getItemId(int position) {
	            return position;
	        }
	        
	    /**
	     * A new row is inflated on every call and convertView is not reused. Each row shows the
	     * item's getT, comment and datetime in string1, string2 and string3.
	     */
	    @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
	            View rowView = inflater.inflate(R.layout.listcomment, parent, false);
	            TextView str1 = (TextView) rowView.findViewById(R.id.string1);
	            str1.setText( ((ObjectReadComment) list.get(position)).getT());
	            TextView str2 = (TextView) rowView.findViewById(R.id.string2);
	            str2.setText( ((ObjectReadComment) list.get(position)).getComment());
	            
	            TextView str3 = (TextView) rowView.findViewById(R.id.string3);
	            str3.setText( ((ObjectReadComment) list.get(position)).getDatetime());

	            return rowView;
	        }
	}
	    
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so only
	 * the first and last touch views. Results pass through the listArrayComment and networkSlow
	 * fields, not through the task's result type.
	 */
	class DownloadData extends AsyncTask<Void, Void, Void>{
		
		@Override
    	protected void onPreExecute(){
             	// The bar is looked up on every run because showView may have replaced the layout
             	// since the last one.
             	bar = (ProgressBar) findViewById(R.id.progress);
             	bar.setVisibility(View.VISIBLE);
         }
        
    	@Override
        protected Void doInBackground(Void... params) {
    		processsreadcomment();   
        	return null;
        } 
        
    	@Override
        protected void onPostExecute(Void result) {
           bar.setVisibility(View.INVISIBLE);
            if(networkSlow == true){
            	makeDialog();
            }else{
            	showResult();
            }
         }
    }
	/**
	 * The dialog cannot be cancelled, so only its button closes it. The button's listener adds
	 * nothing beyond the dialog's default dismissal.
	 */
	private void makeDialog(){
		String titleDialog = "Warning";
		String messageDialog = "Network problem.\nPlease check connection.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleDialog);
		builder.setMessage(messageDialog);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
			AlertDialog alert = builder.create();
			alert.show();
	}
}
