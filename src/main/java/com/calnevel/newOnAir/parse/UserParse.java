/*
 * Reads an XML stream of r records into UserObject instances, each built from the text of seven
 * child tags such as username, fullname, email and phone. The loop clears the seven locals when an
 * r opens and copies each child's text as its tag appears. It appends an object when the r closes.
 */
package com.calnevel.newOnAir.parse;

import com.calnevel.newOnAir.object.UserObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserParse {
	/**
	 * Persists for the life of the instance, so users from earlier calls stay in the returned
	 * list.
	 */
	ArrayList<UserObject> items = new ArrayList<UserObject>();
	public ArrayList<UserObject> getArrayListObject(XmlPullParser myParser,InputStream stream) throws XmlPullParserException, IOException {
		int event;
		boolean inRecord = false;

		String username = "";
		String fullname = "";
		String email = "";
		String phone = "";
		String gender = "";
		String idcard = "";
		String indovision = "";

		myParser.setInput(new InputStreamReader(stream));
		while ((event = myParser.next()) !=XmlPullParser.END_DOCUMENT) {
			// name is null on text events, which is why the branches test the event type first or
			// call equals on the literal.
			String name=myParser.getName();
			// There is no depth check, so an r nested anywhere resets all seven fields.
			if(event==XmlPullParser.START_TAG && name.equals("r")){
				inRecord=true;
				username = "";
				fullname = "";
				email = "";
				phone = "";
				gender = "";
				idcard = "";
				indovision = "";
				
			}else if	("username".equals(name) && inRecord && event==XmlPullParser.START_TAG){
				// Reads one event ahead and takes the text as is. <email> </email> gives a single
				// space, while <email/> gives END_TAG and leaves the field empty.
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					username=myParser.getText();					
				}				
			}else if ("fullname".equals(name) && inRecord && event==XmlPullParser.START_TAG){
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					fullname=myParser.getText();					
				}				
			}else if ("email".equals(name) && inRecord && event==XmlPullParser.START_TAG){
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					email=myParser.getText();					
				}
			}else if ("phone".equals(name) && inRecord && event==XmlPullParser.START_TAG){			
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					phone=myParser.getText();					
				}
			}else if ("gender".equals(name) && inRecord && event==XmlPullParser.START_TAG){			
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					gender=myParser.getText();					
				}
			}else if ("idcard".equals(name) && inRecord && event==XmlPullParser.START_TAG){			
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					idcard=myParser.getText();					
				}			
			}else if ("indovision".equals(name) && inRecord && event==XmlPullParser.START_TAG){			
				event=myParser.next();
				if(event==XmlPullParser.TEXT){
					indovision=myParser.getText();					
				}			}else if(event==XmlPullParser.END_TAG && name.equals("r") && inRecord){
				// List order follows document order. An r closing while no record is open adds
				// nothing.
				inRecord=false;
				// Arguments are passed by position in declaration order, so the constructor's
				// parameter order must stay aligned with it.
				UserObject item = new UserObject(username,fullname,email,phone,gender,idcard,indovision);
				items.add(item);
			}			
		}
		return items;	
	}
}
