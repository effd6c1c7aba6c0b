/*
 * Reads an XML stream into SpecialPromo_Object records, one for each r element that is a direct
 * child of the root. Thirteen locals collect child text while inRecord is true. They are cleared
 * when a top-level r opens and passed in a fixed order to the constructor when that r closes. The
 * result is one object per record in the instance's list, in document order.
 */
package com.calnevel.newOnAir.parse;

import android.util.Log;

import com.calnevel.newOnAir.object.SpecialPromo_Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParsingSpecialPromo {
	/**
	 * An instance field that is never reset, so calling the method twice on the same object
	 * returns both documents' records in one list.
	 */
	ArrayList<SpecialPromo_Object>items = new ArrayList<SpecialPromo_Object>();
	public ArrayList<SpecialPromo_Object> getArrayListObject(XmlPullParser myParser, InputStream inputStream)throws XmlPullParserException, IOException {
		int event;
        boolean inRecord=false;
		// Each local takes the text of one child tag: ri, lid, tid, pid, t, iu, desc, nlu, nlid,
		// nms, phone, thumbnail and redeem.
		String recordId="";
		String listId="";
		String titleId="";
		String pid="";
		String title="";
		String imgeUrl="";
		String desc="";
		String notifLinkUrl="";
		String notifLinkId="";
		String notifMessage="";
		String phone="";
		String thumbnail="";
		String redeem="";

        myParser.setInput(new InputStreamReader(inputStream));
        while ((event = myParser.next()) != XmlPullParser.END_DOCUMENT ) {        	
            // name is null on text events, so the branches below test the event type before
            // name.equals, or compare from the literal side.
            String name = myParser.getName();
        	// Depth 2 selects r elements directly under the root. An r deeper in the tree neither
        	// opens a record nor clears the thirteen fields.
        	if (event == XmlPullParser.START_TAG && name.equals("r") && myParser.getDepth()==2) {
        		inRecord=true;
        		recordId="";
                listId="";
                titleId="";
                pid="";
                title="";
                imgeUrl="";
                desc="";
                notifLinkUrl="";
                notifLinkId="";
                notifMessage="";
                phone="";
                thumbnail="";
                redeem="";
        		
        	} else if ("ri".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                // Reads one event ahead. When the element is empty the event is END_TAG and the
                // field keeps the empty string from the record start. The loop does not look at
                // this event again.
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
        	}else if ("tid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        titleId = myParser.getText();
                }
        	}else if ("pid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        pid = myParser.getText();
                }
            } else if ("t".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        title = myParser.getText();
                }
			} else if ("iu".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
				event = myParser.next();
				if (event == XmlPullParser.TEXT) {
					imgeUrl = myParser.getText();
				}
			} else if ("desc".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                        event = myParser.next();
                        if (event == XmlPullParser.TEXT) {
                                desc = myParser.getText();
                        }
        	}else if ("nlu".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        notifLinkUrl = myParser.getText();
                }
        	}else if ("nlid".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        notifLinkId = myParser.getText();
                }
        	}else if ("nms".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        notifMessage = myParser.getText();
                }
        	}else if ("phone".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        phone = myParser.getText();
                }        		
        	}else if ("thumbnail".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        thumbnail = myParser.getText();
                }        		
        	}else if ("redeem".equals(name) && inRecord && event==XmlPullParser.START_TAG) {
                event = myParser.next();
                if (event == XmlPullParser.TEXT) {
                        redeem = myParser.getText();
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("r") && inRecord && myParser.getDepth()==2  ) {
                inRecord = false;
				// The constructor takes its arguments by position, in the same order the locals
				// are declared. A new field has to go in at the matching position in both places.
				SpecialPromo_Object item = new SpecialPromo_Object(recordId, listId, titleId, pid, title, imgeUrl,desc, notifLinkUrl, notifLinkId, notifMessage, phone, thumbnail,redeem);
                items.add(item);
        	}
        }
	return items;

	}
}
