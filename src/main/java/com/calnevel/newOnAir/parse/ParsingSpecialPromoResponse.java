/*
 * Turns a response XML stream into Response_Object items, one per r element, each carrying the
 * text of its val child. A val that is missing or empty leaves the item with an empty string.
 */
package com.calnevel.newOnAir.parse;

import com.calnevel.newOnAir.object.Response_Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingSpecialPromoResponse {
	/**
	 * Not cleared between calls, so reusing the instance appends to the list it returned before.
	 */
	ArrayList<Response_Object>items = new ArrayList<Response_Object>();
	public ArrayList<Response_Object> getArrayListObject(XmlPullParser myParser, InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		String val="";

        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {        	
            String name = myParser.getName();
        	// No depth check: any r start tag, nested or not, resets val and opens a record.
        	if (event == XmlPullParser.START_TAG && name.equals("r")) {
        		inRecord = true;
        		val = "";
        	} else if ("val".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		// Reads one event ahead. An empty val element gives END_TAG here, so the object
        		// receives an empty string.
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
    				val = myParser.getText();
    				}
        	} else if (event == XmlPullParser.END_TAG && name.equals("r") && inRecord) {
        		inRecord = false;
        		Response_Object item = new Response_Object(val);
        		items.add(item);
        	}
        }
	return items;
	}

}
