/*
 * Sends XML-RPC method calls by HTTP POST and keeps each outcome in static fields that callers
 * read afterwards. Both post methods build the same methodCall body from escaped string
 * parameters. postXMLRPC parses the reply as a DOM and gathers struct members into tables in
 * allData, while postRatingXMLRPC pull-parses the reply and keeps the text of its int element in
 * flagResponse. The flag records whether the last call succeeded. All this state is static and
 * shared by every call, so read getFlag, getAllData or getFlagResponse after a post and before the
 * next post replaces them.
 */
package com.calnevel.newOnAir.xmlrpc;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Proxy {
	
	/**
	 * Set only by parseCallback and never cleared, so a reply with no int element leaves the value
	 * from an earlier call.
	 */
	private static String flagResponse;
	/**
	 * Holds one Hashtable per struct in the last DOM reply, or null after an error member; each
	 * DOM parse replaces it with a new Vector.
	 */
	private static Vector allData;
	/**
	 * True after a 200 reply whose body parsed without an error member; false after any other
	 * status, any caught exception or an error member.
	 */
	private static boolean flag = false;
	
	/**
	 * args must not be null, since its length is read. For methodName m and args {"x"} the body is
	 * <methodCall><methodName>m</methodName><params><param><value><string>x</string></value></param></params></methodCall>,
	 * after the XML declaration.
	 */
	public static void postXMLRPC(String url, String methodName, String[] args){
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
                
		try {
			StringBuffer postArgs = new StringBuffer();
			postArgs.append("<?xml version=\"1.0\"?>");
			postArgs.append("<methodCall>");
			postArgs.append("<methodName>"+methodName+"</methodName>");
			postArgs.append("<params>");
			for (int i = 0; i < args.length; i++) {
				// A null element becomes the text null, because escapeXml returns null and string
				// concatenation renders it that way.
				postArgs.append("<param><value><string>"+escapeXml(args[i])+"</string></value></param>");
			}
			postArgs.append("</params>");
			postArgs.append("</methodCall>");

			System.out.println("[DEBUG] args to post: "+postArgs.toString());
			String xml = postArgs.toString();
                        StringEntity se = new StringEntity(xml, "UTF-8");
                        se.setContentType("application/atom+xml");      
                        httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
                        // Only a 200 reply is parsed; any other status sets the flag to false and
                        // leaves allData as the previous call left it.
                        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                            InputStream is = response.getEntity().getContent();
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Do not resolve document types or external entities from the response
                            try {
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException e) {
                                // Feature not supported by this parser
                            }
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                            docBuilder.isValidating();

                            Document doc = docBuilder.parse(is);
                            // Merges adjacent text nodes, so the first child of each element holds
                            // its whole text, which parseResponseXMLRPC reads through item(0).
                            doc.getDocumentElement().normalize();

                        	// Set before reading the response, so that an error member in it leaves it false.
                        	setFlag(true);
                            parseResponseXMLRPC(doc);
                        } else {
                        	setFlag(false);
                        }
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (SAXException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			setFlag(false);
		}
	}
	
	/**
	 * Sends the same body as postXMLRPC, but reads only the int text of the reply into
	 * flagResponse and leaves allData untouched.
	 */
	public static void postRatingXMLRPC(String url, String methodName, String[] args){
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
                
		try {
			StringBuffer postArgs = new StringBuffer();
			postArgs.append("<?xml version=\"1.0\"?>");
			postArgs.append("<methodCall>");
			postArgs.append("<methodName>"+methodName+"</methodName>");
			postArgs.append("<params>");
			for (int i = 0; i < args.length; i++) {
				postArgs.append("<param><value><string>"+escapeXml(args[i])+"</string></value></param>");
			}
			postArgs.append("</params>");
			postArgs.append("</methodCall>");

			System.out.println("[DEBUG] args to post: "+postArgs.toString());
			String xml = postArgs.toString();
                        StringEntity se = new StringEntity(xml, "UTF-8");
                        se.setContentType("application/atom+xml");      
                        httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
                        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                            
                            InputStream is = response.getEntity().getContent();
                            // The flag is set before parsing, so an XmlPullParserException or
                            // IOException thrown while parsing turns it back to false in the catch
                            // blocks.
                            setFlag(true);
                            
                            parseCallback(is);
                            
    				
                        } else {
                        	setFlag(false);
                        }
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (IOException e) {
			e.printStackTrace();
			setFlag(false);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			setFlag(false);
		}
	}
	
	// Escapes XML special characters in a parameter value; null stays null
	private static String escapeXml(String value){
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first, or the ampersands added by the later replacements
		// would be escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	
	/**
	 * For each int start tag, stores the text only if the very next event is TEXT. Example:
	 * <value><int>5</int></value> stores "5". When several int elements appear, the last one wins.
	 */
	private static void parseCallback (InputStream is) throws XmlPullParserException, IOException{
        XmlPullParser parser   = Xml.newPullParser();
        parser.setInput(new InputStreamReader(is));
        int event = parser.getEventType();
        
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
//          Working at element level.
          if (event == XmlPullParser.START_TAG) {
//             You are at the starting of an element.
              String element = parser.getName();
              if("int".equals(element)){
            	  if(parser.next() == XmlPullParser.TEXT){
            		  flagResponse = parser.getText();
            	  }
              }
          }
        }
	}
	
	public static String getFlagResponse(){
		return flagResponse;
	}
	
	/**
	 * Walks every element in document order. Each struct starts a new table in allData, and each
	 * name sets the key for the string elements that follow it. For example,
	 * <struct><member><name>id</name><value><string>7</string></value></member></struct> yields
	 * one table {id=7}. A string member whose name ends in error clears the flag, sets allData to
	 * null and ends the walk.
	 */
	private static void parseResponseXMLRPC(Document doc){
		// The wildcard returns every element in document order, so a name element is seen before
		// the string elements of its member.
		NodeList list =  doc.getElementsByTagName("*");
		String name = null, node, element;
        element ="";
        int struct_count = -1;
		Hashtable table = null;
		allData = new Vector();
		for(int i=0;i<list.getLength();i++)
		{
			node = list.item(i).getNodeName();
			if (list.item(i).hasChildNodes()) {
			    // For an element whose first child is another element, such as struct, DOM gives a
			    // null node value, but only the name and string branches read element.
			    element = list.item(i).getChildNodes().item(0).getNodeValue();
			} else {
			    element = "";
			}
			if(node.equals("struct"))
			{
				struct_count++;
				table= new Hashtable();
				allData.addElement(table);
			}
			else if(node.equals("name"))
			{
				name=element;
			}
			else if(node.equals("string"))
			{
				// Strings before the first name are ignored. Because name persists, a string with
				// no new name before it is stored under the last name seen.
				if(name!=null)
				{
					// Only the six listed keys are stored. A repeated key within one struct
					// overwrites the earlier value. Any other name is dropped unless it ends in
					// error.
					if(name.equals("id")){
						table.put(name, element);
					}
					else if(name.equals("content")){
						table.put(name, element);
					}	
					else if(name.equals("time")){
						table.put(name, element);
					}	
                                        else if(name.equals("name")){
						table.put(name, element);
					}
                                        else if(name.equals("count")){
                                            table.put(name, element);
                                        }
                                        else if(name.equals("sum")){
                                            table.put(name, element);
                                        }
					else if(name.endsWith("error")){
						setFlag(false);
						allData = null;
						return;
					}
					
					}
		
			}	
		}
	}
	
	/**
	 * Returns the live Vector rather than a copy, so the next DOM parse replaces what getAllData
	 * returns afterwards.
	 */
	public static Vector getAllData(){
		return allData;
	}
	
	private static void setFlag(boolean boo){
		flag = boo;
	}
	
	public static boolean getFlag(){
		return flag;
	}
	

}
