/*
 * Parses an XML stream into ObjectCollectWin items, one per l element, each holding the text of
 * its val child after literal backslash-n pairs become line breaks. A val tag outside an l element
 * is skipped because inRecord is false there.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.ObjectCollectWin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingCollectWin {
	/**
	 * Kept across calls and never cleared, so repeated calls on one instance return an
	 * ever-growing list.
	 */
	ArrayList<ObjectCollectWin>items = new ArrayList<ObjectCollectWin>();
	public ArrayList<ObjectCollectWin> getArrayListObject(XmlPullParser myParser,InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
		boolean inRecord=false;
		String text="";
		String val="";
		
        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {        	
            String name = myParser.getName();
        	if (event == XmlPullParser.START_TAG && name.equals("l")) {
        		inRecord = true;
        		// Only val is reset for each record. text keeps the last value, but it is read
        		// only inside the val branch.
        		val = "";
        		} else if ("val".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
        		event = myParser.next();
                if (event == XmlPullParser.TEXT) {
    				text = myParser.getText();
    				text= unescape(text);	
    				Log.d("val", text);
    				val=text;
    				}
        	} else if (event == XmlPullParser.END_TAG && name.equals("l") && inRecord) {
        		inRecord = false;
        		ObjectCollectWin item = new ObjectCollectWin(val);
        		items.add(item);
        	}
        }
	return items;
}
	/**
	 * Turns escaped "\n" sequences into real line breaks.
	 */
	private String unescape(String val) {
		// The pattern is a regex for a backslash followed by n. In the replacement, the backslash
		// escapes the newline for Matcher, so the text a, backslash, n, b becomes a, line break,
		// b.
		return val.replaceAll("\\\\n", "\\\n");
	}
}
