/*
 * Parses an XML stream of r records into ResponseObject pairs of status and message text. The
 * message is read from a child tag spelled messsage, so a child named message is ignored and the
 * message stays empty.
 */
package com.calnevel.newOnAir.parse;

import com.calnevel.newOnAir.object.ResponseObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseParse {
	/**
	 * Never cleared, so a second call on the same instance returns the earlier records too.
	 */
	ArrayList<ResponseObject> items = new ArrayList<ResponseObject>();
	public ArrayList<ResponseObject> getArrayListObject(
			XmlPullParser myParser, InputStream stream)
			throws XmlPullParserException, IOException {

		int event;
		boolean inRecord = false;
		String status = "";
		String message = "";

		myParser.setInput(new InputStreamReader(stream));
		while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT) {
			String name = myParser.getName();
			// Without a depth check, every r start tag resets both fields and opens a record.
			if (event == XmlPullParser.START_TAG && name.equals("r")) {
				inRecord = true;
				status = "";
				message = "";
			} else if ("status".equals(name) && inRecord
					&& event == XmlPullParser.START_TAG) {
				// Reads one event ahead. An empty status element gives END_TAG, so status stays
				// empty.
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					status = myParser.getText();
				}
			} else if ("messsage".equals(name) && inRecord
					&& event == XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					message = myParser.getText();
				}
			} else if (event == XmlPullParser.END_TAG && name.equals("r")
					&& inRecord) {
				inRecord = false;
				ResponseObject item = new ResponseObject(status, message);
				items.add(item);
			}
		}
		return items;
	}
}
