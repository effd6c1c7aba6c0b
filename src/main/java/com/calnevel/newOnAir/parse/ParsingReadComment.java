/*
 * Converts an XML stream into ObjectReadComment records, one per r element directly under the
 * root, each built from the text of its ri, t, comment and datetime children. The loop clears four
 * locals when such a record opens and fills them from child text. It appends an object when the
 * matching r closes.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.ObjectReadComment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingReadComment {
	/**
	 * Lives as long as the instance and is never cleared, so a second call returns the first
	 * call's comments followed by the new ones.
	 */
	ArrayList<ObjectReadComment>items = new ArrayList<ObjectReadComment>();
	public ArrayList<ObjectReadComment> getArrayListObject(XmlPullParser myParser, InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		
		String recordId="";
        String title="";
        String commentFull="";
        String dateTime="";

        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {        	
            String name = myParser.getName();
        	// Depth 2 means a direct child of the root element. A deeper r does not reset the
        	// fields.
        	if (event == XmlPullParser.START_TAG && name.equals("r") && myParser.getDepth()==2) {
        		inRecord = true;
        		recordId="";
    	        title="";
    	        commentFull="";
    	        dateTime="";
        	} else if ("ri".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		// Reads one event ahead. An empty element gives END_TAG, leaving the field as the
        		// empty string set when the record opened.
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	recordId = myParser.getText();
                	Log.d("ri", recordId);
    				}
        	}else if ("t".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	title = myParser.getText();
    				}   			

        	} else if ("comment".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	commentFull = myParser.getText();
                	Log.d("comment", commentFull);
    				}
        	}else if ("datetime".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                	dateTime = myParser.getText();
    				}
        	} else if (event == XmlPullParser.END_TAG && name.equals("r") && inRecord && myParser.getDepth()==2) {
        		inRecord = false;
        		ObjectReadComment item = new ObjectReadComment(recordId,title,commentFull,dateTime);
        		items.add(item);
        	}
        }
	return items;
}
}
