/*
 * Turns OnairApi's GET or form POST into the response body stream. A failed request, a non-200
 * status and an unreadable entity all give null.
 */
package com.calnevel.newOnAir.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

import android.content.Context;

/**
 * Body of a GET or form POST when the server answers 200; null on any other status or failure.
 */
public class GetInputStream {
	private OnairApi api = new OnairApi();

	public GetInputStream(Context context) {
	}

	public InputStream getInputStream(String url) {
		return content(api.getData(url));
	}

	public InputStream postInputStream(String url, List<NameValuePair> nameValuePairs) {
		return content(api.postData(url, nameValuePairs));
	}

	private InputStream content(HttpResponse response) {
		// OnairApi gives null when the request itself failed, so that case is checked before the
		// status line is read.
		if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return null;
		try {
			return response.getEntity().getContent();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
