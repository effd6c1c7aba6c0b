/*
 * Reads an XML stream with a pull parser and turns each r element into an ObjectBagdesDetails
 * built from the text of its ri, t, desc and iu children. The single method walks events in
 * document order and fills four locals while a record is open. Each closing r tag appends one
 * object to a list that the instance keeps.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.ObjectBagdesDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingBagdesDetails {
	/**
	 * The list belongs to the instance and is never cleared, so a second call on the same object
	 * appends its records after the first call's and returns that same list.
	 */
	ArrayList<ObjectBagdesDetails> items = new ArrayList<ObjectBagdesDetails>();
	public ArrayList<ObjectBagdesDetails> getArrayListObject(XmlPullParser myParser, InputStream inputStream) throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		String recordId = "";
		String title = "";
		String desc = "";
		String imgeUrl = "";
        // The reader decodes with the platform default charset. The stream is not closed here; the
        // caller keeps it.
        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT) {        	
            // getName is null for text events, so every test below checks the event type first or
            // calls equals on a literal, and a null name never reaches equals.
            String name = myParser.getName();
        	// There is no depth check, so any r start tag, even a nested one, clears all four
        	// fields. A record without one of the child tags therefore passes an empty string for
        	// it.
        	if (event == XmlPullParser.START_TAG && name.equals("r")) {
        		inRecord = true;
        		recordId = "";
        		title = "";
        		desc = "";
        		imgeUrl = "";       		        			
        	} else if ("ri".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		// Reads one event ahead. An empty element such as <t/> yields END_TAG here, so the
        		// field stays empty. The event read here is not examined again by the loop.
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	recordId = myParser.getText();
    				Log.e("BadRI", recordId);
    				}   		
        	} else if ("t".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	title = myParser.getText();
    				}
        	} else if ("desc".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	desc = myParser.getText();
    				}
        	}else if ("iu".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	imgeUrl = myParser.getText();
                	Log.d("iu", imgeUrl);
    				}
        	} else if (event == XmlPullParser.END_TAG && name.equals("r") && inRecord) {
        		inRecord = false;
        		ObjectBagdesDetails item = new ObjectBagdesDetails(recordId, title, desc,imgeUrl);
        		items.add(item);
        	}
        }
	return items;    
}}
