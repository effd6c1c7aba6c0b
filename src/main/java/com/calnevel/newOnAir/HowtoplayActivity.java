/*
 * Loads the web page named by the launching intent's "nlu" extra into a WebView under a "How To
 * Play" header, on a blue background, and reports activity start and stop to EasyTracker. Any
 * exception while building the screen is logged under the tag instead of ending the activity.
 */
package com.calnevel.newOnAir;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HowtoplayActivity extends Activity {
	
	private String tag = "DEBUG";
	private String url = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.howtoplay_layout);
			
			WebView viewer = (WebView) findViewById(R.id.webView);

			TextView text = (TextView) findViewById(R.id.textHeaderWatchWin);
			text.setText("How To Play");
			
			Intent intent = getIntent();
			// The value is null when the extra is absent; it is kept in a field so showHttp can
			// load the same address again.
			url = intent.getStringExtra("nlu");
			
			viewer.setBackgroundColor(getResources().getColor(R.color.blue));
			
			viewer.loadUrl(url);
		} catch(Exception ex) {
			Log.v(tag,"onCreate: " + ex.getMessage());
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
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setBackground(WebView viewer) {
		// The test is strictly greater than HONEYCOMB, so on API level 11 itself the layer type is
		// left as it was.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			viewer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Copies the raw resource one byte at a time into a memory buffer and decodes it with the
	 * platform default charset. A read error partway through still returns the bytes read so far,
	 * while a failure to open the resource leaves the result null.
	 */
	private String readTextFromResource(int resourceID) {
		String text = null;
		
		try {
			InputStream raw_resource = getResources().openRawResource(resourceID);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int i = 0;
			try {
				i = raw_resource.read();
				while (i != -1) {
					stream.write(i);
					i = raw_resource.read();
				}
				raw_resource.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			text = stream.toString();
		} catch (Exception ex) {
			Log.v(tag,"readTextFromResource: " + ex.getMessage());
		}
		return text;
	}
	
	@SuppressWarnings("unused")
	private void showHttp(WebView viewer) {
		try	{
			viewer.loadUrl(url);
		} catch (Exception ex) {
			Log.v(tag,"showHttp: " + ex.getMessage());
		}
	}	
}
