/*
 * Builds ObjectMyBadges records from an XML stream, one for each r element that sits directly
 * under the root. While such a record is open, the loop copies the text of nine child tags into
 * locals. The closing r tag at the same depth turns those locals into an object and appends it to
 * the list kept by the instance.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.ObjectMyBadges;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingMyBadges {
	/**
	 * Shared by all calls on this instance and never emptied, so results from earlier calls stay
	 * in the returned list.
	 */
	ArrayList<ObjectMyBadges>items = new ArrayList<ObjectMyBadges>();
	public ArrayList<ObjectMyBadges> getArrayListObject(XmlPullParser myParser, InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		String recordId = "";
		String listId = "";
        String title="";
        String titleId="";
        String notifLinkTitle="";
        String notifLinkUrl="";
        String notifLinkId="";
        String notifLinkParam="";
        String notifMessage="";

        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {
            // Checking the event type before name.equals matters, because getName returns null for
            // text events.
            String name = myParser.getName();
        	// getDepth is 1 for the root element and 2 for its direct children. An r nested deeper
        	// therefore neither opens a record nor clears the fields.
        	if (event == XmlPullParser.START_TAG && name.equals("r") && myParser.getDepth()==2) {
        		inRecord = true;
        		recordId = "";
        		listId = "";
        		title = "";
        		titleId="";
        		notifLinkTitle="";
        		notifLinkUrl="";
        		notifLinkId="";
        		notifLinkParam="";
        		notifMessage="";
        		
        	} else if ("ri".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		// Reads one event ahead. An empty tag gives END_TAG, so recordId stays empty. The
        		// consumed event is not revisited by the loop, so each field is expected to hold
        		// plain text only.
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	recordId = myParser.getText();
    				Log.d("ri", recordId);
    				}
        	}else if ("lid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	listId = myParser.getText();    				
    				}   			

        	} else if ("t".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					title = myParser.getText();					
				}

			} else if ("tid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					titleId = myParser.getText();
					Log.d("tid", titleId);
				}

			} else if ("nlt".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					notifLinkTitle = myParser.getText();
				}
			} else if ("nlu".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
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
        		// Arguments are positional and follow the declaration order of the locals. Any
        		// child tag the record lacked is passed as an empty string.
        		ObjectMyBadges item = new ObjectMyBadges(recordId,listId,title,titleId,notifLinkTitle,notifLinkUrl,notifLinkId,notifLinkParam,notifMessage);
        		items.add(item);
        	}
        }
	return items;
}
}
