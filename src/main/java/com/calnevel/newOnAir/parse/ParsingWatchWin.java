/*
 * Builds ObjectWatchWin records from an XML stream, one per r element that sits directly under the
 * root. While a record is open, the loop stores the text of eight child tags in locals. When the
 * matching r closes, it builds an object from them and appends it to the list held by the
 * instance.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.ObjectWatchWin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingWatchWin {
	/**
	 * Held by the instance and never emptied, so results from every call on the same object pile
	 * up in one list.
	 */
	ArrayList<ObjectWatchWin>items = new ArrayList<ObjectWatchWin>();
	public ArrayList<ObjectWatchWin> getArrayListObject(XmlPullParser myParser, InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		String recordId = "";
		String listId = "";
        String title="";
        String notifLinkTitle="";
        String notifLinkUrl="";
        String notifLinkId="";
        String notifLinkParam="";
        String notifMessage="";

        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {        	
            // The event-type tests come before name.equals, because getName returns null for text
            // events.
            String name = myParser.getName();
        	// getDepth is 2 only for direct children of the root, so nested r elements are not
        	// treated as records and do not clear the fields.
        	if (event == XmlPullParser.START_TAG && name.equals("r") && myParser.getDepth()==2) {
        		inRecord = true;
        		recordId = "";
        		listId = "";
        		title = "";
        		notifLinkTitle="";
        		notifLinkUrl="";
        		notifLinkId="";
        		notifLinkParam="";
        		notifMessage="";
        	} else if ("ri".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		// One event of lookahead. An empty element returns END_TAG, leaving the field
        		// empty, and the consumed event is not rechecked by the loop.
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	recordId = myParser.getText();  
                	Log.d("ri", recordId);
    				}
        	}
        	else if ("lid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	listId = myParser.getText();    				
    				}
        		} else if ("t".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					title = myParser.getText();
				}
			} else if ("nlt".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					notifLinkTitle = myParser.getText();
				}
			}else if ("nlu".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					notifLinkUrl = myParser.getText();    				
    				}   			

        		} else if ("nlid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	notifLinkId = myParser.getText();    				
    				}
        		} else if ("nlp".equals(name) && inRecord && event==XmlPullParser.START_TAG) {

        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	notifLinkParam = myParser.getText();                	
    				}
        		} else if ("nms".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	notifMessage = myParser.getText();    				
    				}
        	} else if (event == XmlPullParser.END_TAG && name.equals("r") && inRecord && myParser.getDepth()==2) {
        		inRecord = false;
        		// Positional arguments follow the declaration order of the locals. A child tag
        		// that never appeared is passed as an empty string.
        		ObjectWatchWin item = new ObjectWatchWin(recordId, listId, title,notifLinkTitle,notifLinkUrl,notifLinkId,notifLinkParam,notifMessage);
        		items.add(item);
        	}
        }
	return items;
}
}
