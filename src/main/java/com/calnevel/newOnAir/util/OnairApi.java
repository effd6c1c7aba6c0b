/*
 * Sends GET requests and url-encoded form POST requests, each with a fresh DefaultHttpClient, and
 * reads the body back. I/O failures are printed and turned into null responses or "" text.
 */
package com.calnevel.newOnAir.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.AsyncTask;

/**
 * The app's small HTTP helper: a GET or a form POST gives the raw response, or null when the
 * request fails; the body is then read as text or as JSON.
 */
public class OnairApi {

	public HttpResponse getData(String url) {
		try {
			return new DefaultHttpClient().execute(new HttpGet(url));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public HttpResponse postData(String url, List<NameValuePair> nameValuePairs) {
		HttpPost httppost = new HttpPost(url);
		try {
			// UrlEncodedFormEntity may throw UnsupportedEncodingException, which is an
			// IOException, so the same catch handles it.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			return new DefaultHttpClient().execute(httppost);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getOutput(HttpResponse response) {
		// A null response from getData or postData reads as "", as does any failure while reading
		// the body.
		if (response == null) return "";
		try {
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public JSONObject getJsonObject(HttpResponse response) throws JSONException, IOException {
		// Unlike getOutput, this needs a non-null response and lets read and parse errors through
		// to the caller.
		return new JSONObject(EntityUtils.toString(response.getEntity()));
	}

	/** Cancels the task if it is still running; a finished or absent task is left alone. */
	public void killAsync(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// Passing true interrupts the task's thread if the task is running.
			task.cancel(true);
		}
	}
}
